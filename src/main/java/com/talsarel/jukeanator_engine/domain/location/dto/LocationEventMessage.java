/*
 * Pairs an event type string with an untyped payload object.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record LocationEventMessage(String eventType, Object payload) {}
