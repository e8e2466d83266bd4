package com.talsarel.jukeanator_engine.ui.model;

import javax.swing.Timer;

/**
 * Turns individual card pulses into a completed "burst" once the pulses go
 * quiet for the configured period.
 */
public class CardPulseBurstTracker {

    @FunctionalInterface
    public interface BurstListener {
        void onBurstComplete(int dollars, int creditsAdded);
    }

    private final BurstListener listener;
    private final Timer quietTimer;

    private int dollars;
    private int creditsAdded;

    public CardPulseBurstTracker(int quietPeriodMs, BurstListener listener) {
        this.listener = listener;
        // The quiet-period timer fires once on the Swing event thread, so it is not repeating and
        // each pulse restarts it.
        this.quietTimer = new Timer(quietPeriodMs, e -> completeBurst());
        this.quietTimer.setRepeats(false);
    }

    /**
     * Accumulate one card pulse and restart the quiet-period timer.
     */
    public void recordPulse(int credits) {
        // Each pulse counts as one dollar, whatever the number of credits it adds.
        dollars++;
        creditsAdded += credits;
        quietTimer.restart();
    }

    /**
     * Finalize the current burst immediately. Also called when the quiet
     * period times out.
     */
    public void completeBurst() {
        quietTimer.stop();
        // With no pulses pending this does nothing, so a second call or a timer firing after a
        // manual completion never reports an empty burst.
        if (dollars == 0) {
            return;
        }

        // Copy and zero the counters before notifying, so a pulse recorded from inside the
        // listener starts a new burst instead of being wiped out or reported twice.
        final int burstDollars = dollars;
        final int burstCredits = creditsAdded;
        dollars = 0;
        creditsAdded = 0;
        listener.onBurstComplete(burstDollars, burstCredits);
    }

    /**
     * Card dollars recorded in the current, not yet completed burst.
     */
    public int getPendingDollars() {
        return dollars;
    }
}
