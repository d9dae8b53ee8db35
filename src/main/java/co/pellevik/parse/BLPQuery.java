package co.pellevik.parse;

import co.pellevik.parse.at.CountAT;
import co.pellevik.parse.at.GetFirstAT;
import co.pellevik.parse.at.GetListAT;
import co.pellevik.parse.request.BLPObjectRequest;
import co.pellevik.parse.request.BLPRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLPQuery class defines a query to search for BLPObjects in the Parse cloud.
 *
 */
@SuppressWarnings("unused")
public class BLPQuery {
	/**
	 * A null limit or skip is not sent at all.
	 */
	private Integer                     limit;
	private Integer                     skip;
	private String                      order               = "";
	private String                      keys                = "";
	private String                      includes            = "";
	private String                      className;
	private boolean                     count               = false;
	/**
	 * Each map is keyed by field. createWhere writes the maps in the order equalTo, lessThan,
	 * lessThanOrEqualTo, greaterThan, greaterThanOrEqualTo; the comparisons on one key share one
	 * object, so whereGreaterThan("a", 1).whereLessThan("a", 5) sends {"a":{"$lt":5,"$gt":1}}, and
	 * they replace an equalTo constraint on the same key.
	 */
	private Map<String, Object>         equalTo             = new HashMap<String, Object>();
	private Map<String, Object>         lessThan            = new HashMap<String, Object>();
	private Map<String, Object>         lessThanOrEqualTo   = new HashMap<String, Object>();
	private Map<String, Object>         greaterThan         = new HashMap<String, Object>();
	private Map<String, Object>         greaterThanOrEqualTo= new HashMap<String, Object>();
	private JSONObject                  where;
	private JSONArray                   results;
	private Integer                     resultsCount;

	/**
	 * Creates a query to search for BLPObjects of a given className.
	 * 
	 * @param className
	 *            a name of a class to be searched
	 */
	public BLPQuery(String className) {
		this.className = className;
	}

