package com.ixtevo.weride;

/**
 * Declares the package's two custom permission names as string constants under a nested permission
 * class.
 */
public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.ixtevo.weride.permission.C2D_MESSAGE";

		public static final String MAPS_RECEIVE = "com.ixtevo.weride.permission.MAPS_RECEIVE";

	}

}
