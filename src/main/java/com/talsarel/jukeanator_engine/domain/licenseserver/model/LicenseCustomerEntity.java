/*
 * Maps one row of the license_customer table through JPA. Every column has a getter and a setter
 * except the generated id and dateAdded, which have only getters. The database assigns the id on
 * insert and onPersist stamps dateAdded, so both stay null on a new instance until it is
 * persisted. licenseType holds an admin letter that LicenseTier.fromLetter turns into a tier. When
 * a key is made, an unknown or null letter becomes Lite.
 */
package com.talsarel.jukeanator_engine.domain.licenseserver.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A customer of the license server: the email and passcode hash a machine provisions with, the
 * license type letter its keys are made for, and the licenses it has left.
 */
@Entity
@Table(name = "license_customer")
public class LicenseCustomerEntity {

	/**
	 * IDENTITY generation leaves this null until the insert runs, and with no setter only code in
	 * this package can assign it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	Integer persistentIdentity;

	@Column(name = "customer_name")
	String customerName;

	@Column(name = "email")
	String email;

	@Column(name = "passcode_sha1")
	String passcodeSha1;

	/** The admin letter: R, A, C, P or L. */
	@Column(name = "license_type")
	String licenseType;

	@Column(name = "phone_number")
	String phoneNumber;

	@Column(name = "address")
	String address;

	@Column(name = "notes")
	String notes;

	/**
	 * A primitive in a NOT NULL column, so a new customer starts with 0 licenses.
	 */
	@Column(name = "available_licenses", nullable = false)
	int availableLicenses;

	/**
	 * Kept apart from RevocationLists, which withdraws an email whatever this column says.
	 */
	@Column(name = "revoked", nullable = false)
	boolean revoked;

	/** Created by a heartbeat rather than by an admin. */
	@Column(name = "auto_created", nullable = false)
	boolean autoCreated;

	/**
	 * updatable = false leaves this column out of UPDATE statements, so changing the field on a
	 * managed entity never reaches the row after the first insert.
	 */
	@Column(name = "date_added", updatable = false)
	Instant dateAdded;

	public LicenseCustomerEntity() {
	}

	/**
	 * Runs before the first insert, so dateAdded is the server clock at creation rather than a
	 * value a caller supplies.
	 */
	@PrePersist
	void onPersist() {
		dateAdded = Instant.now();
	}

	public Integer getPersistentIdentity() {
		return persistentIdentity;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPasscodeSha1() {
		return passcodeSha1;
	}

	public void setPasscodeSha1(String passcodeSha1) {
		this.passcodeSha1 = passcodeSha1;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getAvailableLicenses() {
		return availableLicenses;
	}

	public void setAvailableLicenses(int availableLicenses) {
		this.availableLicenses = availableLicenses;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}

	public boolean isAutoCreated() {
		return autoCreated;
	}

	public void setAutoCreated(boolean autoCreated) {
		this.autoCreated = autoCreated;
	}

	public Instant getDateAdded() {
		return dateAdded;
	}
}
