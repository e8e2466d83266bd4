package com.talsarel.jukeanator_engine.domain.financialledger.event;

/** Fired once a jukebox split period is finalized; carries only the period's id. */
public record JukeboxSplitFinalizedEvent(Integer periodId) {
}
