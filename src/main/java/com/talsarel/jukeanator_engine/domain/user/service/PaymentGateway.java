package com.talsarel.jukeanator_engine.domain.user.service;

import java.math.BigDecimal;

/**
 * SPI for the payment-processor calls.
 */
public interface PaymentGateway {

    /**
     * Generate a client token for the payment processor's client SDK.
     *
     * @return the opaque token.
     */
    String generateClientToken();

    /**
     * Customer-aware overload of {@link #generateClientToken()}.
     *
     * <p>Default implementation ignores {@code customerKey} and delegates to
     * {@link #generateClientToken()}.
     *
     * @param customerKey the customer identifier, may be null.
     *
     * @return the opaque token.
     */
    default String generateClientToken(String customerKey) {
        // Implementations that do not track customers may rely on this default.
        return generateClientToken();
    }

    /**
     * Charge the card represented by the supplied nonce.
     *
     * @param amount the charge amount in USD.
     * @param paymentMethodNonce the single-use payment method nonce.
     *
     * @return the charge result.
     */
    PaymentChargeResult charge(BigDecimal amount, String paymentMethodNonce);

    /**
     * Save-card-aware overload of {@link #charge(BigDecimal, String)}.
     *
     * <p>Default impl: delegates to the 2-arg {@code charge} and ignores
     * both {@code customerKey} and {@code storeCard}.
     *
     * @param amount the charge amount in USD.
     * @param paymentMethodNonce the single-use payment method nonce.
     * @param customerKey the customer identifier.
     * @param storeCard whether the card should be stored for the customer.
     *
     * @return the charge result.
     */
    default PaymentChargeResult charge(BigDecimal amount,
                                       String paymentMethodNonce,
                                       String customerKey,
                                       boolean storeCard) {
        // Implementations that ignore card storage can implement only the two-argument charge.
        return charge(amount, paymentMethodNonce);
    }

    /**
     * Void / refund a previously captured charge by its charge id.
     *
     * @param chargeId the processor charge id.
     *
     * @return true if the void / refund was accepted by the processor.
     */
    boolean voidCharge(String chargeId);

    /**
     * Delete the processor-side customer record for the given
     * {@code customerKey}.
     *
     * <p>Default impl: no-op.
     *
     * @param customerKey the customer identifier.
     */
    default void deleteCustomer(String customerKey) {
        // default: no-op
    }
}
