/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric), not the real SDK: the base type of the kits handed to Fabric.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
