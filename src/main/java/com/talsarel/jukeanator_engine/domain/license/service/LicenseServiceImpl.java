package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.license.client.LicenseServerClient;
import com.talsarel.jukeanator_engine.domain.license.config.LicenseProperties;
import com.talsarel.jukeanator_engine.domain.license.event.LicenseStatusChangedEvent;
import com.talsarel.jukeanator_engine.domain.license.legacy.ExtendCode;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCrypto;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCtlFiles;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyResponses;
import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;
import com.talsarel.jukeanator_engine.domain.license.legacy.RevocationLists;
import com.talsarel.jukeanator_engine.domain.license.legacy.SubscriptionQuarter;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseFeatures;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.client.RestClientException;

/**
 * Default {@link LicenseService}: reads/writes the legacy {@code .CTL} files, talks to the
 * legacy license server through {@link LicenseServerClient}, and keeps the in-memory
 * {@link LicenseStatus} current. Time is injected (a {@link Clock}), and the
 * {@link LicenseProperties} instance it is constructed with must be mutable because the
 * service updates it and persists the change to the external application.yml.
 */
public class LicenseServiceImpl implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);

    /** The per-location <em>runtime stamp</em> file (lives in the license folder). */
    static final String RUNTIME_STAMP_FILENAME = "License.STAMP";

    /** The support escalation point appended to every operator-facing message. */
    private static final String SUPPORT = "Please contact JukeANator support (help@jukebox-support.example).";

    /** Remaining subscription hours at or below which the operator is warned of the expiry. */
    private static final int WARNING_HOURS = 14 * 24;

    /**
     * Defensive shape of the version-reply payload: {@code {version}|{url}}. Anything
     * else from the endpoint is ignored so a mangled reply can never surface bad data.
     */
    private static final Pattern ENGINE_VERSION_REPLY = Pattern.compile(
            "^([0-9A-Za-z][0-9A-Za-z._+-]{0,63})\\|(\\S{0,2048})$");

    /** Expiry date format spoken to operators ("August 1, 2026"). */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);

    private final LicenseProperties properties;
    private final MachineIdentityProvider identity;
    private final LicenseServerClient client;
    private final ApplicationEventPublisher events;
    private final Path dataDir;
    private final java.nio.file.Path configFile;
    private final Clock clock;
    private final ConfigPersister configPersister;

    private volatile LicenseStatus status = LicenseStatus.initial();

    /** Raw material of the current status, kept so it can be re-derived (runtime tick). */
    private LicenseTier licensedTier = LicenseTier.D;
    private String machineId;
    private java.nio.file.Path licenseDir;
    private ExtendCode extendCode;
    private boolean subscriptionExpired;
    private String messageCode;
    private String message;
    private boolean warning;
    private boolean revoked;
    private Instant lastServerCheckAt;
    private String latestEngineVersion;
    private String engineDownloadUrl;

    /**
     * @param properties        the mutable license configuration bound from
     *                          the external application.yml
     * @param identity          source of this computer's machine id
     * @param client            the legacy license-server client
     * @param events            publisher for {@link LicenseStatusChangedEvent}s
     * @param dataDir           fallback folder for the license files (the configured data directory)
     * @param configFile        the external application.yml location for persisting setting changes
     * @param clock             time source
     * @param configPersister   persists setting changes to the external application.yml
     */
    public LicenseServiceImpl(LicenseProperties properties,
                              MachineIdentityProvider identity,
                              LicenseServerClient client,
                              ApplicationEventPublisher events,
                              java.nio.file.Path dataDir,
                              java.nio.file.Path configFile,
                              Clock clock,
                              ConfigPersister configPersister) {
        this.properties = Objects.requireNonNull(properties, "properties cannot be null");
        this.identity = Objects.requireNonNull(identity, "identity cannot be null");
        this.client = Objects.requireNonNull(client, "client cannot be null");
        this.events = Objects.requireNonNull(events, "events cannot be null");
        this.dataDir = Objects.requireNonNull(dataDir, "dataDir cannot be null");
        this.configFile = configFile;
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.configPersister = Objects.requireNonNull(configPersister, "configPersister cannot be null");
    }

    // --- read model -----------------------------------------------------

    @Override
    public LicenseStatus getStatus() {
        return status;
    }

    @Override
    public boolean isCommercialEnabled() {
        return status.commercialEnabled();
    }

    @Override
    public LicenseFeatures getFeatures() {
        return LicenseFeatures.forTier(status.effectiveTier());
    }

    @Override
    public boolean isCommercialModeEnabled() {
        // Entitled by tier AND opted into commercial operation by the operator
        // (accepting the commercial section of the agreement).
        return status.commercialEnabled()
                && getFeatures().billAcceptor()
                && isCommercialAgreementAccepted();
    }

    @Override
    public String getCustomerEmail() {
        return trimToNull(properties.getCustomerEmail());
    }

    @Override
    public String getCustomerName() {
        return trimToNull(properties.getCustomerName());
    }

    @Override
    public String getLocationName() {
        return trimToNull(properties.getLocationName());
    }

    // --- the boot check -------------------------------------------------

    @Override
    public synchronized LicenseStatus refreshLocal() {
        checkRuntime();
        if (licensedTier.isSubscription()) {
            applyRuntimeDelta();
            evaluateExtendCode(false);
        } else {
            clearSubscriptionState();
        }
        return publish();
    }

    /**
     * The computer-specific check at the heart of {@link #refreshLocal}: find the
     * license-key file in the license folder and try every known id form against its
     * ciphertext. No network.
     */
    private void checkRuntime() {
        licenseDir = resolveLicenseDir();
        // Every candidate id form is tried against every key file, because a key may have been
        // issued for any of the forms this computer can report.
        java.util.List<String> candidates = identity.candidateIds();
        // Reset before the search so a key file removed since the last check drops back to trial.
        licensedTier = LicenseTier.D;
        machineId = null;

        List<java.nio.file.Path> keyFiles = new ArrayList<>();
        keyFiles.add(licenseDir.resolve("JukeANator.CTL"));
        // Also checks JukeANator1.CTL through JukeANator10.CTL; the first file matching any
        // candidate wins.
        for (int i = 1; i <= 10; i++) {
            keyFiles.add(licenseDir.resolve("JukeANator" + i + ".CTL"));
        }
        for (java.nio.file.Path keyFile : keyFiles) {
            Optional<byte[]> key = LegacyCtlFiles.readLicenseKey(keyFile);
            if (key.isEmpty()) continue;
            for (String candidate : candidates) {
                Optional<LicenseTier> tier = matchTier(key.get(), candidate);
                if (tier.isPresent()) {
                    licensedTier = tier.get();
                    machineId = candidate;
                    log.info("License {} matched: {} for machine id {}",
                            keyFile.getFileName(), licensedTier.getDisplayName(), machineId);
                    break;
                }
            }
            if (machineId != null) break;
            log.warn("License file {} does not match this computer (machine ids {})",
                    keyFile, candidates);
        }
        if (machineId == null) {
            // No matching key: trial/demo. The id is still needed to talk to the license server.
            machineId = identity.provisioningId();
        }
        // Checked on every local refresh, so a revoked machine or email is demoted even without a
        // network connection.
        revoked = RevocationLists.isRevokedMachine(machineId)
                || RevocationLists.isRevokedEmail(properties.getCustomerEmail());
    }

    /** Which tier's ciphertext this key is, for the given machine-id form. */
    private static Optional<LicenseTier> matchTier(byte[] key, String machineId) {
        // The first tier in MATCH_ORDER whose ciphertext equals the key wins.
        for (LicenseTier tier : LicenseTier.MATCH_ORDER) {
            if (Arrays.equals(key, LegacyCrypto.licenseKeyBytes(tier, machineId))) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }

    // --- subscription logic --------------------------------------------

    @Override
    public synchronized LicenseStatus validateSubscription() {
        if (!licensedTier.isSubscription()) {
            // Not a subscription tier: nothing to check.
            return status;
        }

        String reply;
        try {
            reply = client.checkSubscription(clientIdentity());
        } catch (RuntimeException e) {
            // Server unreachable: fall back to the on-disk ExtendCode.CTL.
            log.info("License server unreachable for subscription check ({}); using {}",
                    e.getMessage(), "ExtendCode.CTL");
            evaluateExtendCode(true);
            return publish();
        }

        // Checked before decryption, since a revocation reply is plain text and not ciphertext.
        if (reply.startsWith("REVOKED")) {
            markServerExpired("010",
                    "This license has been revoked. " + SUPPORT);
            return publish();
        }

        // null → unexpected reply, empty → not paid for the current quarters, otherwise the paid quarter.
        Optional<SubscriptionQuarter> paid = decodePaidQuarter(reply);
        // A null here is deliberate: it separates a garbled reply from a well-formed "not paid"
        // (empty Optional), and both fall back to the local file differently from a real expiry.
        if (paid == null) {  // an unexpected reply — treat like unreachable
            log.warn("Unexpected subscription check reply [{}]; using {}", reply, "ExtendCode.CTL");
            evaluateExtendCode(true);
            return publish();
        }

        // Set only once a reply has decoded cleanly; unreachable or unexpected replies leave the
        // previous check time in place.
        lastServerCheckAt = clock.instant();
        if (paid.isEmpty()) {
            markServerExpired("003",
                    "Your license subscription has expired. Please renew it to restore "
                            + "commercial operation (bill acceptor and card reader). " + SUPPORT);
            return publish();
        }

        SubscriptionQuarter quarter = paid.get();
        // The new file's hours come from the paid quarter, so a successful check resets any
        // countdown from hourly ticks or downtime.
        int hours = quarter.hoursUntilExpiry(now());
        writeExtendCode(new ExtendCode(quarter.toString(), hours, machineId,
                nullToEmpty(properties.getCustomerEmail())));
        evaluateExtendCode(false);
        refreshCustomerName();
        return publish();
    }

    /**
     * Decrypt a check reply. Returns the paid quarter (searched across "current
     * quarter + next 4"), an empty Optional for a well-formed reply naming none of
     * those quarters, or {@code null} for an unexpected reply.
     */
    private Optional<SubscriptionQuarter> decodePaidQuarter(String reply) {
        String plain;
        try {
            plain = LegacyCrypto.decryptHex(reply.trim());
        } catch (IllegalStateException e) {
            return null;  // not valid hex ciphertext → unexpected reply
        }
        if (plain == null || plain.isEmpty()) {
            return null;
        }
        String prefix = LegacyResponses.urlEncode(machineId);
        LocalDate today = LocalDate.now(clock.withZone(zone()));
        SubscriptionQuarter current = SubscriptionQuarter.of(today);
        // Looks at the current quarter and the next four, k = 0..4; a paid quarter further out
        // than that reads as "not paid".
        for (int k = 0; k <= 4; k++) {
            SubscriptionQuarter q = current.plus(k);
            // The plaintext must be exactly the URL-encoded machine id followed directly by the
            // quarter text, with no separator.
            if (plain.equals(prefix + q)) {
                return Optional.of(q);
            }
        }
        // Well-formed but naming none of the quarters we asked about.
        log.info("Subscription check: server reply does not cover the current quarter ({})", plain);
        return Optional.empty();
    }

    /** Rewrite the ExtendCode.CTL to record a server-side expiry and enter simulated expiry. */
    private void markServerExpired(String code, String text) {
        // Reuses the quarter already on file when there is one; otherwise records the previous
        // quarter, so the file also reads as expired by date.
        ExtendCode existing = readExtendCodeQuietly();
        String quarter = existing != null ? existing.expirationQuarter()
                : SubscriptionQuarter.of(LocalDate.now(clock.withZone(zone()))).plus(-1).toString();
        // Zero hours remaining makes evaluateExtendCode treat the file as expired on any later
        // read.
        writeExtendCode(new ExtendCode(quarter, 0, machineId, nullToEmpty(properties.getCustomerEmail())));
        // Re-read the record we just wrote so extendCode matches the file, then expire.
        extendCode = readExtendCodeQuietly();
        subscriptionExpired = true;
        setMessage(code, text, false);
    }

    /**
     * Apply the local subscription rules to the on-disk ExtendCode.CTL (called on
     * refresh, after a check, and on each hourly tick). Sets {@link #subscriptionExpired}
     * and the operator-facing message.
     */
    private void evaluateExtendCode(boolean offline) {
        // Clears state first, so each early return below leaves only the message set on that path.
        clearSubscriptionState();

        ExtendCode code = readExtendCodeQuietly();
        if (code == null) {
            // No usable subscription file: treated as expired. Offline adds a
            // connectivity hint to the message.
            subscriptionExpired = true;
            setMessage("005",
                    "Subscription mode requires a valid " + "ExtendCode.CTL" + " file"
                            + (offline ? " and the license server could not be reached" : "") + ". "
                            + "Connect to the internet so the subscription can be checked. " + SUPPORT,
                    false);
            return;
        }
        extendCode = code;

        // Subscription belongs to this computer?
        if (!Objects.equals(code.machineId(), machineId)) {
            subscriptionExpired = true;
            setMessage("002",
                    "The subscription file does not belong to this computer. " + SUPPORT, false);
            return;
        }
        // Email must match the record in the file (case-insensitive).
        String configuredEmail = trimToNull(properties.getCustomerEmail());
        String storedEmail = trimToNull(code.customerEmail());
        // A blank configured email is filled in from the file instead of failing, after which the
        // two match.
        if (configuredEmail == null && storedEmail != null) {
            persist(Map.of("customer-email", storedEmail),
                    p -> p.setCustomerEmail(storedEmail));
        } else if (storedEmail != null && !storedEmail.equalsIgnoreCase(configuredEmail)) {
            subscriptionExpired = true;
            setMessage("002",
                    "The registered customer email (" + configuredEmail + ") does not match this "
                            + "computer's subscription. Please correct it. " + SUPPORT, false);
            return;
        }

        SubscriptionQuarter quarter;
        try {
            quarter = SubscriptionQuarter.parse(code.expirationQuarter());
        } catch (IllegalArgumentException e) {
            subscriptionExpired = true;
            setMessage("005",
                    "The subscription file is damaged. " + SUPPORT, false);
            return;
        }
        ZonedDateTime now = now();
        String expiry = DATE.format(quarter.lastDay());
        // Either running out of hours or the quarter's date having passed counts as expired.
        // Codes: 007 offline, 444 hours used up, 999 quarter over by date.
        if (code.hoursRemaining() <= 0 || quarter.isExpired(now)) {
            // Expired — simulated offline expiry. Different code for the offline case.
            subscriptionExpired = true;
            String c = offline ? "007" : (code.hoursRemaining() <= 0 ? "444" : "999");
            setMessage(c,
                    "Your license subscription expired on " + expiry + ". Please renew it to restore "
                            + "commercial operation (bill acceptor and card reader). " + SUPPORT, false);
            return;
        }
        // Warning when 14 days (336 hours) or fewer remain or the quarter is in its warning
        // window. Codes: 006 offline, 888 date window, 555 low hours.
        if (code.hoursRemaining() <= WARNING_HOURS || quarter.isInWarningWindow(now)) {
            String c = offline ? "006" : (quarter.isInWarningWindow(now) ? "888" : "555");
            setMessage(c,
                    "Your license subscription expires on " + expiry + ". Please renew it to keep "
                            + "commercial operation. " + SUPPORT, true);
        }
    }

    /**
     * Charge the time the application was down to the subscription. On each
     * launch the age of {@code License.STAMP} is the outage: subtract
     * {@code max(0, outage − 1h)}, never below zero, then update the stamp. A missing
     * stamp skips the adjustment; a new stamp begins counting from the next run.
     */
    private void applyRuntimeDelta() {
        java.nio.file.Path stamp = licenseDir.resolve(RUNTIME_STAMP_FILENAME);
        try {
            ExtendCode code = readExtendCodeQuietly();
            if (code != null && Files.exists(stamp)) {
                // The stamp's modification time marks the last run, since hourlyTick touches it
                // every hour, so its age is the downtime. Example: stamp 5 h old gives outageHours
                // 5, credited 4, so 100 hours remaining becomes 96; a stamp under 2 h old charges
                // nothing.
                long outageHours = Duration.between(
                        Files.getLastModifiedTime(stamp).toInstant(), clock.instant()).toHours();
                long credited = Math.max(0, outageHours - 1);
                if (credited > 0) {
                    // Clamped at zero so a long outage cannot leave a negative hour count; the
                    // cast is on the credited hours only.
                    int remaining = Math.max(0, code.hoursRemaining() - (int) credited);
                    log.info("Application was down ~{} hours; subscription hours {} -> {}",
                            outageHours, code.hoursRemaining(), remaining);
                    writeExtendCode(code.withHoursRemaining(remaining));
                }
            }
            // The stamp is touched even when no adjustment was made, so a missing stamp is created
            // here and counting begins from this run.
            touch(stamp);
        } catch (IOException e) {
            log.warn("Could not apply runtime delta using {}: {}", stamp, e.getMessage());
        }
    }

    @Override
    public synchronized void hourlyTick() {
        if (!licensedTier.isSubscription()) {
            return;
        }
        ExtendCode code = readExtendCodeQuietly();
        if (code != null && code.hoursRemaining() > 0) {
            // Counts down one hour per tick and stops at zero; the count never goes negative.
            writeExtendCode(code.withHoursRemaining(code.hoursRemaining() - 1));
        }
        // Keep the stamp fresh so the next launch measures only the downtime.
        try {
            touch(licenseDir.resolve(RUNTIME_STAMP_FILENAME));
        } catch (IOException e) {
            log.debug("Could not touch runtime stamp: {}", e.getMessage());
        }
        // A server-reported expiry (003, or revocation 010) is kept until the next server check;
        // re-evaluating the file here would clear it, because the rewritten file still holds a
        // quarter that may not be over yet.
        boolean serverSaidExpired = "003".equals(messageCode)
                || "010".equals(messageCode);
        if (!serverSaidExpired) {
            evaluateExtendCode(false);
        }
        publish();
    }

    // --- operator actions ----------------------------------------------

    @Override
    public synchronized LicenseStatus provision(String customerEmail, String passcode, String locationName) {
        String email = trimToNull(customerEmail);
        if (email == null || passcode == null || passcode.isBlank()) {
            throw new LicenseException("Please enter your registered email address and passcode.");
        }
        String machineId = identity.provisioningId();
        if (machineId == null) {
            throw new LicenseException(
                    "This computer's machine id could not be determined. " + SUPPORT);
        }
        String location = firstNonBlank(locationName, properties.getLocationName());

        LicenseServerClient.ProvisionReply reply;
        try {
            reply = client.provision(email, LegacyCrypto.sha1Hex(passcode), machineId, location);
        } catch (RestClientException e) {
            throw new LicenseException(
                    "The license server could not be reached. Please check the internet connection and try again.", e);
        }
        if (!reply.hasKey()) {
            throw new LicenseException(reply.message() != null && !reply.message().isBlank()
                    ? reply.message()
                    : "The license server refused the request. " + SUPPORT);
        }

        // The returned key is checked against this computer before anything is written, so a
        // mismatched key never replaces the existing file.
        LicenseTier tier = matchTier(reply.licenseKey(), machineId)
                .orElseThrow(() -> new LicenseException(
                        "The license server returned a key that does not match this computer. " + SUPPORT));

        this.licenseDir = resolveLicenseDir();
        try {
            LegacyCtlFiles.writeLicenseKey(licenseDir.resolve("JukeANator.CTL"), reply.licenseKey());
        } catch (IOException e) {
            throw new LicenseException("The license key could not be saved to " + licenseDir + ": "
                    + e.getMessage(), e);
        }
        log.info("Provisioned {} license for {} (machine id {})", tier.getDisplayName(), email, machineId);

        // Complete the operator's settings: email and an effective location name. The
        // setup is now done, so the auto-provisioning credentials are cleared.
        Map<String, String> updates = new LinkedHashMap<>();
        updates.put("customer-email", email);
        if (location != null) updates.put("location-name", location);
        // Auto-provisioning settings are cleared only when one was set, so application.yml is
        // not written with needless removals.
        if (trimToNull(properties.getAutoProvisionEmail()) != null
                || trimToNull(properties.getAutoProvisionPasscode()) != null) {
            updates.put("auto-provision-email", null);
            updates.put("auto-provision-passcode", null);
        }
        persist(updates, p -> {
            p.setCustomerEmail(email);
            if (location != null) p.setLocationName(location);
            p.setAutoProvisionEmail(null);
            p.setAutoProvisionPasscode(null);
        });

        // A freshly provisioned subscription runs until four quarters after the current one.
        if (tier.isSubscription()) {
            // Example: provisioned in Q1, this writes the quarter four ahead, Q1 of the next year.
            SubscriptionQuarter quarter = SubscriptionQuarter
                    .of(LocalDate.now(clock.withZone(zone()))).plus(4);
            writeExtendCode(new ExtendCode(quarter.toString(), quarter.hoursUntilExpiry(now()),
                    machineId, email));
        }
        // The local refresh runs first so licensedTier and machineId reflect the new key before
        // the server check uses them.
        refreshLocal();
        if (licensedTier.isSubscription()) {
            validateSubscription();
        } else {
            refreshCustomerName();
        }
        sendHeartbeatQuietly();
        return status;
    }

    @Override
    public synchronized LicenseStatus importLicenseFile(java.nio.file.Path file) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        // Case-insensitive name check: the name must end in .ctl and contain "jukeanator".
        if (!name.toLowerCase(Locale.ROOT).endsWith(".ctl")
                || !name.toLowerCase(Locale.ROOT).contains("jukeanator")) {
            throw new LicenseException("Please choose your JukeANator.CTL license file.");
        }
        byte[] key = LegacyCtlFiles.readLicenseKey(file)
                .orElseThrow(() -> new LicenseException(name + " is not a valid license file."));
        boolean matches = identity.candidateIds().stream().anyMatch(id -> matchTier(key, id).isPresent());
        if (!matches) {
            throw new LicenseException(name + " was issued for a different computer. " + SUPPORT);
        }
        this.licenseDir = resolveLicenseDir();
        try {
            LegacyCtlFiles.writeLicenseKey(licenseDir.resolve("JukeANator.CTL"), key);
            // Removed so an expiry record tied to an older key cannot carry over; the next
            // subscription check writes a new one.
            Files.deleteIfExists(licenseDir.resolve("ExtendCode.CTL")); // rebuilt on next check
        } catch (IOException e) {
            throw new LicenseException("The license key could not be saved to " + licenseDir + ": "
                    + e.getMessage(), e);
        }
        refreshLocal();
        if (licensedTier.isSubscription()) {
            validateSubscription();
        } else {
            refreshCustomerName();
        }
        return status;
    }

    @Override
    public synchronized LicenseStatus updateRegistrationDetails(String customerEmail, String customerName,
                                                                String locationName) {
        Map<String, String> updates = new LinkedHashMap<>();
        String email = trimToNull(customerEmail);
        String name = trimToNull(customerName);
        String location = trimToNull(locationName);
        if (email != null) updates.put("customer-email", email);
        if (name != null) updates.put("customer-name", name);
        if (location != null) updates.put("location-name", location);
        if (!updates.isEmpty()) {
            persist(updates, p -> {
                if (email != null) p.setCustomerEmail(email);
                if (name != null) p.setCustomerName(name);
                if (location != null) p.setLocationName(location);
            });
        }
        refreshLocal();
        if (licensedTier.isSubscription()) {
            validateSubscription();
        } else if (email != null) {
            // Non-subscription tiers never run the subscription check, so re-sync the name here.
            refreshCustomerName();
        }
        return status;
    }

    // --- agreement acceptance ------------------------------------------

    @Override
    public boolean isAgreementAccepted() {
        // Only acceptance of version "1.0" counts, so a stored different version reads as not
        // accepted.
        return "1.0".equals(trimToNull(properties.getAgreementAcceptedVersion()));
    }

    @Override
    public boolean isCommercialAgreementAccepted() {
        return "1.0".equals(trimToNull(properties.getCommercialAgreementAcceptedVersion()));
    }

    @Override
    public synchronized void acceptAgreement(boolean includingCommercialSection) {
        String version = "1.0";
        String at = Instant.now(clock).toString();
        Map<String, String> updates = new LinkedHashMap<>();
        updates.put("agreement-accepted-version", version);
        updates.put("agreement-accepted-at", at);
        if (includingCommercialSection) {
            updates.put("commercial-agreement-accepted-version", version);
            updates.put("commercial-agreement-accepted-at", at);
        }
        persist(updates, p -> {
            p.setAgreementAcceptedVersion(version);
            p.setAgreementAcceptedAt(at);
            if (includingCommercialSection) {
                p.setCommercialAgreementAcceptedVersion(version);
                p.setCommercialAgreementAcceptedAt(at);
            }
        });
        log.info("License agreement {} accepted{}", version,
                includingCommercialSection ? " (including the Commercial Use section)" : "");
    }

    @Override
    public void autoProvisionIfConfigured() {
        String email = trimToNull(properties.getAutoProvisionEmail());
        String passcode = trimToNull(properties.getAutoProvisionPasscode());
        // Runs only while in trial, so an existing license is never replaced by provisioning
        // again.
        if (email == null || passcode == null || !status.isTrial()) {
            return;  // nothing configured, or already licensed
        }
        try {
            // Called outside the lock because provision is synchronized itself; only the failure
            // message below takes the lock.
            provision(email, passcode, properties.getLocationName());
        } catch (LicenseException e) {
            log.warn("Automatic license provisioning failed: {}", e.getMessage());
            synchronized (this) {
                setMessage("004", "Automatic license provisioning failed: " + e.getMessage(), false);
                publish();
            }
        }
    }

    @Override
    public void sendHeartbeat() {
        sendHeartbeatQuietly();
    }

    /** Heartbeat; failures are logged and never propagate. */
    private void sendHeartbeatQuietly() {
        try {
            client.heartbeat(clientIdentity());
        } catch (RuntimeException e) {
            log.debug("Heartbeat failed: {}", e.getMessage());
        }
    }

    @Override
    public void checkEngineVersion() {
        try {
            String reply = client.getEngineVersion();
            // A null or trimmed reply that does not match the strict pattern is ignored and the
            // earlier version data is kept.
            Matcher m = reply == null ? null : ENGINE_VERSION_REPLY.matcher(reply.trim());
            if (m == null || !m.matches()) {
                // No engine record, or an unexpected payload: no recommendation, no guess.
                log.debug("No engine version available from the license server");
                return;
            }
            synchronized (this) {
                latestEngineVersion = m.group(1);
                engineDownloadUrl = trimToNull(m.group(2));
                publish();
            }
        } catch (RuntimeException e) {
            // Convenience check: a failure must never escape to the caller.
            log.debug("Engine version check failed: {}", e.getMessage());
        }
    }

    @Override
    public synchronized String refreshCustomerName() {
        // Needs the email to identify the licensee; failures keep the current name.
        String current = trimToNull(properties.getCustomerName());
        if (trimToNull(properties.getCustomerEmail()) == null) {
            return current;
        }
        try {
            String name = trimToNull(client.getCustomerName(clientIdentity()));
            // Names that look like an error reply, are over 256 characters, or contain '<' are
            // rejected and the stored name is kept.
            if (name == null || name.startsWith("invalidCustomer")
                    || name.length() > 256 || name.indexOf('<') >= 0) {
                return current;
            }
            // Nothing is persisted when the name is unchanged, which avoids needless writes to
            // the external application.yml.
            if (name.equals(current)) {
                return current;
            }
            log.info("Customer name from the license server: {}", name);
            persist(Map.of("customer-name", name),
                    p -> p.setCustomerName(name));
            return name;
        } catch (RuntimeException e) {
            log.debug("Customer name lookup failed: {}", e.getMessage());
            return current;
        }
    }

    // --- plumbing -------------------------------------------------------

    private LicenseServerClient.ClientIdentity clientIdentity() {
        return new LicenseServerClient.ClientIdentity(licensedTier.getWireCode(), machineId,
                properties.getCustomerEmail(), properties.getCustomerName(), properties.getLocationName());
    }

    /** Build and publish the current status, notifying listeners of any change. */
    private LicenseStatus publish() {
        // Revocation and expiry can lower the tier; the licensed tier itself is always reported
        // unchanged.
        LicenseTier effective = licensedTier;
        if (revoked) {
            // Revoked: drop to the trial tier.
            effective = LicenseTier.D;
            // Keeps a message already set, such as the server's 010.
            if (message == null) {
                setMessage("010", "This license has been revoked. " + SUPPORT, false);
            }
        }
        // An expired subscription drops to NC but never raises a tier that is already NC or lower.
        if (licensedTier.isSubscription() && subscriptionExpired && effective.isAbove(LicenseTier.NC)) {
            // Simulated offline expiry: deliver the Not Commercial configuration now.
            effective = LicenseTier.NC;
        }
        // Local testing and demos: a demote-to-* setting may lower the
        // effective tier but can never raise it.
        LicenseTier undemoted = effective;
        effective = applyDemotion(effective);

        // Trial always needs registration; a subscription also needs it when no customer email is
        // set.
        boolean registrationNeeded = licensedTier == LicenseTier.D
                || (licensedTier.isSubscription() && trimToNull(properties.getCustomerEmail()) == null);

        Instant expiresAt = null;
        // An unparseable quarter just leaves expiresAt null; it is not an error here.
        if (extendCode != null && SubscriptionQuarter.isValid(extendCode.expirationQuarter())) {
            expiresAt = SubscriptionQuarter.parse(extendCode.expirationQuarter()).expiry(zone()).toInstant();
        }
        LicenseStatus next = new LicenseStatus(
                licensedTier,
                effective,
                machineId,
                licenseDir == null ? null : licenseDir.toString(),
                effective.isCommercial(),
                extendCode == null ? null : extendCode.expirationQuarter(),
                extendCode == null ? null : extendCode.hoursRemaining(),
                expiresAt,
                messageCode,
                message,
                warning,
                registrationNeeded,
                lastServerCheckAt,
                latestEngineVersion,
                engineDownloadUrl);
        LicenseStatus previous = status;
        status = next;
        // Listeners and logs fire only on a real change, so repeated hourly ticks with no change
        // publish nothing.
        if (!next.equals(previous)) {
            // Logged only when the demotion newly changes the published tier, not on every
            // publish.
            if (effective != undemoted && previous.effectiveTier() != effective) {
                log.info("License demoted for testing (license.demote-to-*): {} -> {}",
                        undemoted.getDisplayName(), effective.getDisplayName());
            }
            if (previous.commercialEnabled() != next.commercialEnabled()) {
                log.info("License: {} -> commercial operation {}",
                        next.describe(), next.commercialEnabled() ? "ENABLED" : "DISABLED");
            }
            events.publishEvent(new LicenseStatusChangedEvent(previous, next));
        }
        return next;
    }

    /** Apply the testing demotion flags (most demoting flag wins). Never raises the tier. */
    private LicenseTier applyDemotion(LicenseTier effective) {
        LicenseTier target = null;
        // The strongest demotion wins: trial, then Lite, then NC.
        if (properties.isDemoteToTrial()) {
            target = LicenseTier.D;
        } else if (properties.isDemoteToLite()) {
            target = LicenseTier.L;
        } else if (properties.isDemoteToProfessional()) {
            target = LicenseTier.NC;
        }
        // Example: an L license with demote-to-professional stays L, since L is not above NC.
        return (target != null && effective.isAbove(target)) ? target : effective;
    }

    private void clearSubscriptionState() {
        extendCode = null;
        subscriptionExpired = false;
        messageCode = null;
        message = null;
        warning = false;
    }

    private void setMessage(String code, String text, boolean isWarning) {
        this.messageCode = code;
        this.message = text;
        this.warning = isWarning;
    }

    /**
     * The folder holding the license files: the explicit override if set, else the
     * first search-path entry that already has a {@code JukeANator.CTL}, else the first
     * search-path entry that exists, else the data directory.
     */
    private java.nio.file.Path resolveLicenseDir() {
        String configured = trimToNull(properties.getDirectory());
        if (configured != null) {
            return java.nio.file.Path.of(configured);
        }
        List<java.nio.file.Path> search = searchDirs();
        for (java.nio.file.Path dir : search) {
            // A folder that already holds a license key is preferred over one that only exists.
            if (Files.isRegularFile(dir.resolve("JukeANator.CTL"))) {
                return dir;
            }
        }
        // Falls back to dataDir even if it does not exist yet, so writes always have a target
        // folder.
        return search.stream().filter(Files::isDirectory).findFirst().orElse(dataDir);
    }

    /**
     * Where to look for the license files, in order: the data directory; the
     * working directory; {@code C:\kiosk} on Windows.
     */
    java.util.List<java.nio.file.Path> searchDirs() {
        java.util.List<java.nio.file.Path> dirs = new java.util.ArrayList<>();
        dirs.add(dataDir);
        dirs.add(java.nio.file.Path.of("").toAbsolutePath());
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            dirs.add(java.nio.file.Path.of("C:\\kiosk"));
        }
        return dirs;
    }

    private ExtendCode readExtendCodeQuietly() {
        // Search the resolved license folder first, then fall back to the remaining
        // search path (unless an explicit license folder is configured).
        List<java.nio.file.Path> dirs = new ArrayList<>();
        if (licenseDir != null) {
            dirs.add(licenseDir);
        }
        // An explicit license directory restricts the search to that folder alone.
        if (trimToNull(properties.getDirectory()) == null) {
            dirs.addAll(searchDirs());
        }
        // distinct() drops licenseDir when it is also on the search path, so no folder is read
        // twice.
        for (java.nio.file.Path dir : dirs.stream().distinct().toList()) {
            java.nio.file.Path file = dir.resolve("ExtendCode.CTL");
            if (Files.isRegularFile(file)) {
                try {
                    return LegacyCtlFiles.readExtendCode(file);
                } catch (IOException e) {
                    log.warn("Could not read {}: {}", file, e.getMessage());
                    // A file that exists but cannot be read returns null rather than trying later
                    // folders, and is treated as missing.
                    return null;
                }
            }
        }
        return null;
    }

    private void writeExtendCode(ExtendCode code) {
        // Falls back to resolving a folder when no check has run yet, so an early write still has
        // somewhere to go.
        java.nio.file.Path dir = licenseDir != null ? licenseDir : resolveLicenseDir();
        java.nio.file.Path file = dir.resolve("ExtendCode.CTL");
        try {
            LegacyCtlFiles.writeExtendCode(file, code);
        } catch (IOException e) {
            log.error("Could not write {}: {}", file, e.getMessage());
            // A failed write becomes an operator message and does not throw; callers go on with
            // whatever file was there before.
            setMessage("001",
                    "The subscription file could not be written to " + file + ". Please check the "
                            + "folder permissions. " + SUPPORT, false);
        }
    }

    private static void touch(java.nio.file.Path file) throws IOException {
        if (Files.exists(file)) {
            // Uses the system time, not the injected clock, although the age is measured with the
            // clock in applyRuntimeDelta.
            Files.setLastModifiedTime(file, FileTime.from(Instant.now()));
        } else {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.createFile(file);
        }
    }

    /** Apply values to the in-memory settings and persist them to the external application.yml. */
    private void persist(Map<String, String> values, Consumer<LicenseProperties> inMemory) {
        // Memory is updated before the file, so the new values apply even if persisting fails.
        inMemory.accept(properties);
        configPersister.persist(configFile, values);
    }

    private ZoneId zone() {
        String z = trimToNull(properties.getTimeZone());
        // An invalid time-zone setting makes ZoneId.of throw, which propagates from every date
        // calculation.
        return z == null ? ZoneId.systemDefault() : ZoneId.of(z);
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(clock.withZone(zone()));
    }

    private static String firstNonBlank(String a, String b) {
        String t = trimToNull(a);
        return t != null ? t : trimToNull(b);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /** Persists a set of {@code property=value} changes to the external application.yml. */
    @FunctionalInterface
    public interface ConfigPersister {
        void persist(java.nio.file.Path configFile, Map<String, String> updates);
    }
}
