package co.pellevik.parse.request;

import android.util.Log;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLParse;
import co.pellevik.parse.MimeType;
import co.pellevik.parse.RestMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides basic information about BLPRequest and is responsible for
 * building and sending requests. It supports the following types of request:
 * <ul>
 * <li> classes </li>
 * <li>files</li>
 * <li>users </li>
 * </ul>
 */
public abstract class BLPRequest {

	/**
	 * Default constructor for the BLPRequest
	 * 
	 * @param method
	 *            Rest method that you want to perform
	 */
	public BLPRequest(RestMethod method) {
		// The method is fixed here. It decides both the HTTP verb and which status codes execute
		// accepts.
		this.method = method;
	}

	/**
	 * Base url to the Parse REST api, the system property "parse.url" when it is set
	 */
	public static final String BASE_URL = System.getProperty("parse.url", "https://api.parse.com/1/");

	/**
	 * Rest method that you want to perform
	 */
	private RestMethod method;

	/**
	 * Kept in insertion order. Duplicate keys are not merged, so they are sent as repeated query
	 * keys.
	 */
	private List<NameValuePair> params = new LinkedList<NameValuePair>();

	/**
	 * Adds a string parameter to the request
	 * 
	 * @param key
	 *            Name of the parameter
	 * @param val
	 *            Value of the parameter
	 * @return BLPRequest object - builder
	 * @throws BLPException
	 *             thrown when an unexpected exception occurs during the request
	 */
	public BLPRequest addParam(final String key, final String val) throws BLPException {
		// Parameters always go into the query string, even for POST and PUT, and never into the
		// body.
		params.add(new BasicNameValuePair(key, val));
		return this;
	}

	/**
	 * Adds a int parameter to the request
	 * 
	 * @param key
	 *            Name of the parameter
	 * @param val
	 *            Value of the parameter
	 * @return BLPRequest object - builder
	 * @throws BLPException
	 *             thrown when an unexpected exception occurs during the request
	 */
	public BLPRequest addParam(final String key, final int val) throws BLPException {
		// For example, ("limit", 40) is sent as "limit=40".
		return addParam(key, Integer.toString(val));
	}

	/**
	 * A customSessionToken header will be set in the request with the given
	 * session token, which will override the session token of the logged in
	 * user.
	 * 
	 * @param sessionToken
	 *            Session token sent with the request
	 * @return BLPRequest object - builder
	 */
	public BLPRequest setCustomSessionToken(String sessionToken) {
		// Passing null restores the default: the logged-in user's token if there is one, otherwise
		// no token header.
		customSessionToken = sessionToken;
		return this;
	}

	private String customSessionToken;

	/**
	 * Creates URI from the base url and the parameters provided to the request
	 * 
	 * @return full URI of the request
	 * @throws URISyntaxException
	 *             provide details of the error that takes place during the
	 *             request
	 */
	private URI createFullURIWithParams() throws URISyntaxException {
		String urlWithParams = BLPRequest.BASE_URL + createURLPart();
		if (!params.isEmpty()) {
			// append ? unless the URL already ends with it
			if (!urlWithParams.endsWith("?")) {
				urlWithParams += "?";
			}
			// Form encoding in UTF-8, with pairs joined by '&' and spaces written as '+'.
			String paramString = URLEncodedUtils.format(params, "utf-8");
			urlWithParams += paramString;
		}

		// An illegal character anywhere in the URL makes this throw. execute reports that as 903.
		return new URI(urlWithParams);
	}

	/**
	 * Creates the url for a particular type of request
	 * 
	 * @return the part of the url following the base url
	 */
	protected abstract String createURLPart();

