package com.talsarel.jukeanator_engine.domain.licenseserver.dto;

/**
 * The result of a provision: the license key, or the refusal message sent back as text.
 */
public record ProvisionOutcome(byte[] licenseKey, String message) {

	public static ProvisionOutcome key(byte[] licenseKey) {
		return new ProvisionOutcome(licenseKey, null);
	}

	public static ProvisionOutcome refused(String message) {
		return new ProvisionOutcome(null, message);
	}

	public boolean isSuccess() {
		return licenseKey != null;
	}
}
