/*
 * Runs once at startup as a Spring ApplicationRunner: it refreshes the local license under the
 * system authentication token, logs the resulting status and any license message, then starts the
 * license scheduler. The refresh runs on the calling thread and finishes before the scheduler
 * starts. A RuntimeException from the refresh is logged and not rethrown, so the scheduler starts
 * whether or not the check succeeded.
 */
package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * Performs the initial local license check at startup, as the system principal.
 * A failed check is logged and the engine keeps running non-commercial. The
 * {@link LicenseScheduler} is started afterwards.
 */
public class LicenseStartupCheck implements ApplicationRunner {
  private static final Logger log = LoggerFactory.getLogger(LicenseStartupCheck.class);

  private final LicenseService licenseService;
  private final LicenseScheduler scheduler;

  public LicenseStartupCheck(LicenseService licenseService,
      LicenseScheduler scheduler) {
    this.licenseService = licenseService;
    this.scheduler = scheduler;
  }

  @Override
  public void run(ApplicationArguments args) {
    // The wrapper is invoked with run() directly, so the refresh executes inline on the startup
    // thread, with the system token handed to the wrapper.
    new SecurityContextPropagatingRunnable(
        () -> {
          try {
            LicenseStatus status = licenseService.refreshLocal();
            log.info("License: {} (machine id {}, folder {}), "
                + "commercial operation {}",
                status.describe(), status.machineId(),
                status.licenseDirectory(),
                status.commercialEnabled() ? "enabled" : "disabled");
            
            // A null message means there is nothing to warn about, so only a non-null message adds
            // the extra warning line.
            if (status.message() != null) {
              log.warn("License message {}: {}", status.messageCode(),
                  status.message());
            }
          } catch (RuntimeException e) {
            // Passing e as the last argument also logs the stack trace. Only runtime exceptions
            // are caught, so an Error would skip the scheduler start below.
            log.error("License check failed; running non-commercial: {}",
                e.getMessage(), e);
          }
        },
        SystemPrincipal.SystemAuthenticationToken.INSTANCE)
        .run();
    
    // This is reached after the check whether it succeeded or was logged as failed.
    scheduler.start();
  }
}
