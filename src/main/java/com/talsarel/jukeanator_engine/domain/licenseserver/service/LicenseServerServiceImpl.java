/*
 * Implements the license server on a repository. Client routines authenticate a customer by email
 * and passcode hash, charge one license per serial for each new paid-through quarter, return a
 * derived license key or an encrypted subscription state, and record heartbeats. Admin routines
 * create, edit and revoke customers and machines. Revocation is judged from the entity flags plus
 * the static revocation lists. Paid-through quarters written by provisioning and the admin
 * routines come from the injected clock in the injected zone and never go past four quarters after
 * the current one. Every method that writes is synchronized on the instance, so its
 * read-check-save steps do not interleave with another call on the same service.
 */
package com.talsarel.jukeanator_engine.domain.licenseserver.service;

import com.talsarel.jukeanator_engine.domain.common.exception.ResourceNotFoundException;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCrypto;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyResponses;
import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;
import com.talsarel.jukeanator_engine.domain.license.legacy.RevocationLists;
import com.talsarel.jukeanator_engine.domain.license.legacy.SubscriptionQuarter;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LegacyClientRequest;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LicenseAdminDtos;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.ProvisionOutcome;
import com.talsarel.jukeanator_engine.domain.licenseserver.model.ClientKind;
import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseCustomerEntity;
import com.talsarel.jukeanator_engine.domain.licenseserver.model.LicenseMachineEntity;
import com.talsarel.jukeanator_engine.domain.licenseserver.repository.LicenseServerRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB-backed implementation of the license server routines. All crypto and
 * token formats are delegated to {@link LegacyCrypto} and
 * {@link LegacyResponses}.
 */
public class LicenseServerServiceImpl implements LicenseServerService {

	private static final Logger log = LoggerFactory.getLogger(LicenseServerServiceImpl.class);

	/** Hard cap on admin customer searches. */
	private static final int SEARCH_LIMIT = 500;

	private final LicenseServerRepository repository;
	/**
	 * Zone used to turn the clock's instant into a calendar date, so quarter boundaries follow
	 * this zone rather than the clock's own zone.
	 */
	private final ZoneId zone;
	/**
	 * Single time source for timestamps and the current quarter; a fixed clock makes the quarter
	 * arithmetic repeatable.
	 */
	private final Clock clock;

	/**
	 * All three collaborators are required; a null one fails here with a NullPointerException
	 * carrying the given message.
	 */
	public LicenseServerServiceImpl(LicenseServerRepository repository, ZoneId zone, Clock clock) {
		this.repository = Objects.requireNonNull(repository, "repository cannot be null");
		this.zone = Objects.requireNonNull(zone, "zone cannot be null");
		this.clock = Objects.requireNonNull(clock, "clock cannot be null");
	}

	// =========================================================================
	// Client-facing routines
	// =========================================================================

