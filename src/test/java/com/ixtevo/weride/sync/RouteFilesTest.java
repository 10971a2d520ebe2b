/*
 * Checks two route paths without a network: the route-points job turning the server's JSON into
 * RoutePoint objects, and GPX.writeRoutePointsToFile producing a file that a namespace-aware XML
 * parser reads back with the same points, name and times.
 */
package com.ixtevo.weride.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtevo.weride.GPX;
import com.ixtevo.weride.obj.PointType;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePoint;

/** A route's points as the server sends them, and the GPX export the route jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RouteFilesTest {

	/**
	 * Hands the JSON straight to processJSON with no request, then returns what the job collected;
	 * the handler gets a null second argument and an empty Route.
	 */
	private ArrayList<RoutePoint> pointsFrom(String json) throws Exception {
		SyncHandlerGetRoutePoints h = new SyncHandlerGetRoutePoints(RuntimeEnvironment.getApplication(), null, new Route());
		h.processJSON(new ObjectMapper().readTree(json));
		return h.getRoutePoints();
	}

	@Test
	public void routePointsAreReadFromTheServersJson() throws Exception {
		// Coordinates arrive here as JSON strings in some places and numbers in others, and both
		// must parse; the second point has no Type, which yields nonePoint.
		ArrayList<RoutePoint> points = pointsFrom("{\"Points\":[{\"Lat\":\"41.5\",\"Lon\":2.25,\"Type\":1},{\"Lat\":41.6,\"Lon\":\"2.3\"}]}");
		assertEquals(2, points.size());
		assertEquals(41.5, points.get(0).getLatitude(), 1e-9);
		assertEquals(2.3, points.get(1).getLongitude(), 1e-9);
		assertEquals(RoutePoint.intToPointType(1), points.get(0).getType());
		assertEquals(PointType.nonePoint, points.get(1).getType());
		// An empty Points array gives null, not an empty list.
		assertNull(pointsFrom("{\"Points\":[]}"));
	}

	@Test
	public void gpxOfTwoPointsReadsBack() throws Exception {
		ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
		points.add(new RoutePoint(41.38, 2.17, 0f, 5f, 10f, 0, PointType.nonePoint));
		points.add(new RoutePoint(41.39, 2.18, 0f, 5f, 10f, 1700000000000L, PointType.nonePoint));
		// The file name is the route name trimmed, with spaces turned to underscores and .gpx
		// added, while the ampersand is kept.
		File file = GPX.writeRoutePointsToFile(" Coast & Hills ", points);
		assertEquals("Coast_&_Hills.gpx", file.getName());

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element gpx = f.newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("http://www.topografix.com/GPX/1/1", gpx.getNamespaceURI());
		assertEquals("1.1", gpx.getAttribute("version"));
		NodeList pts = gpx.getElementsByTagNameNS("*", "trkpt");
		assertEquals(2, pts.getLength());
		assertEquals(2.18, Double.parseDouble(((Element) pts.item(1)).getAttribute("lon")), 1e-9);
		// A time of zero writes no time element; the other value is epoch milliseconds, written as
		// UTC text ending in Z.
		assertEquals(0, ((Element) pts.item(0)).getElementsByTagNameNS("*", "time").getLength());
		assertEquals("2023-11-14T22:13:20Z", ((Element) pts.item(1)).getElementsByTagNameNS("*", "time").item(0).getTextContent());
		assertEquals("Coast & Hills", gpx.getElementsByTagNameNS("*", "name").item(0).getTextContent().trim());
	}
}
