/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric), not the real SDK: the stand-in kits need no start-up,
 * so this records nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}

	public static Fabric with(Fabric fabric) {
		return fabric;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder kits(Kit... kits) {
			return this;
		}

		public Builder debuggable(boolean enabled) {
			return this;
		}

		public Fabric build() {
			return new Fabric();
		}
	}
}
