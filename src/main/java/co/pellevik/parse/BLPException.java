/*
 * Carries a numeric error code next to the message so callers can branch on the code rather than
 * on text. The response constructor reads the error body with readError, which falls back to an
 * object holding only the status line. The private JSONObject constructor then turns that object
 * into a code and a message, using the defaults of optInt and optString.
 */
package co.pellevik.parse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed Parse operation. The code is a parse.com error code, or one of the client's own: -1 unknown, 100 no
 * connection, 107 bad response, 903 bad URI, 904 method not allowed, 905 no file data, 906 bad encoding.
 */
public class BLPException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Parse or client error code, fixed at construction and read through getCode.
	 */
	private final int code;

	public BLPException(int code) {
		super("Parse error " + code);
		this.code = code;
	}

	public BLPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public BLPException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	/**
	 * Reads the code and message from a Parse error body {"code":..., "error":...}. A body that is not such
	 * an object gives code -1 with the HTTP status line as message.
	 */
	public BLPException(HttpResponse response) {
		// Delegates through the private JSONObject constructor because a this(...) call must come
		// first and can only take an expression.
		this(readError(response));
	}

	private BLPException(JSONObject error) {
		this(error.optInt("code", -1), error.optString("error"));
	}

	/**
	 * Every read or parse failure is swallowed so the constructor never throws. For example, a 400
	 * response with body "<html>" fails in JSONObject and gives {"error":"HTTP/1.1 400 Bad
	 * Request"}, which has no code and so gives -1.
	 */
	private static JSONObject readError(HttpResponse response) {
		try {
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (IOException e) {
		} catch (JSONException e) {
		} catch (RuntimeException e) {
		}
		JSONObject error = new JSONObject();
		try {
			error.put("error", String.valueOf(response.getStatusLine()));
		} catch (JSONException e) {
		}
		return error;
	}

	public int getCode() {
		return code;
	}
}
