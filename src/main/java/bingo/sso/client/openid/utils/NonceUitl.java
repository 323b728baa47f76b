/*
 * Builds nonces whose id joins an app id, a GMT timestamp at one-second resolution and a counter
 * with '#', and parses such ids back. next() keeps the last timestamp and counter in shared static
 * state under the class lock, so calls in the same second get rising counters. SimpleNonce works
 * out its expiry by parsing its stored timestamp through the shared formatter.
 */
package bingo.sso.client.openid.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NonceUitl {

	private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
	/**
	 * SimpleDateFormat keeps internal state, so each format and parse call locks on this instance.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(DATETIME_PATTERN, Locale.US);
	static {
		format.setTimeZone(GMT_TIME_ZONE);
	}
	private static String timestamp = "";
	private static int counter = 0;

	public static synchronized INonce next(String appId) {
		String now = timestamp();
		// The starting empty timestamp never equals a formatted time, so the first call takes the
		// reset branch with counter 0. Two calls in the same second give counters 0 and 1, and a
		// new second resets the counter to 0.
		if (timestamp.equals(now)) {
			counter++;
		} else {
			timestamp = now;
			counter = 0;
		}
		return new SimpleNonce(appId, timestamp, String.valueOf(counter));
	}

	public static INonce decode(String nonceId) {
		String[] splits = nonceId.split("#");
		// Fewer than three '#'-separated parts make this indexing throw
		// ArrayIndexOutOfBoundsException.
		return new SimpleNonce(splits[0], splits[1], splits[2]);
	}

	public static String encode(INonce nonce) {
		return nonce.getId();
	}

	public static String timestamp() {
		synchronized (format) {
			return format.format(new Date());
		}
	}

	public static class SimpleNonce implements INonce {
		protected String id;
		protected String timestamp;

		/**
		 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
		 */
		private static long EXPIRE_TIME = 60 * 60 * 1000;

		private SimpleNonce() {

		}

		public SimpleNonce(String appId, String timestamp, String counter) {
			this.timestamp = timestamp;
			this.id = new StringBuffer().append(appId).append("#").append(timestamp).append("#").append(counter)
					.toString();
		}

		public String getId() {
			return id;
		}

		public String getNonce() {
			return timestamp;
		}

		public boolean isExpired() {
			// A nonce stamped 10:00:00Z reports expired from 11:00:00.001Z onward, because the
			// test is strictly greater than.
			return (System.currentTimeMillis() - getNonceTime().getTime()) > EXPIRE_TIME;
		}

		@Override
		public Date getNonceTime() {
			try {
				synchronized (format) {
					return format.parse(timestamp);
				}
			} catch (ParseException e) {
				// A timestamp that does not match the pattern comes out as an unchecked exception,
				// which isExpired passes on.
				throw new RuntimeException(e.getMessage());
			}
		}

		public void expire() {

		}

	}

}