	/**
	 * Verifies the customer and, unless this serial is already paid through the
	 * quarter one year ahead, consumes one license and extends the paid quarter to
	 * one year ahead; then returns the license key derived from (tier, serial).
	 */
	@Override
	public synchronized ProvisionOutcome provision(LegacyClientRequest request, String passcodeSha1) {
		// Both values are trimmed and blank becomes null, so a whitespace-only email or serial
		// counts as missing.
		String email = trimToNull(request.customerEmail());
		String serial = trimToNull(request.serialNumber());

		// Early rejection of emails on the static revocation list.
		if (email != null && RevocationLists.isRevokedEmail(email)) {
			return refuse(request, "REVOKED: Unpaid subscription for customer email: " + email);
		}

		// passcodeSha1 is trimmed only inside the filter below, so a blank but non-null hash
		// passes this check and then fails the comparison.
		if (email == null || passcodeSha1 == null || serial == null) {
			return refuse(request, "customerEmail and serialNumber are null");
		}

		// The customer must exist and its stored hash must match ignoring case. An unknown email
		// and a wrong passcode give the same refusal.
		Optional<LicenseCustomerEntity> found = repository.findCustomerByEmail(email)
				.filter(c -> c.getPasscodeSha1().equalsIgnoreCase(passcodeSha1.trim()));
		if (found.isEmpty()) {
			return refuse(request, "Incorrect credentials given for customer email: " + email);
		}
		LicenseCustomerEntity customer = found.get();

		// The DB revocation flag is checked in addition to the static email list.
		if (customer.isRevoked()) {
			return refuse(request, "REVOKED: Unpaid subscription for customer email: " + email);
		}

		// Target paid-through quarter is four quarters past the current one; for example, in the
		// third quarter of a year the target is the third quarter of the next year.
		String nextYearQuarter = currentQuarter().plus(4).toString();
		Instant now = clock.instant();
		Optional<LicenseMachineEntity> existing = repository.findMachineBySerial(serial);
		// A new machine is built but not saved yet, so any refusal below leaves no record. Its
		// quarter is preset to the target, but because existing is empty it is still charged
		// below.
		LicenseMachineEntity machine = existing.orElseGet(() -> {
			LicenseMachineEntity m = new LicenseMachineEntity();
			m.setCustomerId(customer.getPersistentIdentity());
			m.setSerialNumber(serial);
			m.setLastPaidQuarter(nextYearQuarter);
			m.setFirstSeenAt(now);
			return m;
		});

		if (machine.isRevoked() || RevocationLists.isRevokedMachine(serial)) {
			return refuse(request, "REVOKED: Unpaid subscription for customer email: " + email);
		}

		// A re-issue for an already-paid period does NOT consume a license. A new
		// period charges one, refused at zero.
		boolean paidForThisPeriod = existing.isPresent() && nextYearQuarter.equals(machine.getLastPaidQuarter());
		// Only an existing machine already at the target quarter skips the charge. A machine paid
		// through an earlier quarter, or one holding the empty quarter written by a heartbeat, is
		// charged one license.
		if (!paidForThisPeriod) {
			// The in-memory count is checked first, then consumeLicense must report success; if
			// either fails, the request is refused and the machine is not saved. On success the
			// serial is reassigned to this customer, even if it was first recorded under another
			// one.
			if (customer.getAvailableLicenses() <= 0 || !repository.consumeLicense(customer.getPersistentIdentity())) {
				return refuse(request, "No more available licenses for given customer email: " + email);
			}
			machine.setCustomerId(customer.getPersistentIdentity());
			machine.setLastPaidQuarter(nextYearQuarter);
		}

		// The key depends only on tier and serial, so a free reissue returns the same key as the
		// charged issue, as long as the customer's license letter is unchanged.
		LicenseTier tier = LicenseTier.fromLetterForKeyGeneration(customer.getLicenseType());
		byte[] key = LegacyCrypto.licenseKeyBytes(tier, serial);

		// Client details and the issue time are written on free reissues too.
		applyClientDetails(machine, request);
		machine.setLastLicenseIssuedAt(now);
		repository.saveMachine(machine);

		log.info("Provisioned {} license for customer [{}] serial [{}] (paidForThisPeriod={})", tier.getDisplayName(),
				email, serial, paidForThisPeriod);
		return ProvisionOutcome.key(key);
	}

	/** Records a heartbeat and returns the encrypted subscription state of the serial. */
	@Override
	public synchronized String checkSubscription(LegacyClientRequest request) {
		// The heartbeat runs before the serial is checked. With a valid email and an unknown
		// serial it creates a machine with an empty quarter, so the lookup below finds it and
		// returns the encrypted serial with an empty quarter rather than ERROR.
		recordHeartbeat(request);
		String serial = trimToNull(request.serialNumber());
		if (serial == null) {
			return LegacyResponses.ERROR;
		}
		Optional<LicenseMachineEntity> machine = repository.findMachineBySerial(serial);
		if (machine.isEmpty()) {
			return LegacyResponses.ERROR;
		}
		if (isRevoked(machine.get())) {
			log.info("Subscription check for revoked serial [{}]", serial);
			return LegacyResponses.REVOKED;
		}
		// Encrypt "serial+paidQuarter".
		String plain = LegacyResponses.urlEncode(serial + machine.get().getLastPaidQuarter());
		return LegacyCrypto.encryptHexStrict(plain);
	}

