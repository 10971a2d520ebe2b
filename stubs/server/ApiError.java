// Replacement of the app's backend for this machine, not the real server: a failure answer.
package server;

/**
 * Thrown by an {@link Api} to answer {@code {success:0, errorCode, msg, data:null}}. The client shows
 * a non-empty msg to the user; some codes have a meaning of their own (505, 401, 402, 501).
 */
public class ApiError extends Exception {
	private static final long serialVersionUID = 1L;

	/** Generic refusal; the msg says why. */
	public static final int REFUSED = 1;
	/** Wrong mail/name or password on /login. */
	public static final int BAD_LOGIN = 2;
	/** The request's UserID names no user. */
	public static final int NOT_LOGGED_IN = 3;
	/** An id in the request names nothing (or nothing the caller may touch). */
	public static final int NOT_FOUND = 4;
	/** A name or mail is already used by another account. */
	public static final int TAKEN = 5;
	/** A value is missing or malformed. */
	public static final int INVALID = 6;

	public final int errorCode;

	public ApiError(int errorCode, String msg) {
		super(msg == null ? "" : msg);
		this.errorCode = errorCode;
	}

	public ApiError(String msg) {
		this(REFUSED, msg);
	}
}
