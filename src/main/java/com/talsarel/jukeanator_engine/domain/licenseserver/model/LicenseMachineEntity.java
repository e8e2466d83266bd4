/*
 * Maps one row of license_machine through JPA: the serial number a machine reports, its owner and
 * paid quarter, and what it last sent of its version, mode and timestamps. customerId is a plain
 * Integer column rather than a JPA relation, so loading a machine never loads its customer, and
 * nothing here checks that the id exists. The id is generated by the database and has no setter.
 * Unlike LicenseCustomerEntity, no callback fills any timestamp, so firstSeenAt, lastHeartbeatAt
 * and lastLicenseIssuedAt stay null until a caller sets them.
 */
package com.talsarel.jukeanator_engine.domain.licenseserver.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A machine known to the license server by its serial number: the customer it belongs to, the
 * quarter it is paid through, and what it last reported of itself.
 */
@Entity
@Table(name = "license_machine")
public class LicenseMachineEntity {

	/**
	 * Null until the insert, since IDENTITY lets the database pick the value.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	Integer persistentIdentity;

	/** The owning customer's id, a plain column. */
	@Column(name = "customer_id")
	Integer customerId;

	@Column(name = "serial_number")
	String serialNumber;

	@Column(name = "location_name")
	String locationName;

	/** The paid-through quarter such as 2Q2027; empty when none is paid. */
	@Column(name = "last_paid_quarter")
	String lastPaidQuarter;

	@Column(name = "build_date")
	String buildDate;

	@Column(name = "app_version")
	String appVersion;

	@Column(name = "app_mode")
	String appMode;

	/**
	 * A per-machine flag, separate from the owning customer's revoked flag and from
	 * RevocationLists.
	 */
	@Column(name = "revoked", nullable = false)
	boolean revoked;

	/**
	 * A primitive in a NOT NULL column, so a new row starts at 0 and the column never holds null.
	 */
	@Column(name = "heartbeat_count", nullable = false)
	int heartbeatCount;

	/**
	 * Stored as the constant's name (LEGACY or ENGINE) rather than its ordinal, so reordering
	 * ClientKind leaves stored rows readable; a new instance starts as LEGACY until a caller
	 * changes it.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "client_kind")
	ClientKind clientKind = ClientKind.LEGACY;

	/**
	 * Set only through its setter, like the two timestamps below it; nothing in this entity fills
	 * it on insert.
	 */
	@Column(name = "first_seen_at")
	Instant firstSeenAt;

	@Column(name = "last_heartbeat_at")
	Instant lastHeartbeatAt;

	@Column(name = "last_license_issued_at")
	Instant lastLicenseIssuedAt;

	public LicenseMachineEntity() {
	}

	public Integer getPersistentIdentity() {
		return persistentIdentity;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLastPaidQuarter() {
		return lastPaidQuarter;
	}

	public void setLastPaidQuarter(String lastPaidQuarter) {
		this.lastPaidQuarter = lastPaidQuarter;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppMode() {
		return appMode;
	}

	public void setAppMode(String appMode) {
		this.appMode = appMode;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}

	public int getHeartbeatCount() {
		return heartbeatCount;
	}

	public void setHeartbeatCount(int heartbeatCount) {
		this.heartbeatCount = heartbeatCount;
	}

	public ClientKind getClientKind() {
		return clientKind;
	}

	public void setClientKind(ClientKind clientKind) {
		this.clientKind = clientKind;
	}

	public Instant getFirstSeenAt() {
		return firstSeenAt;
	}

	public void setFirstSeenAt(Instant firstSeenAt) {
		this.firstSeenAt = firstSeenAt;
	}

	public Instant getLastHeartbeatAt() {
		return lastHeartbeatAt;
	}

	public void setLastHeartbeatAt(Instant lastHeartbeatAt) {
		this.lastHeartbeatAt = lastHeartbeatAt;
	}

	public Instant getLastLicenseIssuedAt() {
		return lastLicenseIssuedAt;
	}

	public void setLastLicenseIssuedAt(Instant lastLicenseIssuedAt) {
		this.lastLicenseIssuedAt = lastLicenseIssuedAt;
	}
}
