// Replacement of the app's backend for this machine, not the real server: one API method.
package server;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One server method, registered by name (the last path segment after index.php). It runs while
 * holding the store's lock and returns the envelope's {@code data} (null for JSON null), or throws
 * {@link ApiError} for a failure envelope.
 */
public interface Api {
	JsonNode call(Store store, Call call) throws ApiError;
}
