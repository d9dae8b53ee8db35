package co.pellevik.parse.request;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.RestMethod;

/**
 * Creates the request to the data types.
 * <ul>
 * <li> classes </li>
 * </ul>
 */
public class BLPObjectRequest extends BLPRequest {
	private String className;
	private String objectId;

	/**
	 * Default constructor for the BLPObjectRequest
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 * @param className
	 *            Name of the class
	 * @throws BLPException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	public BLPObjectRequest(RestMethod method, String className) throws BLPException {
		super(method);

		// Without an object id, only POST (create) and GET (query) are allowed. Any other method
		// is rejected with 904.
		if (RestMethod.POST.equals(method) || RestMethod.GET.equals(method)) {
			this.className = className;
		} else {
			throw new BLPException(904);
		}
	}

	/**
	 * Default constructor for the BLPObjectRequest
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 * @param className
	 *            Name of the class
	 * @param objectId
	 *            Parse object id
	 * @throws BLPException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	public BLPObjectRequest(RestMethod method, String className, String objectId) throws BLPException {
		super(method);

		// This constructor accepts any method, but it needs a non-empty id. Null or "" throws 104.
		// className is not checked.
		if (objectId == null || "".equals(objectId)) {
			throw new BLPException(104);
		}

		this.className = className;
		this.objectId = objectId;
	}

	@Override
	protected String createURLPart() {
		String urlPart = "classes/" + className;

		// objectId is null only when the two-argument constructor was used, giving
		// "classes/<className>".
		if (objectId != null) {
			urlPart += "/" + objectId;
		}

		return urlPart;
	}
}
