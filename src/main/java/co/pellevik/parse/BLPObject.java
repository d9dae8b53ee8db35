package co.pellevik.parse;

import android.util.Log;

import co.pellevik.parse.at.DeleteObjectAT;
import co.pellevik.parse.at.FetchObjectAT;
import co.pellevik.parse.at.SaveObjectAT;
import co.pellevik.parse.request.BLPObjectRequest;
import co.pellevik.parse.request.BLPRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLPObject is a local representation of data that can be saved and retrieved from the Parse cloud.
 * 
 */
public class BLPObject {
	/**
	 * json holds every field. dirtyKeys and removedKeys record changes since the last save that went
	 * through, and a key is never in both, because put and remove each clear the other set.
	 */
	private static final String FIELD_ACL        = "ACL";
	public static final String  FIELD_OBJECT_ID  = "objectId";
	public static final String  FIELD_CREATED_AT = "createdAt";
	public static final String  FIELD_UPDATED_AT = "updatedAt";
	protected JSONObject        json             = new JSONObject();
	protected final Set<String> dirtyKeys        = new HashSet<String>();
	protected final Set<String> removedKeys      = new HashSet<String>();
	protected final String      className;
	protected boolean           isNew            = true;
	protected boolean           isDataAvailable  = false;

	public BLPObject(String className) {
		this.className = className;
	}

	/**
	 * The passed JSONObject is kept, not copied. The presence of objectId marks the object as
	 * saved and loaded. Both change sets start empty, so an immediate save sends an empty update.
	 */
	public BLPObject(String className, JSONObject json) {
		this(className);
		this.json = json;
		if (json.has(FIELD_OBJECT_ID)) {
			isNew = false;
			isDataAvailable = true;
		}
	}

	/**
	 * The object counts as not new, but isDataAvailable stays false until fetch(). objectId is
	 * recorded as a dirty key, so it appears in the next update body.
	 */
	public BLPObject(String className, String objectId) {
		this(className);
		putObjectId(objectId);
	}

