/*
 * Stand-in for com.facebook.HttpMethod (Facebook Android SDK 4.x), not the real SDK.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
