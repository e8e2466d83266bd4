package com.talsarel.jukeanator_engine.domain.user.service;

import java.time.Duration;
import java.util.Objects;

/**
 * Configuration for the email-verification feature on web/mobile
 * registration.
 *
 * @param required
 *        {@code true} to require a registering email to be verified;
 *        {@code false} to skip verification.
 * @param baseUrl
 *        the base URL of the Web/Mobile User Interface, used to build the
 *        verification link.
 * @param tokenTtl
 *        how long a verification token remains valid.
 */
public record EmailVerificationPolicy(boolean required, String baseUrl, Duration tokenTtl) {

    /**
     * The email-verification-disabled policy. The {@link #baseUrl} is
     * {@code null} while {@link #required} is {@code false}.
     */
    public static final EmailVerificationPolicy DISABLED =
        new EmailVerificationPolicy(false, null, Duration.ofHours(24));

    /**
     * Constructor.
     *
     * @param required {@link #required}.
     * @param baseUrl {@link #baseUrl}.
     * @param tokenTtl {@link #tokenTtl}, must not be null.
     */
    public EmailVerificationPolicy {
        // Only tokenTtl is checked; baseUrl may be null, as in DISABLED.
        Objects.requireNonNull(tokenTtl, "tokenTtl cannot be null");
    }
}