	/** Records a heartbeat for a request with a valid customer email. */
	@Override
	public synchronized String heartbeat(LegacyClientRequest request) {
		// Requests without a valid email are rejected without touching the repository.
		if (!request.hasValidEmail()) {
			return LegacyResponses.INVALID_CUSTOMER_EMAIL;
		}
		recordHeartbeat(request);
		return LegacyResponses.OK;
	}

	/** Looks up the customer name for the request's customer email. */
	@Override
	public String getCustomerName(LegacyClientRequest request) {
		if (!request.hasValidEmail()) {
			return LegacyResponses.INVALID_CUSTOMER_EMAIL;
		}
		// Read-only and not synchronized; the email is looked up as given, not trimmed, and a
		// missing customer yields INVALID_CUSTOMER_NAME.
		return repository.findCustomerByEmail(request.customerEmail()).map(LicenseCustomerEntity::getCustomerName)
				.orElse(LegacyResponses.INVALID_CUSTOMER_NAME);
	}

	/**
	 * Records a heartbeat. With a valid email and a serial, missing customer and
	 * machine records are auto-created from the request; an auto-created customer
	 * starts with zero available licenses and the SHA-1 of its email as passcode
	 * hash. Otherwise only an already known machine for the serial is updated.
	 */
	private void recordHeartbeat(LegacyClientRequest request) {
		String serial = trimToNull(request.serialNumber());

		// Auto-creation needs both a valid email and a non-blank serial; with a serial alone the
		// else branch only updates an existing machine.
		if (request.hasValidEmail() && serial != null) {
			String email = request.customerEmail().trim();
			LicenseCustomerEntity customer = repository.findCustomerByEmail(email).orElseGet(() -> {
				LicenseCustomerEntity c = new LicenseCustomerEntity();
				// Falls back to the email when the request carries no usable name.
				c.setCustomerName(firstNonBlank(request.customerName(), email));
				c.setEmail(email);
				c.setPasscodeSha1(LegacyCrypto.sha1Hex(email));
				// An unknown letter, or a tier without a letter, falls back to the letter of tier
				// L.
				c.setLicenseType(LicenseTier.fromLetter(request.licenseType()).filter(t -> t.getLetter() != null)
						.orElse(LicenseTier.L).getLetter());
				// With zero licenses, provision refuses this customer until an admin adds
				// licenses.
				c.setAvailableLicenses(0);
				c.setAutoCreated(true);
				log.info("Auto-created customer [{}] from heartbeat (legacy behavior)", email);
				// The customer is saved at once so the machine below can take its persistent id.
				return repository.saveCustomer(c);
			});

			LicenseMachineEntity machine = repository.findMachineBySerial(serial).orElseGet(() -> {
				LicenseMachineEntity m = new LicenseMachineEntity();
				m.setCustomerId(customer.getPersistentIdentity());
				m.setSerialNumber(serial);
				// Empty quarter means nothing has been paid; it never equals provision's target
				// quarter, so the first provision for this serial is charged.
				m.setLastPaidQuarter("");
				m.setFirstSeenAt(clock.instant());
				return m;
			});
			applyClientDetails(machine, request);
			touch(machine);
			repository.saveMachine(machine);
		} else if (serial != null) {
			// An unattributed serial is still recorded (but never auto-created).
			repository.findMachineBySerial(serial).ifPresent(m -> {
				// Same update as the attributed branch, but the machine keeps its current
				// customer.
				applyClientDetails(m, request);
				touch(m);
				repository.saveMachine(m);
			});
		}
	}

	/**
	 * Bumps the heartbeat count and time; firstSeenAt is filled only when still null, so an
	 * earlier value is kept.
	 */
	private void touch(LicenseMachineEntity machine) {
		machine.setLastHeartbeatAt(clock.instant());
		machine.setHeartbeatCount(machine.getHeartbeatCount() + 1);
		if (machine.getFirstSeenAt() == null) {
			machine.setFirstSeenAt(clock.instant());
		}
	}

