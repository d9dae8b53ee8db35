package co.pellevik.parse;

/**
 * A {@link BLPGeoPoint} represents a latitude / longitude point that may be associated with a key in a
 * {@link BLPObject} or used as a reference point for geo queries. This allows proximity based queries on the key.
 *
 */
public class BLPGeoPoint {
	/**
	 * Keys read back by BLPObject.getBLPGeoPoint and written by BLPQuery.whereWithinKilometers.
	 */
	public static final String FIELD_LATITUDE  = "latitude";
	public static final String FIELD_LONGITUDE = "longitude";
	private double             latitude;
	private double             longitude;

	/**
	 * Creates a location world location from latitude and longitude.
	 * 
	 * @param latitude
	 *            a latitude as double
	 * @param longitude
	 *            a longitude as double
	 */
	public BLPGeoPoint(double latitude, double longitude) {
		// No range check is made. Values outside ±90 latitude or ±180 longitude are stored as
		// given.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Sets a latitude as a double.
	 * 
	 * @param latitude
	 *            a latitude as double
	 * @return the same {@link BLPGeoPoint} object
	 */
	public BLPGeoPoint setLatitude(double latitude) {
		// Setters change this instance and return it for chaining. BLPObject.put copies the
		// coordinates when it is called, so later changes do not reach an object already holding
		// the point.
		this.latitude = latitude;
		return this;
	}

	/**
	 * Returns a latitude as double.
	 * 
	 * @return a latitude as double
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Sets a longitude as a double.
	 * 
	 * @param longitude
	 *            a longitude as double
	 * @return the same {@link BLPGeoPoint} object
	 */
	public BLPGeoPoint setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}

	/**
	 * Returns a longitude as double.
	 * 
	 * @return a longitude as double
	 */
	public double getLongitude() {
		return longitude;
	}

}
