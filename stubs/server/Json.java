// Replacement of the app's backend for this machine, not the real server: JSON helpers.
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Builders and the wire formats of server-api.md (b = 1/0, date, dt). */
public final class Json {
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private Json() {
	}

	public static ObjectNode obj() {
		return MAPPER.createObjectNode();
	}

	public static ArrayNode arr() {
		return MAPPER.createArrayNode();
	}

	/** A flag as the client reads it: 1 or 0. */
	public static int b(boolean value) {
		return value ? 1 : 0;
	}

	/** "yyyy-MM-dd", or "0000-00-00" for 0. */
	public static String date(long millis) {
		return millis == 0 ? "0000-00-00" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	/** "yyyy-MM-dd HH:mm:ss", or "0000-00-00 00:00:00" for 0. */
	public static String dt(long millis) {
		return millis == 0 ? "0000-00-00 00:00:00" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}
}
