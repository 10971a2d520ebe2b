// Replacement of the app's backend for this machine, not the real server: one request.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The JSON body of one call plus lenient readers in the notation of server-api.md: s (any scalar
 * as text, missing/null = ""), i/l/d (numbers or numeric strings), b (true only for 1, "1", true).
 */
public final class Call {
	public final Store store;
	/** The method name, e.g. "login". */
	public final String method;
	/** The request object (never null; an empty object when the body was not JSON). */
	public final JsonNode body;

	public Call(Store store, String method, JsonNode body) {
		this.store = store;
		this.method = method;
		this.body = body == null || !body.isObject() ? Json.obj() : body;
	}

	/** The value, or null when missing or JSON null. */
	public JsonNode node(String key) {
		JsonNode n = body.get(key);
		return n == null || n.isNull() || n.isMissingNode() ? null : n;
	}

	public boolean has(String key) {
		return node(key) != null;
	}

	/** Text of a scalar; "" when missing or null. */
	public String s(String key) {
		JsonNode n = node(key);
		return n == null ? "" : n.asText();
	}

	/** Trimmed text; "" when missing or null. */
	public String st(String key) {
		return s(key).trim();
	}

	/** Text, or null when missing or JSON null. */
	public String sOrNull(String key) {
		JsonNode n = node(key);
		return n == null ? null : n.asText();
	}

	public int i(String key) {
		return i(key, 0);
	}

	/** A number or numeric text; def when missing, null or not numeric. */
	public int i(String key, int def) {
		return (int) l(key, def);
	}

	public long l(String key) {
		return l(key, 0);
	}

	public long l(String key, long def) {
		JsonNode n = node(key);
		if (n == null)
			return def;
		if (n.isBoolean())
			return n.booleanValue() ? 1 : 0;
		if (n.isNumber())
			return n.longValue();
		return parseLong(n.asText(), def);
	}

	public double d(String key) {
		return d(key, 0);
	}

	public double d(String key, double def) {
		JsonNode n = node(key);
		if (n == null)
			return def;
		if (n.isNumber())
			return n.doubleValue();
		try {
			return Double.parseDouble(n.asText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** True only for 1, "1" or true, like the client's booleanFromJSON. */
	public boolean b(String key) {
		return l(key, 0) == 1;
	}

	/** A "yyyy-MM-dd" date normalised, or "" when empty, all-zero or not a date. */
	public String date(String key) {
		String t = st(key);
		if (t.isEmpty() || t.startsWith("0000-00-00"))
			return "";
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			return f.format(f.parse(t));
		} catch (Exception e) {
			return "";
		}
	}

	/** Elements of an array as text (a single scalar gives one element; missing gives none). */
	public List<String> strings(String key) {
		List<String> out = new ArrayList<>();
		JsonNode n = node(key);
		if (n == null)
			return out;
		if (n.isArray()) {
			for (JsonNode e : n)
				if (e != null && !e.isNull())
					out.add(e.asText());
		} else {
			out.add(n.asText());
		}
		return out;
	}

	/** The JSON of rows from Offset on, at most Limit of them (Limit 0 or less: all). */
	public <T> ArrayNode page(List<T> rows, Function<T, ? extends JsonNode> json) {
		int offset = Math.max(0, i("Offset")), limit = i("Limit");
		ArrayNode out = Json.arr();
		for (int k = offset; k < rows.size() && (limit <= 0 || out.size() < limit); k++)
			out.add(json.apply(rows.get(k)));
		return out;
	}

	/** The caller's UserID as sent ("" when logged out). */
	public String userId() {
		return st("UserID");
	}

	/** The caller, or null when UserID is empty or names no user. */
	public Store.User userOrNull() {
		return store.user(userId());
	}

	/** The caller; fails with NOT_LOGGED_IN when UserID names no user. */
	public Store.User user() throws ApiError {
		Store.User u = userOrNull();
		if (u == null)
			throw new ApiError(ApiError.NOT_LOGGED_IN, "You are not logged in.");
		return u;
	}

	/** Decimal text to long, def when not a number. */
	public static long parseLong(String text, long def) {
		if (text == null)
			return def;
		String t = text.trim();
		if (t.isEmpty())
			return def;
		try {
			return Long.parseLong(t);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(t);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}
}