	/**
	 * Blank location or build date leaves the stored value untouched. Engine clients overwrite
	 * version and mode on every call, with a blank mode stored as null; legacy clients only change
	 * the client kind.
	 */
	private static void applyClientDetails(LicenseMachineEntity machine, LegacyClientRequest request) {
		String location = trimToNull(request.locationName());
		if (location != null) {
			machine.setLocationName(location);
		}
		String build = trimToNull(request.buildDate());
		if (build != null) {
			machine.setBuildDate(build);
		}
		if (request.isEngineClient()) {
			machine.setClientKind(ClientKind.ENGINE);
			machine.setAppVersion(request.appVersion());
			machine.setAppMode(trimToNull(request.appMode()));
		} else {
			machine.setClientKind(ClientKind.LEGACY);
		}
	}

	/** Machine, serial list, its customer, or the email static list all count as revoked. */
	private boolean isRevoked(LicenseMachineEntity machine) {
		// The machine flag and serial list are checked first; a machine whose customer cannot be
		// found counts as not revoked.
		if (machine.isRevoked() || RevocationLists.isRevokedMachine(machine.getSerialNumber())) {
			return true;
		}
		return repository.findCustomerById(machine.getCustomerId())
				.map(c -> c.isRevoked() || RevocationLists.isRevokedEmail(c.getEmail())).orElse(false);
	}

	/**
	 * Logs the raw, untrimmed serial from the request.
	 */
	private static ProvisionOutcome refuse(LegacyClientRequest request, String message) {
		log.info("Provisioning refused for serial [{}]: {}", request.serialNumber(), message);
		return ProvisionOutcome.refused(message);
	}

	// =========================================================================
	// Admin (customer & license management)
	// =========================================================================

	@Override
	public List<LicenseAdminDtos.CustomerDto> searchCustomers(String q) {
		// At most SEARCH_LIMIT customers are returned, and toDto runs one machine query per
		// customer.
		return repository.searchCustomers(q, SEARCH_LIMIT).stream().map(this::toDto).toList();
	}

	@Override
	public LicenseAdminDtos.CustomerDto getCustomer(int customerId) {
		// An unknown id throws ResourceNotFoundException.
		return toDto(loadCustomer(customerId));
	}

	@Override
	public synchronized LicenseAdminDtos.CustomerDto createCustomer(LicenseAdminDtos.CustomerRequest request) {
		// The email is lowercased before the uniqueness check and before storage, so addresses
		// differing only in case collide.
		String email = requireText(request.email(), "email").toLowerCase(Locale.ROOT);
		if (repository.findCustomerByEmail(email).isPresent()) {
			throw new IllegalArgumentException("A customer with email " + email + " already exists");
		}
		LicenseCustomerEntity c = new LicenseCustomerEntity();
		c.setEmail(email);
		c.setCustomerName(requireText(request.customerName(), "customerName"));
		// Only the SHA-1 hex of the passcode is stored.
		c.setPasscodeSha1(LegacyCrypto.sha1Hex(requireText(request.passcode(), "passcode")));
		c.setLicenseType(requireLicenseLetter(request.licenseType()));
		// A missing count defaults to zero; a negative one throws.
		c.setAvailableLicenses(
				request.availableLicenses() == null ? 0 : requireNonNegative(request.availableLicenses(), "availableLicenses"));
		c.setPhoneNumber(trimToNull(request.phoneNumber()));
		c.setAddress(trimToNull(request.address()));
		c.setNotes(trimToNull(request.notes()));
		return toDto(repository.saveCustomer(c));
	}