	/**
	 * Sets data entity represent by a string in request body
	 * 
	 * @param stringData
	 *            Data added to the request as {@link StringEntity}
	 * @return BLPRequest object - builder
	 * @throws BLPException
	 */
	public BLPRequest setData(String stringData) throws BLPException {
		try {
			// This constructor gives a text/plain content type. The JSON overload replaces it.
			this.entity = new StringEntity(stringData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so 906 is not expected in practice.
			throw new BLPException(906, e);
		}

		return this;
	}

	/**
	 * Sets data entity represent by {@link JSONObject} in request body
	 * 
	 * @param jsonData
	 *            Json object added to the request as {@link StringEntity}
	 * @return BLPRequest object - builder
	 * @throws BLPException
	 */
	public BLPRequest setData(JSONObject jsonData) throws BLPException {
		// Must run before the cast below, which relies on entity now being a StringEntity. The
		// JSON content type then overrides text/plain.
		setData(jsonData.toString());
		// Only the names of the fields are logged: a body can hold a password.
		Log.d("TUTAJ JESTEM: ", String.valueOf(jsonData.names()));

		((StringEntity) entity).setContentType(MimeType.APPLICATION_JSON.toString());

		return this;
	}

	/**
	 * Data entity represented by {@link HttpEntity}
	 */
	protected HttpEntity entity;

	/**
	 * Creates an HTTP request from the url, parameters and data
	 * 
	 * @return a JSONObject with answer from the server converted into JSON
	 *         format
	 * @throws BLPException
	 */
	public JSONObject execute() throws BLPException {
		// A fresh request object and client are built on every call, so execute can be repeated on
		// the same builder.
		HttpRequestBase httpRequest = getHttpRequest();

		try {
			httpRequest.setURI(createFullURIWithParams());

			httpRequest.addHeader("X-Parse-Application-Id", BLParse.getParseApplicationId());
			httpRequest.addHeader("X-Parse-REST-API-Key", BLParse.getParseRestApiKey());

			// An explicit token takes precedence over the logged-in user's token. If neither
			// exists, no session header is sent.
			if (customSessionToken != null) {
				httpRequest.addHeader("X-Parse-Session-Token", customSessionToken);
			} else if (BLParse.isUserLoggedIn()) {
				httpRequest.addHeader("X-Parse-Session-Token", BLParse.getSessionToken());
			}

			// The body is attached only for POST and PUT. Data set on a GET or DELETE request is
			// dropped.
			if (entity != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(entity);
			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpRequest);

			// A status code that is not accepted becomes a BLPException built from the response.
			if (isAnyExpectedCode(response.getStatusLine().getStatusCode())) {
				HttpEntity responseEntity = response.getEntity();
				// An empty response body gives null, so callers must handle null. A body that is
				// not JSON ends as code 107.
				return responseEntity != null ? new JSONObject(EntityUtils.toString(responseEntity)) : null;
			} else {
				throw new BLPException(response);
			}
		} catch (URISyntaxException e) {
			throw new BLPException(903, e);
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so its catch must stay before the
			// IOException catch or it would map to 100.
			throw new BLPException(-1, e);
		} catch (IOException e) {
			throw new BLPException(100, e);
		} catch (ParseException e) {
			throw new BLPException(-1, e);
		} catch (JSONException e) {
			throw new BLPException(107, e);
		}
	}

	private HttpRequestBase getHttpRequest() {
		HttpRequestBase httpRequest;
		// A null method throws NullPointerException here. Unknown values fall back to GET.
		switch (method) {
		case PUT:
			httpRequest = new HttpPut();
			break;
		case POST:
			httpRequest = new HttpPost();
			break;
		case DELETE:
			httpRequest = new HttpDelete();
			break;
		case GET:
		default:
			httpRequest = new HttpGet();
		}
		return httpRequest;
	}

	/**
	 * Checks whether the status code is expected for the request method
	 * 
	 * @param statusCode
	 *            result generated by the server after request execution
	 * @return true if the method was successful otherwise false
	 */
	public boolean isAnyExpectedCode(int statusCode) {
		boolean isExpected = false;

		switch (method) {
		case POST:
			// POST accepts 201 (created) as well as 200. Every other method, PUT included, accepts
			// only 200.
			isExpected = statusCode == 201 || statusCode == 200;
			break;
		case GET:
		case DELETE:
		default:
			isExpected = statusCode == 200;
		}

		return isExpected;
	}
}
