/*
 * Stand-in for com.twitter.sdk.android.core.Result (Twitter Kit for Android), not the real SDK.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

	public final T data;

	public Result(T data) {
		this.data = data;
	}
}
