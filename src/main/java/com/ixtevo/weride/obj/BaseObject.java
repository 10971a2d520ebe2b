/*
 * Empty abstract base that gives the model classes a common type.
 */
package com.ixtevo.weride.obj;

public abstract class BaseObject {
}
