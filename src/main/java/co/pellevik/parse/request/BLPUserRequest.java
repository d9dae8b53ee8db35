package co.pellevik.parse.request;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.RestMethod;

/**
 * Creates the request for user to the rest endpoint. This class supports sign up and login
 * <ul>
 * <li> users </li>
 * </ul>
 */
public class BLPUserRequest extends BLPRequest {
	
	/**
	 * Default constructor for the BLPUserRequest. The path will be {@link Path#SIMPLE}.
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 * @throws BLPException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	public BLPUserRequest(RestMethod method) throws BLPException {
		super(method);
		// With no path and no id, only GET and POST to "users" are allowed. PUT and DELETE throw
		// 904.
		if (RestMethod.PUT.equals(method) || RestMethod.DELETE.equals(method)) {
			throw new BLPException(904);
		}
	}

	/**
	 * Default constructor for the BLPUserRequest
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 * @param path
	 *            - current user request path
	 * @throws BLPException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	public BLPUserRequest(RestMethod method, Path path) throws BLPException {
		super(method);
		// CURRENT allows only GET, and DELETE is rejected for every path. For example, POST with
		// LOGIN and PUT with RESET_PASSWORD pass.
		if ((Path.CURRENT.equals(path) && !RestMethod.GET.equals(method)) || RestMethod.DELETE.equals(method)) {
			throw new BLPException(904);
		}

		// A null path passes this check but makes createURLPart throw NullPointerException.
		this.path = path;
	}

	/**
	 * Default constructor for the BLPUserRequest
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 * @param objectId
	 *            Parse object id
	 * @throws BLPException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	public BLPUserRequest(RestMethod method, String objectId) throws BLPException {
		super(method);
		// Any method is accepted, but a null or empty id throws 104. path stays SIMPLE, so the URL
		// is "users/<id>".
		if (objectId == null || "".equals(objectId)) {
			throw new BLPException(104);
		}
		this.objectId = objectId;
	}

	/**
	 * Field initializers run before each constructor body. path is therefore SIMPLE unless the
	 * path constructor replaced it.
	 */
	private Path path = Path.SIMPLE;
	private String objectId;

	@Override
	protected String createURLPart() {
		String urlPart = path.toString();
		if (objectId != null) {
			urlPart += "/" + objectId;
		}
		return urlPart;
	}

	/**
	 * The path request 
	 *
	 */
	public enum Path {
		/**
		 * Each text is the URL segment that follows BASE_URL.
		 */
		SIMPLE("users"), LOGIN("login"), CURRENT("users/me"), RESET_PASSWORD("requestPasswordReset");

		private final String text;

		private Path(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
