package com.talsarel.jukeanator_engine.domain.licenseserver.dto;

/**
 * The parameters of one legacy {@code /FrontController} call, already URL-decoded. licenseType is
 * the tier letter (the engine's wire code normalized to it).
 */
public record LegacyClientRequest(
		String serialNumber,
		String licenseType,
		String customerEmail,
		String customerName,
		String locationName,
		String buildDate,
		String appVersion,
		String appMode) {

	/** Whether customerEmail looks like an address: one @ with text on both sides. */
	public boolean hasValidEmail() {
		return customerEmail != null && customerEmail.trim().matches("[^@\\s]+@[^@\\s]+");
	}

	/** Whether the caller is the engine, which sends its appVersion; old jukeboxes do not. */
	public boolean isEngineClient() {
		return appVersion != null && !appVersion.isBlank();
	}
}