	/**
	 * POST targets the class without an id. Every other method uses getObjectId(), which is ""
	 * when no id is set.
	 */
	protected BLPRequest createNewBLPConnection(RestMethod method) throws BLPException {
		return RestMethod.POST.equals(method) ? 
				new BLPObjectRequest(method, className) : 
				new BLPObjectRequest(method, className, getObjectId());
	}

	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	/**
	 * Puts a value to a specific key. Overrides older values.
	 * 
	 * @param name
	 *            a new value's key
	 * @param value
	 *            an object to put
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject put(String name, Object value) {
		// A null value means removal, so the key is sent as a delete operation on the next update.
		// A value JSONObject rejects, such as a NaN double, is dropped silently and leaves both
		// sets unchanged.
		if (value == null)
			remove(name);
		else
			try {
				json.put(name, value);
				dirtyKeys.add(name);
				removedKeys.remove(name);
			} catch (JSONException e) {
			}
		return this;
	}

	/**
	 * Puts date to a specific key, recreates format to parse.com syntax. Overrides older values.
	 * 
	 * @param name
	 *            a new date's key
	 * @param value
	 *            a parameter with a {@link Date} type
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject put(String name, Date value) {
		if (value == null)
			remove(name);
		else
			try {
				// Stored as {"__type":"Date","iso":...}, the shape getDate reads back.
				JSONObject typeAndValue = new JSONObject();
				typeAndValue.put("__type", "Date");
				typeAndValue.put("iso", parseDateToString(value));
				json.put(name, typeAndValue);
				dirtyKeys.add(name);
				removedKeys.remove(name);
			} catch (JSONException e) {
			}
		return this;
	}

	/**
	 * Removes a data by a given key from a parse.com server.
	 * 
	 * @param name
	 *            a key to data to remove
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject remove(String name) {
		// Removal is recorded even for a key that was never set, and save then sends a delete
		// operation for it.
		json.remove(name);
		dirtyKeys.remove(name);
		removedKeys.add(name);
		return this;
	}

	/**
	 * Returns a class name where data are stored.
	 * 
	 * @return a class name as {@link String}
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Checks if the BLPObject has been saved on the server or not.
	 * 
	 * @return true if the object has not been uploaded on the server, false otherwise
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Sets the value of the {@link BLPObject#isNew} parameter
	 * 
	 * @param isNew
	 *            the new value of the parameter
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject setIsNew(boolean isNew) {
		this.isNew = isNew;
		return this;
	}

	/**
	 * Copies data from an external {@link JSONObject} to a data
	 * 
	 * @param otherJson
	 *            a {@link JSONObject} with data to copy
	 * @return the same {@link BLPObject} object
	 * @throws JSONException
	 */
	public BLPObject putAll(JSONObject otherJson) throws JSONException {
		// Merged keys overwrite local ones and are not marked dirty, so server values are not
		// resent by the next update.
		Iterator<?> keys = otherJson.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			json.put(key, otherJson.get(key));
		}
		return this;
	}

	/**
	 * Add a pointer on another {@link BLPObject}
	 * 
	 * @param name
	 *            a key to data
	 * @param value
	 *            an {@link BLPObject}
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject put(String name, BLPObject value) {
		// An unsaved target has no objectId, so the pointer carries "".
		return put(name, JsonHelper.pointer(value.getClassName(), value.getString(FIELD_OBJECT_ID)));
	}

	/**
	 * Attaches a {@link BLPFile} to {@link BLPObject}
	 * 
	 * @param name
	 *            a key to data
	 * @param value
	 *            a {@link BLPFile}
	 * @return the same {@link BLPObject} object
	 * @throws BLPException
	 *             if the current {@link BLPFile} has no name
	 */
	public BLPObject put(String name, BLPFile value) throws BLPException {
		// Code 122 is raised for a file without a name.
		if (value.getName() == null)
			throw new BLPException(122);
		return put(name, JsonHelper.file(value.getName()));
	}

	/**
	 * Puts an {@link BLPGeoPoint} to an existing {@link BLPObject}
	 * 
	 * @param name
	 *            a key to data
	 * @param value
	 *            a {@link BLPGeoPoint}
	 * @return the same {@link BLPObject} object
	 * @throws BLPException
	 */
	public BLPObject put(String name, BLPGeoPoint value) throws BLPException {
		return put(name, JsonHelper.geoPoint(value.getLatitude(), value.getLongitude()));
	}

	/**
	 * Increments the value of an existing value with a given name. If value does not exist yet, it will create it.
	 * 
	 * @param amount
	 *            the value to add to the specific field
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject increment(String name, int amount) {
		// The local value becomes the increment operation, not a number. Two increment(name, 1)
		// calls before a save add up, so one increment of 2 is sent.
		JSONObject pending = dirtyKeys.contains(name) ? getJSONObject(name) : null;
		if (pending != null && "Increment".equals(pending.optString("__op")))
			amount += pending.optInt("amount");
		return put(name, JsonHelper.increment(amount));
	}

	/**
	 * See {@link BLPObject#increment(String, int)}
	 * 
	 * @param name
	 *            field's name
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject increment(String name) {
		return increment(name, 1);
	}

	/**
	 * Returns a {@link BLPObject} with an attached data (see {@link BLPObject#put(String, BLPObject)})
	 * 
	 * @param name
	 *            a key for a value
	 * @return a {@link BLPObject} or null if the data hasn't been attached
	 */
	public BLPObject getBLPObject(String name) {
		BLPObject object = null;
		try {
			// A pointer without "className" yields null. The returned object shares the nested
			// JSONObject and is marked saved only if that JSON has objectId.
			JSONObject pointedJson = getJSONObject(name);
			if (pointedJson != null)
				object = new BLPObject(pointedJson.getString("className"), pointedJson);
		} catch (JSONException e) {
		}
		return object;
	}

	/**
	 * Returns a {@link BLPUser} with an attached data (see {@link BLPObject#put(String, BLPObject)})
	 * 
	 * @param name
	 *            a name for a value
	 * @return a {@link BLPUser} or null if the data hasn't been attached
	 */
	public BLPUser getBLPUser(String name) {
		BLPUser user = null;
		try {
			JSONObject pointedJson = getJSONObject(name);
			if (pointedJson != null)
				user = new BLPUser(pointedJson.getString("className"), pointedJson);
		} catch (JSONException e) {
		}
		return user;
	}

	/**
	 * Returns a {@link BLPFile} with set filename. It does not return a file.
	 * 
	 * @param name
	 *            a key to a {@link BLPFile}
	 * @return a {@link BLPFile} with a filename in it
	 */
	public BLPFile getBLPFile(String name) {
		BLPFile file = null;
		try {
			JSONObject fileJson = getJSONObject(name);
			// Anything other than a "File"-typed object with name and url yields null.
			if (fileJson != null)
				file = new BLPFile(fileJson);
		} catch (JSONException e) {
		}
		return file;
	}

	/**
	 * Returns a {@link BLPGeoPoint} from an existing {@link BLPObject}
	 * 
	 * @param name
	 *            a name for a value
	 * @return a {@link BLPGeoPoint} or null if the location has not been attached
	 */
	public BLPGeoPoint getBLPGeoPoint(String name) {
		BLPGeoPoint point = null;
		try {
			JSONObject pointedJson = getJSONObject(name);
			if (pointedJson != null)
				point = new BLPGeoPoint(pointedJson.getDouble(BLPGeoPoint.FIELD_LATITUDE), pointedJson
						.getDouble(BLPGeoPoint.FIELD_LONGITUDE));
		} catch (JSONException e) {
		}
		return point;
	}

	/**
	 * Puts parse.com object id to a data with {@link BLPObject#FIELD_OBJECT_ID} key. Also sets the value of the
	 * {@link BLPObject#isNew} parameter to false.
	 * 
	 * @param objectId
	 *            parse.com object id
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject putObjectId(String objectId) {
		// isNew is cleared first. A null id goes through put to remove(), leaving isNew false with
		// no objectId.
		this.isNew = false;
		return put(FIELD_OBJECT_ID, objectId);
	}

	/**
	 * Returns an saved {@link BLPObject} identifier as set by the parse.com server. If the object is not yet saved it
	 * returns an empty string.
	 * 
	 * @return objectId as a {@link String} or an empty string if the object was not added yet to the server
	 */
	public String getObjectId() {
		// optString returns "" when the key is absent.
		return getString(FIELD_OBJECT_ID);
	}

	public Date getCreatedAt() {
		return getDate(FIELD_CREATED_AT);
	}

	public Date getUpdatedAt() {
		return getDate(FIELD_UPDATED_AT);
	}

	public BLPObject setPublicPermissions(boolean read, boolean write) {
		setPermissions("*", read, write);
		return this;
	}

	public BLPObject setPublicPermissions() {
		return setPublicPermissions(true, true);
	}

	public BLPObject setUserPermissions(String userId, boolean read, boolean write) {
		setPermissions(userId, read, write);
		return this;
	}

	public BLPObject setUserPermissions(String userId) {
		return setUserPermissions(userId, true, true);
	}

	/**
	 * "*" is the public entry. A false flag is omitted rather than written as false, so (false,
	 * false) stores {} for that key and replaces its earlier grants. The ACL is put again so that
	 * it is marked dirty.
	 */
	private void setPermissions(String key, boolean read, boolean write) {
		JSONObject acl;
		if (has(FIELD_ACL))
			acl = getJSONObject(FIELD_ACL);
		else
			acl = new JSONObject();
		try {
			JSONObject permissions = new JSONObject();
			if (read)
				permissions.put("read", read);
			if (write)
				permissions.put("write", write);
			acl.put(key, permissions);
			put(FIELD_ACL, acl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null response leaves local data untouched, but the object is still marked as loaded. A
	 * response that cannot be merged is reported as code 107.
	 */
	protected BLPObject executeConnectionAndMergeResponse(BLPRequest connection) throws BLPException {
		JSONObject response = connection.execute();
		if (response != null) {
			try {
				putAll(response);
			} catch (JSONException e) {
				throw new BLPException(107, e);
			}
		}
		isDataAvailable = true;
		return this;
	}

	/**
	 * Creates a {@link BLPObjectRequest} and sends data to a parse.com server. A new {@link BLPObject} is created with
	 * all its data, an existing one sends only changed and removed keys. The server response is merged into the
	 * {@link BLPObject}.
	 * 
	 * @return the same {@link BLPObject}
	 * @throws BLPException
	 */
	public BLPObject save() throws BLPException {
		BLPRequest connection;
		// The presence of objectId decides between update and create. The update body holds the
		// dirty keys plus a delete operation for each removed key.
		if (has(FIELD_OBJECT_ID)) {
			this.isNew = false;
			try {
				JSONObject updates = new JSONObject();
				for (String key : dirtyKeys) {
					updates.put(key, get(key));
					Log.d("DIRTY: ", key);
				}
				for (String key : removedKeys) {
					updates.put(key, JsonHelper.delete());
					Log.d("REMOVED: ", key);
				}
				connection = createNewBLPConnection(RestMethod.PUT).setData(updates);
			} catch (JSONException e) {
				throw new BLPException(107, e);
			}
		} else {
			this.isNew = true;
			// A create sends the whole json.
			connection = createNewBLPConnection(RestMethod.POST).setData(json);
		}
		executeConnectionAndMergeResponse(connection);
		// The sets are cleared only once the request went through, so a failed save keeps its
		// changes for the next one, and a save that went through sends none of them again.
		dirtyKeys.clear();
		removedKeys.clear();
		return this;
	}

	/**
	 * Creates a {@link BLPObjectRequest} and fetches a {@link BLPObject} from the server. It requires objectId
	 * 
	 * @throws BLPException
	 */
	public BLPObject fetch() throws BLPException {
		// The flags are set only once the request below went through.
		BLPRequest connection = createNewBLPConnection(RestMethod.GET);
		executeConnectionAndMergeResponse(connection);
		this.isNew = false;
		this.isDataAvailable = true;
		return this;
	}

	/**
	 * Creates a {@link BLPObjectRequest} and deletes a {@link BLPObject} from the server. It requires objectId
	 * 
	 * @throws BLPException
	 */
	public BLPObject delete() throws BLPException {
		// Local data and flags are not changed by a delete.
		createNewBLPConnection(RestMethod.DELETE).execute();
		return this;
	}

	/**
	 * Saves the BLPObject asynchronously and calls {@link BLPCallback#onSuccess()} or
	 * {@link BLPCallback#onFailure(int)} method.
	 * 
	 * @param callback
	 *            an implementation of an abstract class {@link BLPCallback}
	 * @return the same {@link BLPObject} object
	 * @see BLPCallback
	 */
	public BLPObject saveInBackground(BLPCallback callback) {
		new SaveObjectAT(this, callback).execute();
		return this;
	}

	/**
	 * Saves the BLPObject asynchronously.
	 * 
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject saveInBackground() {
		return saveInBackground(null);
	}

	/**
	 * Fetches an object asynchronously and calls {@link BLPCallback#onSuccess()} or
	 * {@link BLPCallback#onFailure(int)} method.
	 * 
	 * @param callback
	 *            an implementation of an abstract class {@link BLPCallback}
	 * @return the same {@link BLPObject} object
	 * @see BLPCallback
	 */
	public BLPObject fetchInBackground(BLPCallback callback) {
		new FetchObjectAT(this, callback).execute();
		return this;
	}
	
	/**
	 * Fetches an object asynchronously.
	 * 
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject fetchInBackground() {
		return fetchInBackground(null);
	}

	/**
	 * Deletes an object asynchronously and calls {@link BLPCallback#onSuccess()} or
	 * {@link BLPCallback#onFailure(int)} method.
	 * 
	 * @param callback
	 *            an implementation of an abstract class {@link BLPCallback}
	 * @return the same {@link BLPObject} object
	 * @see BLPCallback
	 */
	public BLPObject deleteInBackground(BLPCallback callback) {
		new DeleteObjectAT(this, callback).execute();
		return this;
	}

	/**
	 * Deletes an object asynchronously.
	 * 
	 * @return the same {@link BLPObject} object
	 */
	public BLPObject deleteInBackground() {
		return deleteInBackground(null);
	}

	public Object get(String key) {
		// The opt getters return defaults for a missing or mismatched key: null, false, NaN, 0, 0
		// or "".
		return json.opt(key);
	}

	public boolean getBoolean(String key) {
		return json.optBoolean(key);
	}

	public double getDouble(String key) {
		return json.optDouble(key);
	}

	public int getInt(String key) {
		return json.optInt(key);
	}

	public JSONArray getJSONArray(String key) {
		return json.optJSONArray(key);
	}

	public JSONObject getJSONObject(String key) {
		return json.optJSONObject(key);
	}

	public long getLong(String key) {
		return json.optLong(key);
	}

	public String getString(String key) {
		return json.optString(key);
	}

	public Date getDate(String key) {
		Date date = null;
		// Both {"__type":"Date","iso":...} and a plain string are accepted. Text that does not
		// parse yields null.
		if (json.has(key)) {
			String iso;
			try {
				iso = json.getJSONObject(key).getString("iso");
			} catch (JSONException e) {
				// fallback to a plain string value
				iso = getString(key);
			}
			try {
				date = parseStringToDate(iso);
			} catch (ParseException e) {
			}
		}
		return date;
	}

	public Date parseStringToDate(String str) throws ParseException {
		// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe,
		// across background tasks.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// the trailing 'Z' marks the time as UTC
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(str);
	}

	public String parseDateToString(Date date) {
		// Writes exactly three millisecond digits and a literal Z, the form parseStringToDate
		// expects.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public Iterator<?> keys() {
		return json.keys();
	}

	public int length() {
		return json.length();
	}

	public JSONArray names() {
		return json.names();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
