// Stand-in for the old AdMob SDK (not served by any registry): a request for an ad, and why one failed.
package com.google.ads;

public class AdRequest {
	/**
	 * Holds only NETWORK_ERROR; the SDK's ErrorCode also has INVALID_REQUEST, NO_FILL and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NETWORK_ERROR
	}
}
