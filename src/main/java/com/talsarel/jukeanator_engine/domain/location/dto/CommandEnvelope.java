/*
 * Immutable carrier pairing a command type and an untyped payload with a correlation id.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record CommandEnvelope(String correlationId, String commandType, Object payload) {}
