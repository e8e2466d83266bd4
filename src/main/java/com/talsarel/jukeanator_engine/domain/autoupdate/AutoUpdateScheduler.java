/*
 * Runs the updater's check once a day on one dedicated daemon thread. start computes the delay to
 * the next occurrence of the configured hour and schedules a fixed 24-hour rate from that point;
 * stop shuts the executor down. With a null updater, start returns at once and no thread is
 * created, so stop has nothing to shut down.
 */
package com.talsarel.jukeanator_engine.domain.autoupdate;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives {@link AutoUpdater#checkAndDownload()} once a day at the configured local hour
 * (see {@link AutoUpdateProperties#getCheckHour()}, {@code auto-update.check-hour}), in the
 * configured ({@code auto-update.time-zone}, else system) zone. A null {@link AutoUpdater} turns
 * this into a no-op.
 */
public class AutoUpdateScheduler {

    private static final Logger log = LoggerFactory.getLogger(AutoUpdateScheduler.class);

    private final AutoUpdater updater;
    private final AutoUpdateProperties properties;

    /**
     * Created only by start when an updater exists, and null otherwise, which stop checks for.
     */
    private ScheduledExecutorService executor;

    public AutoUpdateScheduler(AutoUpdater updater, AutoUpdateProperties properties) {
        this.updater = updater;
        this.properties = properties;
    }

    public void start() {
        if (updater == null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "auto-update");
            // A daemon thread, so a pending or running check never keeps the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });
        // Anchor the daily check to the configured LOCAL hour: the first run lands at the next
        // occurrence of that hour, then it repeats every 24 hours.
        long first = minutesUntilCheck();
        // The period is 1440 minutes of elapsed time. Only the first delay is computed against the
        // local clock.
        executor.scheduleAtFixedRate(this::check, first, Duration.ofDays(1).toMinutes(), TimeUnit.MINUTES);
        log.info("Automatic updates: checking daily at {}:00; downloads go to {}",
                Math.floorMod(properties.getCheckHour(), 24), updater.getUpdatesDir());
    }

    public void stop() {
        if (executor != null) {
            // shutdownNow also interrupts a check that is in progress instead of waiting for it to
            // finish.
            executor.shutdownNow();
        }
    }

    /** Runs one check and catches everything, so a failed check never kills the schedule. */
    private void check() {
        try {
            updater.checkAndDownload();
        } catch (Exception e) {
            log.warn("Update check failed: {}", e.getMessage(), e);
        }
    }

    /** Minutes from now to the next occurrence of {@link AutoUpdateProperties#getCheckHour()}, in the scheduling zone. */
    private long minutesUntilCheck() {
        String z = properties.getTimeZone();
        ZoneId zone = (z != null && !z.isBlank()) ? ZoneId.of(z) : ZoneId.systemDefault();
        LocalDateTime now = LocalDateTime.now(zone);
        int hour = Math.floorMod(properties.getCheckHour(), 24);
        LocalDateTime next = now.toLocalDate().atTime(hour, 0);
        // With hour 3: at 01:30, next is today at 03:00, which is 90 minutes away. At exactly
        // 03:00 or at 14:00, next is not after now, so it moves to tomorrow at 03:00.
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        // Floor at 1 minute so a check less than a minute away is not scheduled with a zero delay.
        return Math.max(1, Duration.between(now, next).toMinutes());
    }
}
