package com.talsarel.jukeanator_engine.domain.license.event;

/** Fired once per run when the license's per-run play limit is reached. */
public record PlayLimitReachedEvent(int plays, int max) {
}
