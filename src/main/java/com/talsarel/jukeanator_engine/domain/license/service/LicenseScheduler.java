/*
 * Runs license work on one daemon thread. start queues four startup tasks in order, then schedules
 * an hourly tick, two daily checks anchored to the revalidation hour, and a recurring heartbeat.
 * task wraps every job so runtime failures are logged and the work runs under the system token.
 * Each server-facing job tests serverEnabled when it runs. start must be called once for anything
 * to happen, and stop ends the executor for good.
 */
package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.license.config.LicenseProperties;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The background driver for the subscription engine, calling into {@link LicenseService}.
 *
 * <ul>
 *   <li><strong>Startup:</strong> automatic provisioning first, then subscription validation,
 *       the first heartbeat and the engine version check.</li>
 *   <li><strong>Every hour:</strong> {@link LicenseService#hourlyTick()}.</li>
 *   <li><strong>Daily at the configured revalidation hour:</strong> the subscription re-check and
 *       version check, in the configured time zone (or the JVM default).</li>
 *   <li><strong>Every heartbeat interval</strong> (at least five minutes): the heartbeat.</li>
 * </ul>
 *
 * The server-facing tasks are skipped when no server URL is configured. All tasks run on one
 * single-threaded daemon scheduled executor.
 */
public class LicenseScheduler {

  private static final Logger log = LoggerFactory.getLogger(LicenseScheduler.class);

  private final LicenseService licenseService;
  private final LicenseProperties properties;
  private final String serverUrl;
  private final ScheduledExecutorService executor;

  /**
   * @param licenseService the subscription service the tasks call into
   * @param properties     the externalized timings (revalidation hour, time zone and heartbeat
   *                       interval)
   * @param serverUrl      the server URL; blank/{@code null} disables all server-facing tasks
   */
  public LicenseScheduler(final LicenseService licenseService,
                          final LicenseProperties properties,
                          final String serverUrl) {

    this.licenseService = licenseService;
    this.properties = properties;
    this.serverUrl = serverUrl;
    // One thread means tasks never overlap and run in submission order when due, so a slow task
    // delays everything queued behind it. The daemon flag stops the thread from keeping the JVM
    // alive.
    this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      final Thread thread = new Thread(runnable, "license-scheduler");
      thread.setDaemon(true);
      return thread;
    });
  }

  /** Starts the background tasks. */
  public void start() {

    // Immediate tasks, in order: provision first, then validate, heartbeat and version check.
    this.executor.execute(task("automatic provisioning", () -> {
      // The four startup tasks are queued back to back on the single thread, so validation,
      // heartbeat and version check each run only after the task before it has returned.
      if (serverEnabled()) {
        this.licenseService.autoProvisionIfConfigured();
      }
    }));
    this.executor.execute(task("startup subscription check", () -> {
      if (serverEnabled()) {
        this.licenseService.validateSubscription();
      }
    }));
    this.executor.execute(task("startup heartbeat", () -> {
      if (serverEnabled()) {
        this.licenseService.sendHeartbeat();
      }
    }));
    this.executor.execute(task("startup version check", () -> {
      if (serverEnabled()) {
        this.licenseService.checkEngineVersion();
      }
    }));

    // The hourly tick is not gated on a server URL, and its first run comes one hour after start.
    this.executor.scheduleAtFixedRate(task("hourly tick", this.licenseService::hourlyTick),
            1, 1, TimeUnit.HOURS);

    // Every 24 hours from the next occurrence of the revalidation hour.
    final long daily = Duration.ofDays(1).toMinutes();
    // Computed once at start; later runs are spaced 1440 minutes apart, so they follow elapsed
    // time rather than re-reading the wall clock.
    final long firstDaily = minutesUntilRevalidation();
    this.executor.scheduleAtFixedRate(task("daily subscription check", () -> {
              if (serverEnabled()) {
                this.licenseService.validateSubscription();
              }
            }),
            firstDaily, daily, TimeUnit.MINUTES);
    // Scheduled with the same first delay, so on the single thread it runs right after the daily
    // subscription check.
    this.executor.scheduleAtFixedRate(task("daily version check", () -> {
              if (serverEnabled()) {
                this.licenseService.checkEngineVersion();
              }
            }),
            firstDaily, daily, TimeUnit.MINUTES);

    // Clamped to at least five minutes: a configured 2 minutes becomes 5, and 30 seconds truncates
    // to 0 minutes and also becomes 5. Fixed delay counts from the end of the previous heartbeat.
    final long heartbeatMinutes = Math.max(5, this.properties.getHeartbeatInterval().toMinutes());
    this.executor.scheduleWithFixedDelay(task("heartbeat", () -> {
      if (serverEnabled()) {
        this.licenseService.sendHeartbeat();
      }
    }), heartbeatMinutes, heartbeatMinutes, TimeUnit.MINUTES);

  }

  /** Stops the background tasks. */
  @PreDestroy
  public void stop() {

    // Interrupts a running task and drops queued ones; the executor cannot be restarted, so a
    // later start would be rejected.
    this.executor.shutdownNow();
  }

  private boolean serverEnabled() {

    // serverUrl is final, so this gives the same answer on every run.
    return this.serverUrl != null && !this.serverUrl.isBlank();
  }

  /**
   * Minutes until the next occurrence of the configured revalidation hour, evaluated in the
   * configured time zone (or the JVM default). At least one minute.
   */
  private long minutesUntilRevalidation() {

    final String z = this.properties.getTimeZone();
    // ZoneId.of throws for an unknown id; this runs on the thread calling start, after the startup
    // tasks and hourly tick are already queued.
    final ZoneId zone = (z != null && !z.isBlank()) ? ZoneId.of(z) : ZoneId.systemDefault();
    final LocalDateTime now = LocalDateTime.now(zone);
    // floorMod wraps out-of-range hours into 0-23: 25 becomes 1 and -1 becomes 23.
    final int hour = Math.floorMod(this.properties.getRevalidationHour(), 24);
    LocalDateTime next = now.toLocalDate().atTime(hour, 0);
    // A target equal to or before now moves to tomorrow: at 03:20 with hour 3, the next run is
    // tomorrow at 03:00, 1420 minutes away.
    if (!next.isAfter(now)) {
      next = next.plusDays(1);
    }
    // toMinutes truncates, so a target 30 seconds away would give 0; the floor of 1 prevents that.
    return Math.max(1, Duration.between(now, next).toMinutes());
  }

  /**
   * Wraps a task so a failure is logged instead of cancelling the schedule, and so it runs under
   * the system authentication token.
   *
   * @param name the task name for log messages
   * @param work the work to run
   */
  private static Runnable task(final String name, final Runnable work) {

    return new SecurityContextPropagatingRunnable(() -> {
      try {
        work.run();
      } catch (final RuntimeException e) {
        // Catching RuntimeException keeps the executor from cancelling later runs of a periodic
        // task after a failure; Errors are not caught.
        log.warn("License {} failed: {}", name, e.getMessage(), e);
      }
    }, SystemPrincipal.SystemAuthenticationToken.INSTANCE);
  }
}
