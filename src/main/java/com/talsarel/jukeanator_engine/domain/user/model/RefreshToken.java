/*
 * Embeddable value holding a refresh token's hash, client type and timestamps, mapped onto columns
 * of the entity that embeds it. The public constructor rejects null hash and timestamps and folds
 * the client type into APP or WEB through normalizeClientType. isExpired compares a
 * caller-supplied instant with expiresAt, and equality and hashing rest on tokenHash alone.
 */
package com.talsarel.jukeanator_engine.domain.user.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

@Embeddable
public class RefreshToken implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CLIENT_TYPE_APP = "APP";

    public static final String CLIENT_TYPE_WEB = "WEB";

    @Column(name = "token_hash", length = 64, nullable = false)
    String tokenHash;

    /**
     * The client type that requested this refresh token. Either {@code "WEB"} or {@code "APP"}.
     * The value is null-safe — if the caller did not indicate a client type we default to
     * {@code "WEB"}.
     */
    @Column(name = "client_type", length = 16, nullable = false)
    String clientType;

    @Column(name = "created_at", nullable = false)
    Instant createdAt;

    @Column(name = "last_used_at", nullable = false)
    Instant lastUsedAt;

    @Column(name = "expires_at", nullable = false)
    Instant expiresAt;

    /**
     * No-argument constructor for JPA to instantiate the embeddable; application code uses the
     * full constructor, which enforces the non-null rules.
     */
    protected RefreshToken() {
    }

    public RefreshToken(final String tokenHash, final String clientType, final Instant createdAt,
            final Instant lastUsedAt, final Instant expiresAt) {
        this.tokenHash = Objects.requireNonNull(tokenHash, "tokenHash cannot be null");
        // Unlike the other fields, client type never fails: "app" is stored as APP, while null or
        // "mobile" are stored as WEB.
        this.clientType = normalizeClientType(clientType);
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt cannot be null");
        this.lastUsedAt = Objects.requireNonNull(lastUsedAt, "lastUsedAt cannot be null");
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt cannot be null");
    }

    /**
     * Normalizes an arbitrary client-type string to one of the supported values. Anything that
     * is not explicitly {@code APP} (case-insensitive) is treated as {@code WEB}.
     */
    public static String normalizeClientType(final String clientType) {
        // Calling equalsIgnoreCase on the constant means a null argument just returns false,
        // giving WEB without a NullPointerException.
        return CLIENT_TYPE_APP.equalsIgnoreCase(clientType) ? CLIENT_TYPE_APP : CLIENT_TYPE_WEB;
    }

    public String getTokenHash() {
        return this.tokenHash;
    }

    public String getClientType() {
        return this.clientType;
    }

    public Instant getCreatedAt() {
        return this.createdAt;
    }

    public Instant getLastUsedAt() {
        return this.lastUsedAt;
    }

    public Instant getExpiresAt() {
        return this.expiresAt;
    }

    public boolean isExpired(final Instant now) {
        // Expiry is inclusive: when now equals expiresAt, isBefore is false, so the token already
        // counts as expired. The now argument must not be null.
        return !now.isBefore(this.expiresAt);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RefreshToken other) {
            // Only tokenHash counts, so two tokens with the same hash but different timestamps or
            // client types are equal.
            return Objects.equals(this.tokenHash, other.tokenHash);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.tokenHash);
    }

    @Override
    public String toString() {
        // The output lists client type and timestamps but leaves out tokenHash.
        return "RefreshToken [clientType=" + this.clientType + ", createdAt=" + this.createdAt + ", lastUsedAt="
                + this.lastUsedAt + ", expiresAt=" + this.expiresAt + "]";
    }
}
