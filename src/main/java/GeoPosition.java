import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A GeoPosition is a longitude, latitude coordinate.
 */
public final class GeoPosition implements Persistable {
   /**
	 * Construct an initially empty position
	 */
	public GeoPosition() {

	}

	/**
	 * Copy constructor
	 * 
	 * @param loc
	 */
	public GeoPosition(final GeoPosition loc) {
		// Copies the two float values, so later changes to either position do not affect the
		// other.
		latitude = loc.latitude;
		longitude = loc.longitude;
	}

	/**
	 * Construct a position from the specified latitude and longitude
	 * 
	 * @param lat
	 *            in decimal degrees
	 * @param lon
	 *            in decimal degrees
	 */
	public GeoPosition(final float lat, final float lon) {
		latitude = lat;
		longitude = lon;
	}

	/**
	 * Latitude as a decimal value in degrees
	 */
	public float latitude;

	/**
	 * Longitude as a decimal value in degrees
	 */
	public float longitude;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		return "[Position - longitude: " + longitude + ", latitude: " + latitude + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// Hashes the raw float bits, the same view equals uses, so equal positions always hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(latitude);
		result = prime * result + Float.floatToIntBits(longitude);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GeoPosition)) {
			return false;
		}
		final GeoPosition other = (GeoPosition) obj;
		// Compares bit patterns rather than using ==, so NaN equals NaN here while 0.0 and -0.0
		// differ.
		if (Float.floatToIntBits(latitude) != Float.floatToIntBits(other.latitude)) {
			return false;
		}
		if (Float.floatToIntBits(longitude) != Float.floatToIntBits(other.longitude)) {
			return false;
		}
		return true;
	}

	/**
	 * Calculates the distance, in kilometers, between this geo-position and another
	 * using the haversine formula.
	 * @param other The position for which we are comparing distance
	 * @return The number of kilometers between this point and the provided point.
	 */
	public final double distanceTo(final GeoPosition other) {
		// Haversine with a mean Earth radius of 6371 km. One degree of latitude along a meridian
		// gives a = sin²(0.008727) ≈ 7.615e-5, c ≈ 0.017453 and about 111.19 km.
		final double R = 6371; // km
		final double dLat = Math.toRadians(other.latitude - latitude);
		final double dLon = Math.toRadians(other.longitude - longitude);
		final double lat1 = Math.toRadians(latitude);
		final double lat2 = Math.toRadians(other.latitude);

		final double sinDLat = Math.sin(dLat / 2);
		final double sinDLon = Math.sin(dLon / 2);
		final double a = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
		// Both arguments are non-negative, so atan2 stays in the first quadrant. Antipodal points
		// give a = 1, c = π and about 20015 km.
		final double c = 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return R * c;
	}

	/**
	 * Rational approximation of atan(x) for small arguments.
	 */
	private static double approxAtan(final double x) {
		final double t = x * x;
		final double p = (((t * 16.15364129822302 + 268.42548195503974) * t + 1153.029351540485) * t + 1780.406316433197) * t + 896.7859740366387;
		final double q = ((((t + 58.95697050844462) * t + 536.2653740312153) * t + 1666.7838148816338) * t + 2079.33497444541) * t + 896.7859740366387;
		return p / q * x;
	}

	/**
	 * Approximates atan(x) by reducing the argument into the range of approxAtan.
	 */
	private static double atan(final double x) {
		// Expects x ≥ 0. The bounds are tan(π/8) and tan(3π/8), and each branch maps x back into
		// [−0.4142, 0.4142]. For x = 1 the last branch gives π/4 + approxAtan(0) = π/4.
		if (x < 0.41421356237309503) {
			return approxAtan(x);
		}
		if (x > 2.414213562373095) {
			return 1.5707963267948966 - approxAtan(1.0 / x);
		}
		return 0.7853981633974483 + approxAtan((x - 1.0) / (x + 1.0));
	}

	/**
	 * @param y
	 * @param x
	 * @return double approximation to atan(y/x).
	 */
	private static double atan2(final double y, final double x) {
		// True when x is zero or too small to change y. The result is then ±π/2 and the division
		// below is skipped.
		if (y + x == y) {
			return y >= 0.0 ? 1.5707963267948966 : -1.5707963267948966;
		}
		final double ratio = y / x;
		// atan only handles non-negative input, so the sign is applied here.
		final double u = ratio > 0.0 ? atan(ratio) : -atan(-ratio);
		if (x < 0.0) {
			// Moves the result into the left half-plane: y = 1, x = −1 gives u = −π/4, then 3π/4.
			return u <= 0.0 ? u + 3.141592653589793 : u - 3.141592653589793;
		}
		return u;
	}

	/**
	 * Read a position from the provided input stream
	 */
	public final void read(final DataInputStream in) throws IOException {
		// Two 4-byte floats, latitude first. This order must match write.
		latitude = in.readFloat();
		longitude = in.readFloat();
	}

	/**
	 * Write a position to the provided output stream
	 */
	public final void write(final DataOutputStream out) throws IOException {
		out.writeFloat(latitude);
		out.writeFloat(longitude);
	}
}