	/**
	 * Adds a constraint to the query that requires a particular key's value to be equal to another value.
	 * 
	 * @param key
	 * 		searched key
	 * @param value
	 * 		searched value
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereEqualTo(String key, Object value) {
		// A repeated key replaces the earlier value.
		equalTo.put(key, value);
		return this;
	}
	
	/**
	 * Adds a constraint to the query that requires a particular key's value to be equal to another {@link BLPObject}.
	 * 
	 * @param key
	 * 		searched key
	 * @param object
	 * 		searched {@link BLPObject}
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereEqualTo(String key, BLPObject object) {
		// An unsaved object gives a pointer with objectId "".
		equalTo.put(key, JsonHelper.pointer(object.getClassName(), object.getObjectId()));
		return this;
	}
	
	/**
	 * Adds a constraint to the query that requires a particular key's value to be less than the provided value.
	 * 
	 * @param key
	 * 		searched key
	 * @param value
	 * 		searched value
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereLessThan(String key, Object value) {
		lessThan.put(key, value);
		return this;
	}
	
	/**
	 * Adds a constraint to the query that requires a particular key's value to be less than or equal to the provided value.
	 * 
	 * @param key
	 * 		searched key
	 * @param value
	 * 		searched value
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereLessThanOrEqualTo(String key, Object value) {
		lessThanOrEqualTo.put(key, value);
		return this;
	}
	
	/**
	 * Adds a constraint to the query that requires a particular key's value to be greater than the provided value.
	 * 
	 * @param key
	 * 		searched key
	 * @param value
	 * 		searched value
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereGreaterThan(String key, Object value) {
		greaterThan.put(key, value);
		return this;
	}
	
	/**
	 * Adds a constraint to the query that requires a particular key's value to be greater than or equal to the provided value.
	 * 
	 * @param key
	 * 		searched key
	 * @param value
	 * 		searched value
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery whereGreaterThanOrEqualTo(String key, Object value) {
		greaterThanOrEqualTo.put(key, value);
		return this;
	}
	
	/**
	 * Stored in equalTo, so it replaces a plain equality on the same key. When the inner query has
	 * no constraints, its createWhere() is null, and JSONObject.put with null leaves "where" out.
	 */
	public BLPQuery whereMatchesKeyInQuery(String key, String keyInQuery, BLPQuery query) {
		JSONObject matches = new JSONObject();
		try {
			JSONObject classQuery = new JSONObject();
			classQuery.put("className", query.getClassName());
			classQuery.put("where", query.createWhere());
			JSONObject select = new JSONObject();
			select.put("query", classQuery);
			select.put("key", keyInQuery);
			matches.put("$select", select);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		equalTo.put(key, matches);
		return this;
	}
	
	public BLPQuery whereMatchesQuery(String key, BLPQuery query) {
		// Compares the key with the objectId values of the inner query's results.
		return whereMatchesKeyInQuery(key, BLPObject.FIELD_OBJECT_ID, query);
	} 
	
	/**
	 * The radius is in kilometers. Stored in equalTo, so it replaces any other equalTo constraint
	 * on the same key.
	 */
	public BLPQuery whereWithinKilometers(String key, BLPGeoPoint geoPoint, double radius) {
		JSONObject matches = new JSONObject();
		try {
			JSONObject location = new JSONObject();
			location.put("__type", "GeoPoint");
			location.put(BLPGeoPoint.FIELD_LATITUDE, geoPoint.getLatitude());
			location.put(BLPGeoPoint.FIELD_LONGITUDE, geoPoint.getLongitude());
			matches.put("$nearSphere", location);
			matches.put("$maxDistanceInKilometers", radius);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		equalTo.put(key, matches);
		return this;
	}
	
	/**
	 * Sorts the results in ascending or descending order by the given key.
	 * 
	 * @param field
	 * 		the name of the field
	 * @param desc
	 * 		boolean value that determines in which order the results are returned
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery addOrder(String field, boolean desc) {
		// Builds a comma-separated list with "-" marking descending order. addOrder("score",
		// true).addOrder("name") gives "-score,name". Duplicates are kept.
		if (!order.isEmpty())
			order += ",";
		if (desc)
			order += "-";
		order += field;
		return this;
	}
	
	/**
	 * See {@link BLPQuery#addOrder(String, boolean)}
	 * 
	 * @param field
	 * 		the name of the field
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery addOrder(String field) {
		return addOrder(field, false);
	}
	
	/**
	 * Sets the maximum number of results. To retrieve more results, use the skip parameter in your next request.
	 * 
	 * @param limit
	 * 		the number of values to retrieve
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	/**
	 * Sets the number of results to skip before returning any results. This is useful for pagination. Default is zero.
	 * 
	 * @param skip
	 * 		a number of elements to skip
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery setSkip(Integer skip) {
		this.skip = skip;
		return this;
	}
	
	/**
	 * Restricts the fields of the returned BLPObjects to subset defined by keys. The objectId, createdAt, updatedAt, 
	 * and ACL fields are always retrieved regardless of this parameter.
	 * 
	 * @param key
	 * 		a key to retrieve with an object
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery addKey(String key) {
		// Builds a comma-separated list and keeps duplicates.
		if (!this.keys.isEmpty())
			this.keys += ",";
		this.keys += key;
		return this;
	}
	
	public BLPQuery addInclude(String include) {
		if (!this.includes.isEmpty())
			this.includes += ",";
		this.includes += include;
		return this;
	}
	
	/**
	 * Requests the number of matching objects along with the results.
	 * 
	 * @return the same {@link BLPQuery}
	 */
	public BLPQuery setCount() {
		// There is no way to turn this off again.
		this.count = true;
		return this;
	}
	
	/**
	 * Returns null when there are no constraints, so that execute sends no "where" parameter.
	 */
	public JSONObject createWhere() {
		JSONObject object;
		if (where == null) {
			object = new JSONObject();
			try {
				// equal to
				if (equalTo.size() > 0) {
					for (Map.Entry<String, Object> entry : equalTo.entrySet()) {
						object.put(entry.getKey(), entry.getValue());
					}
				}
				
				// less than
				if (lessThan.size() > 0) {
					for (Map.Entry<String, Object> entry : lessThan.entrySet()) {
						JSONObject jsonSub = comparisonsOf(object, entry.getKey());
						jsonSub.put("$lt", entry.getValue());
						object.put(entry.getKey(), jsonSub);
					}
				}
				
				// less than or equal to
				if (lessThanOrEqualTo.size() > 0) {
					for (Map.Entry<String, Object> entry : lessThanOrEqualTo.entrySet()) {
						JSONObject jsonSub = comparisonsOf(object, entry.getKey());
						jsonSub.put("$lte", entry.getValue());
						object.put(entry.getKey(), jsonSub);
					}
				}
				
				// greater than
				if (greaterThan.size() > 0) {
					for (Map.Entry<String, Object> entry : greaterThan.entrySet()) {
						JSONObject jsonSub = comparisonsOf(object, entry.getKey());
						jsonSub.put("$gt", entry.getValue());
						object.put(entry.getKey(), jsonSub);
					}
				}
				
				// greater than or equal to
				if (greaterThanOrEqualTo.size() > 0) {
					for (Map.Entry<String, Object> entry : greaterThanOrEqualTo.entrySet()) {
						JSONObject jsonSub = comparisonsOf(object, entry.getKey());
						jsonSub.put("$gte", entry.getValue());
						object.put(entry.getKey(), jsonSub);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (object.length() <= 0)
				object = null;
		} else {
			object = where;
		}
		return object;
	}
	
	/**
	 * The object that an earlier comparison on the key has put into the where, or a new one.
	 */
	private JSONObject comparisonsOf(JSONObject where, String key) {
		JSONObject comparisons = equalTo.containsKey(key) ? null : where.optJSONObject(key);
		return comparisons != null ? comparisons : new JSONObject();
	}
	
	private BLPQuery execute() throws BLPException {
		BLPRequest conn = new BLPObjectRequest(RestMethod.GET, className);
		JSONObject whereJson = createWhere();
		if (whereJson != null)
			conn.addParam("where", whereJson.toString());
		if (!order.isEmpty()) {
			conn.addParam("order", order);
		}
		if (limit != null) {
			conn.addParam("limit", limit.intValue());
		}
		if (skip != null) {
			conn.addParam("skip", skip.intValue());
		}
		if (!keys.isEmpty()) {
			conn.addParam("keys", keys);
		}
		if (!includes.isEmpty()) {
			conn.addParam("include", includes);
		}
		if (count) {
			conn.addParam("count", 1);
		}
		JSONObject response = conn.execute();
		try {
			// A response without "results" becomes an empty array, so getList returns an empty
			// list.
			this.results = response.getJSONArray("results");
		} catch (JSONException e) {
			this.results = new JSONArray();
			e.printStackTrace();
		}
		// If "count" is missing, resultsCount becomes null.
		if (count) {
			try {
				this.resultsCount = response.getInt("count");
			} catch (JSONException e) {
				this.resultsCount = null;
				e.printStackTrace();
			}
		}
		return this;
	}
	
	public BLPObject getFirst() throws BLPException {
		// The limit is forced to 1 and then restored, also when execute throws.
		Integer tempLimit = limit;
		limit = 1;
		try {
			execute();
		} finally {
			limit = tempLimit;
		}
		BLPObject object;
		try {
			if (results.length() > 0) {
				// users are returned as BLPUser
				if (className.equals(BLPUser.CLASS_NAME))
					object = new BLPUser(className, (JSONObject)results.get(0));
				else
					object = new BLPObject(className, (JSONObject)results.get(0));
			} else {
				object = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	public BLPQuery getFirstInBackground(BLPCallback callback) {
		new GetFirstAT(this, callback).execute();
		return this;
	}
	
	public BLPQuery getFirstInBackground() {
		return getFirstInBackground(null);
	}
	
	/**
	 * A JSONException stops the loop and returns the items built so far. "_User" rows become
	 * BLPUser.
	 */
	public List<BLPObject> getList() throws BLPException {
		execute();
		List<BLPObject> list = new LinkedList<BLPObject>();
		try {
			// users are returned as BLPUser
			if (className.equals(BLPUser.CLASS_NAME)) {
				for (int i = 0; i < results.length(); i++)
					list.add(new BLPUser(className, (JSONObject)results.get(i)));
			} else {
				for (int i = 0; i < results.length(); i++)
					list.add(new BLPObject(className, (JSONObject)results.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public BLPQuery getListInBackground(BLPCallback callback) {
		new GetListAT(this, callback).execute();
		return this;
	}
	
	public BLPQuery getListInBackground() {
		return getListInBackground(null);
	}
	
	public Integer count() throws BLPException {
		// Each call asks the server, so the count follows the constraints added since an earlier one.
		boolean tempCount = count;
		Integer tempLimit = limit;
		count = true;
		// A limit of 0 asks only for the count. This execute replaces results with the
		// server's empty list, and count and limit are restored afterwards, also when it throws.
		limit = 0;
		try {
			execute();
		} finally {
			count = tempCount;
			limit = tempLimit;
		}
		return resultsCount;
	}
	
	public BLPQuery countInBackground(BLPCallback callback) {
		new CountAT(this, callback).execute();
		return this;
	}
	
	public BLPQuery countInBackground() {
		return countInBackground(null);
	}
	
	public String getClassName() {
		return className;
	}
}
