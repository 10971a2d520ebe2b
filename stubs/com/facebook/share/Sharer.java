/*
 * Stand-in for com.facebook.share.Sharer (Facebook Android SDK 4.x), not the real SDK.
 */
package com.facebook.share;

public interface Sharer {

	class Result {
	}
}
