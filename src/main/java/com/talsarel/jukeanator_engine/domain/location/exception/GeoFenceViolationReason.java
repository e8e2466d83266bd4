/*
 * Five constants naming why a position check against a geo-fence failed.
 */
package com.talsarel.jukeanator_engine.domain.location.exception;

public enum GeoFenceViolationReason {
	POSITION_REQUIRED,
	POSITION_TOO_OLD,
	POSITION_TOO_INACCURATE,
	SIMULATED_POSITION_NOT_ALLOWED,
	OUTSIDE_FENCE
}