	@Override
	public synchronized LicenseAdminDtos.CustomerDto updateCustomer(int customerId, LicenseAdminDtos.CustomerRequest request) {
		// A null field leaves its value unchanged. For the optional text fields, a blank value
		// clears the field to null.
		LicenseCustomerEntity c = loadCustomer(customerId);
		if (request.email() != null) {
			String email = requireText(request.email(), "email").toLowerCase(Locale.ROOT);
			// The customer being edited is excluded, so resubmitting its own email does not throw.
			repository.findCustomerByEmail(email)
					.filter(other -> !other.getPersistentIdentity().equals(c.getPersistentIdentity()))
					.ifPresent(other -> {
						throw new IllegalArgumentException("A customer with email " + email + " already exists");
					});
			c.setEmail(email);
		}
		if (request.customerName() != null) {
			c.setCustomerName(requireText(request.customerName(), "customerName"));
		}
		// A blank passcode is ignored rather than cleared.
		if (request.passcode() != null && !request.passcode().isBlank()) {
			c.setPasscodeSha1(LegacyCrypto.sha1Hex(request.passcode()));
			c.setAutoCreated(false); // a real passcode means they can authenticate
		}
		if (request.licenseType() != null) {
			c.setLicenseType(requireLicenseLetter(request.licenseType()));
		}
		if (request.availableLicenses() != null) {
			c.setAvailableLicenses(requireNonNegative(request.availableLicenses(), "availableLicenses"));
		}
		if (request.phoneNumber() != null) {
			c.setPhoneNumber(trimToNull(request.phoneNumber()));
		}
		if (request.address() != null) {
			c.setAddress(trimToNull(request.address()));
		}
		if (request.notes() != null) {
			c.setNotes(trimToNull(request.notes()));
		}
		return toDto(repository.saveCustomer(c));
	}

	@Override
	public synchronized LicenseAdminDtos.CustomerDto addLicenses(int customerId, LicenseAdminDtos.AddLicensesRequest request) {
		LicenseCustomerEntity c = loadCustomer(customerId);
		// A negative count removes licenses. For example, 3 available and a count of -5 gives -2,
		// which throws before anything is saved.
		int total = c.getAvailableLicenses() + request.count();
		c.setAvailableLicenses(requireNonNegative(total, "availableLicenses"));
		return toDto(repository.saveCustomer(c));
	}

	@Override
	public synchronized LicenseAdminDtos.CustomerDto setCustomerRevoked(int customerId, boolean revoked) {
		LicenseCustomerEntity c = loadCustomer(customerId);
		// Revoking does not touch machine flags; isRevoked and provision check the customer
		// separately.
		c.setRevoked(revoked);
		return toDto(repository.saveCustomer(c));
	}

	@Override
	public synchronized LicenseAdminDtos.MachineDto updateMachine(int machineId, LicenseAdminDtos.MachineRequest request) {
		LicenseMachineEntity m = loadMachine(machineId);
		if (request.lastPaidQuarter() != null) {
			String q = request.lastPaidQuarter().trim();
			if (!q.isEmpty()) {
				requireAcceptableQuarter(SubscriptionQuarter.parse(q));
			}
			m.setLastPaidQuarter(q); // blank allowed: clears the paid-through quarter
		}
		if (request.locationName() != null) {
			m.setLocationName(trimToNull(request.locationName()));
		}
		if (request.customerId() != null) {
			// Loading the target throws ResourceNotFoundException if it does not exist, before the
			// machine is changed.
			loadCustomer(request.customerId()); // validates the target exists
			m.setCustomerId(request.customerId());
		}
		if (request.revoked() != null) {
			m.setRevoked(request.revoked());
		}
		return toDto(repository.saveMachine(m));
	}

	@Override
	public synchronized LicenseAdminDtos.MachineDto extendMachine(int machineId, LicenseAdminDtos.ExtendRequest request) {
		// Zero or negative counts are refused before any lookup.
		if (request.quarters() <= 0) {
			throw new IllegalArgumentException("quarters must be positive");
		}
		LicenseMachineEntity m = loadMachine(machineId);
		SubscriptionQuarter current = currentQuarter();
		// Extend from whichever is later: the machine's paid-through quarter or
		// the current quarter.
		SubscriptionQuarter base = current;
		// Extension starts from the later of the current quarter and a valid paid-through quarter.
		// For example, a machine paid two quarters ahead extended by 3 lands five quarters ahead,
		// exceeds the limit of four and throws without saving.
		if (SubscriptionQuarter.isValid(m.getLastPaidQuarter())) {
			SubscriptionQuarter paid = SubscriptionQuarter.parse(m.getLastPaidQuarter());
			if (paid.compareTo(current) > 0) {
				base = paid;
			}
		}
		SubscriptionQuarter extended = base.plus(request.quarters());
		requireAcceptableQuarter(extended);
		m.setLastPaidQuarter(extended.toString());
		return toDto(repository.saveMachine(m));
	}

