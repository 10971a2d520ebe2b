/*
 * Runs SyncHandlerSearchUser against a local HTTP server to pin down shared request behaviour: the
 * path and envelope fields a request carries, how the success flag, error code and message reach
 * the delegate, how a body that is not JSON becomes a connection error, and that a gzip answer is
 * decompressed. The server stores what it receives in fields that the tests then read.
 */
package com.ixtevo.weride.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/** The request rules every job rests on: SyncHandler's own thread, the envelope and its delivery to the delegate. */
@RunWith(RobolectricTestRunner.class)
public class SyncHandlerTest {

	/**
	 * JUnit makes a new instance for each test, so these fields start empty and gzip is false
	 * except where a test sets it.
	 */
	private HttpServer server;
	private byte[] answer;
	private boolean gzip;
	private String path;
	private JsonNode sent;
	/**
	 * Null until the delegate runs, then its success flag.
	 */
	private Boolean done;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			path = ex.getRequestURI().getPath();
			sent = new ObjectMapper().readTree(ex.getRequestBody());
			byte[] body = answer;
			if (gzip) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// The length is that of the bytes actually sent, compressed or not.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Requests reach this server through the weride.api.base property, which is cleared after
		// each test.
		System.setProperty("weride.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("weride.api.base");
	}

	private SyncHandlerSearchUser search(String body) throws InterruptedException {
		answer = body.getBytes(StandardCharsets.UTF_8);
		SyncHandlerSearchUser handler = new SyncHandlerSearchUser(RuntimeEnvironment.getApplication(),
				(success, h) -> done = success);
		handler.setUserName("ana");
		handler.start();
		// Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper
		// each round so that a delivery posted there can run; it returns even if done is still
		// null.
		for (int i = 0; done == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return handler;
	}

	@Test
	public void successDeliversTheParsedData() throws Exception {
		// The second user has HasMoto 0, so its moto description is empty despite its Moto text.
		SyncHandlerSearchUser h = search("{\"success\":1,\"errorCode\":0,\"msg\":\"\",\"data\":"
				+ "[{\"ID\":\"7\",\"UserID\":\"7\",\"Username\":\"ana\",\"HasMoto\":\"1\",\"Moto\":\"Vespa\"},"
				+ "{\"ID\":\"8\",\"UserID\":\"8\",\"Username\":\"anabel\",\"HasMoto\":0,\"Moto\":\"hidden\"}]}");
		assertTrue(done);
		assertEquals("/service/API_v2.0/index.php/search_user", path);
		assertEquals("ana", sent.get("UserName").asText());
		// The envelope carries Version 2 plus Lang, AppVersion and UserID beside the job's own
		// field.
		assertEquals(2, sent.get("Version").asInt());
		assertTrue(sent.has("Lang") && sent.has("AppVersion") && sent.has("UserID"));
		assertEquals(2, h.getUsers().size());
		assertEquals("Vespa", h.getUsers().get(0).getMotoDesc());
		assertEquals("", h.getUsers().get(1).getMotoDesc());
	}

	@Test
	public void failureCarriesTheServersMessageAndCode() throws Exception {
		SyncHandlerSearchUser h = search("{\"success\":0,\"errorCode\":505,\"msg\":\"Validate your mail\",\"data\":null}");
		assertFalse(done);
		assertEquals("Validate your mail", h.getErrorMessage());
		assertEquals(505, h.getErrorCode());
	}

	@Test
	public void bodyThatIsNotJsonIsAConnectionError() throws Exception {
		SyncHandlerSearchUser h = search("<html>502 Bad Gateway</html>");
		assertFalse(done);
		// A reply that cannot be parsed as JSON maps to error code 10000 with the app's
		// connectionErrorMsg text.
		assertEquals(10000, h.getErrorCode());
		assertEquals(RuntimeEnvironment.getApplication().getString(com.ixtevo.weride.R.string.connectionErrorMsg),
				h.getErrorMessage());
	}

	@Test
	public void gzipBodyIsUnwrapped() throws Exception {
		gzip = true;
		// success is accepted here as the string "1".
		SyncHandlerSearchUser h = search("{\"success\":\"1\",\"data\":[{\"ID\":\"3\",\"Username\":\"zip\"}]}");
		assertTrue(done);
		assertEquals("zip", h.getUsers().get(0).getUserName());
	}
}
