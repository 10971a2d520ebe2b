/*
 * Enumerates the point kinds: none, start, way, break, finish, and the user's location.
 */
package com.ixtevo.weride.obj;

public enum PointType
{
	nonePoint,
	startPoint,
	wayPoint,
	breakPoint,
	finishPoint,
	userLocationPoint
}
