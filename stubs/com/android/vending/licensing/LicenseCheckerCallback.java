package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback interface (the licence server is not reachable
 * here): the answers a licence check can give.
 */
public interface LicenseCheckerCallback {

	/** The application is licensed. */
	void allow();

	/** The application is not licensed. */
	void dontAllow();

	/** The check could not be made. */
	void applicationError(ApplicationErrorCode errorCode);

	/** Why a check could not be made. */
	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}