	private SubscriptionQuarter currentQuarter() {
		// The clock is viewed in the configured zone before taking the date, so the quarter
		// follows that zone's calendar.
		return SubscriptionQuarter.of(LocalDate.now(clock.withZone(zone)));
	}

	/**
	 * Refuses a paid-through quarter beyond the current quarter + 4, since
	 * clients reject quarters further ahead.
	 */
	private void requireAcceptableQuarter(SubscriptionQuarter q) {
		// The limit is measured from the current quarter at call time, the same target that
		// provision writes.
		SubscriptionQuarter max = currentQuarter().plus(4);
		if (q.compareTo(max) > 0) {
			throw new IllegalArgumentException("Paid-through quarter " + q + " is beyond " + max
					+ "; clients reject quarters more than four quarters ahead");
		}
	}

	private LicenseCustomerEntity loadCustomer(int id) {
		return repository.findCustomerById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Customer " + id + " not found"));
	}

	private LicenseMachineEntity loadMachine(int id) {
		return repository.findMachineById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Machine " + id + " not found"));
	}

	private LicenseAdminDtos.CustomerDto toDto(LicenseCustomerEntity c) {
		// An unsaved customer has no id and so no machines to query.
		List<LicenseAdminDtos.MachineDto> machines = c.getPersistentIdentity() == null ? List.of()
				: repository.findMachinesByCustomer(c.getPersistentIdentity()).stream().map(this::toDto).toList();
		return new LicenseAdminDtos.CustomerDto(c.getPersistentIdentity(), c.getCustomerName(), c.getEmail(),
				c.getPhoneNumber(), c.getAddress(), c.getNotes(), c.getLicenseType(), c.getAvailableLicenses(),
				c.isRevoked(), c.isAutoCreated(), c.getDateAdded(), machines);
	}

	private LicenseAdminDtos.MachineDto toDto(LicenseMachineEntity m) {
		return new LicenseAdminDtos.MachineDto(m.getPersistentIdentity(), m.getCustomerId(), m.getSerialNumber(),
				m.getLastPaidQuarter(), m.getLocationName(), m.getBuildDate(), m.isRevoked(),
				m.getClientKind().name(), m.getAppVersion(), m.getAppMode(), m.getFirstSeenAt(),
				m.getLastHeartbeatAt(), m.getHeartbeatCount(), m.getLastLicenseIssuedAt());
	}

	private static String requireLicenseLetter(String letter) {
		// Input is trimmed and uppercased before lookup, so a lowercase letter is accepted; null
		// reaches fromLetter unchanged and ends in the exception.
		return LicenseTier.fromLetter(letter == null ? null : letter.trim().toUpperCase(Locale.ROOT))
				.map(LicenseTier::getLetter)
				.orElseThrow(() -> new IllegalArgumentException("licenseType must be one of R, A, C, P, L"));
	}

	private static String requireText(String value, String field) {
		String v = trimToNull(value);
		if (v == null) {
			throw new IllegalArgumentException(field + " is required");
		}
		return v;
	}

	private static int requireNonNegative(int value, String field) {
		if (value < 0) {
			throw new IllegalArgumentException(field + " cannot be negative");
		}
		return value;
	}

	/**
	 * Only the first value is trimmed; the fallback is returned as given.
	 */
	private static String firstNonBlank(String a, String b) {
		String t = trimToNull(a);
		return t != null ? t : b;
	}

	/**
	 * Collapses null, empty and whitespace-only input to null; other input is returned trimmed.
	 */
	private static String trimToNull(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return t.isEmpty() ? null : t;
	}
}
