/*
 * Builds the small JSON objects the Parse REST api uses for typed values (pointers, files, geo
 * points) and for field operations (increment, delete). Each builder starts from typed, which
 * fills in string pairs, and then adds any number fields with put. A JSONException is only
 * printed, so every builder returns an object.
 */
package co.pellevik.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the typed values and operations of the Parse REST api.
 */
public final class JsonHelper {

	private JsonHelper() {
	}

	public static JSONObject pointer(String className, String objectId) {
		// pointer("_User", "abc") gives {"__type":"Pointer","className":"_User"} plus the objectId
		// field set to "abc".
		return typed("__type", "Pointer", "className", className, BLPObject.FIELD_OBJECT_ID, objectId);
	}

	public static JSONObject file(String name) {
		return typed("__type", "File", BLPFile.FIELD_NAME, name);
	}

	public static JSONObject geoPoint(double latitude, double longitude) {
		// The coordinates are put separately because typed takes only strings.
		JSONObject json = typed("__type", "GeoPoint");
		try {
			json.put(BLPGeoPoint.FIELD_LATITUDE, latitude).put(BLPGeoPoint.FIELD_LONGITUDE, longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject increment(int amount) {
		JSONObject json = typed("__op", "Increment");
		try {
			json.put("amount", amount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject delete() {
		return typed("__op", "Delete");
	}

	/**
	 * Builds an object from pairs of keys and string values.
	 */
	private static JSONObject typed(String... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			// Steps by two: index i is a key and i + 1 its value, so the arguments must come in
			// pairs. For example, ("__op", "Delete") gives {"__op":"Delete"}.
			for (int i = 0; i < keysAndValues.length; i += 2)
				json.put(keysAndValues[i], keysAndValues[i + 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
