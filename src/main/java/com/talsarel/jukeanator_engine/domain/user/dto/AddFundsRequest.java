/*
 * Add-funds request for a location, package and payment nonce; the three-argument constructor and
 * storeCard treat a missing saveCard as false.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record AddFundsRequest(Integer locationId, String packageId, String paymentMethodNonce, Boolean saveCard) {

	public AddFundsRequest(Integer locationId, String packageId, String paymentMethodNonce) {
		this(locationId, packageId, paymentMethodNonce, Boolean.FALSE);
	}

	public boolean storeCard() {
		return Boolean.TRUE.equals(saveCard);
	}
}
