package com.talsarel.jukeanator_engine.domain.licenseserver.dto;

import java.time.Instant;
import java.util.List;

/**
 * The JSON shapes of the license admin API. Request fields left {@code null} are not changed by an
 * update.
 */
public final class LicenseAdminDtos {

	private LicenseAdminDtos() {
	}

	/** licenseType is the admin letter (R, A, C, P, L). */
	public record CustomerDto(
			Integer id,
			String customerName,
			String email,
			String phoneNumber,
			String address,
			String notes,
			String licenseType,
			int availableLicenses,
			boolean revoked,
			boolean autoCreated,
			Instant dateAdded,
			List<MachineDto> machines) {
	}

	/** clientKind is LEGACY or ENGINE. */
	public record MachineDto(
			Integer id,
			Integer customerId,
			String serialNumber,
			String lastPaidQuarter,
			String locationName,
			String buildDate,
			boolean revoked,
			String clientKind,
			String appVersion,
			String appMode,
			Instant firstSeenAt,
			Instant lastHeartbeatAt,
			int heartbeatCount,
			Instant lastLicenseIssuedAt) {
	}

	/** passcode is the plain passcode; only its SHA-1 is stored. */
	public record CustomerRequest(
			String email,
			String customerName,
			String passcode,
			String licenseType,
			String phoneNumber,
			String address,
			String notes,
			Integer availableLicenses) {
	}

	public record AddLicensesRequest(int count) {
	}

	public record RevokeRequest(boolean revoked) {
	}

	public record ExtendRequest(int quarters) {
	}

	/** A blank lastPaidQuarter clears it. */
	public record MachineRequest(
			String lastPaidQuarter,
			String locationName,
			Integer customerId,
			Boolean revoked) {
	}
}
