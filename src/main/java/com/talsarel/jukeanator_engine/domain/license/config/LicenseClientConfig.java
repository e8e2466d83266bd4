package com.talsarel.jukeanator_engine.domain.license.config;

import com.talsarel.jukeanator_engine.config.AppProperties;
import com.talsarel.jukeanator_engine.config.ExternalConfigUpdater;
import com.talsarel.jukeanator_engine.config.NotMasterModeCondition;
import com.talsarel.jukeanator_engine.domain.license.client.LicenseServerClient;
import com.talsarel.jukeanator_engine.domain.license.service.LegacyMachineIdentityProvider;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseScheduler;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseServiceImpl;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseStartupCheck;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Kiosk-side wiring for the license client: the license check at start and its scheduler, against
 * the master named by {@code app.master-instance-url}. Not active in master mode.
 */
@Configuration
@Conditional(NotMasterModeCondition.class)
public class LicenseClientConfig {

  private final LicenseProperties properties;
  private final AppProperties appProperties;

  public LicenseClientConfig(LicenseProperties properties, AppProperties appProperties) {
    this.properties = properties;
    this.appProperties = appProperties;
  }

  @Bean
  public LegacyMachineIdentityProvider legacyMachineIdentityProvider() {
    // diskid32.exe is looked for where the license files are: the data dir, the working directory
    // and C:\kiosk.
    return new LegacyMachineIdentityProvider(List.of(Path.of(appProperties.getDataDir()),
        Path.of("").toAbsolutePath(), Path.of("C:\\kiosk")));
  }

  @Bean
  public LicenseServerClient licenseServerClient(Environment environment) {
    return new LicenseServerClient(properties, appProperties.getMasterInstanceUrl(),
        environment.getProperty("app.version"), appProperties.getMode());
  }

  @Bean
  public LicenseService licenseService(LegacyMachineIdentityProvider identity,
      LicenseServerClient client, ApplicationEventPublisher eventPublisher,
      Environment environment) {
    // Setting changes go to the license section of the external application.yml, which is read
    // back into LicenseProperties at the next start.
    return new LicenseServiceImpl(properties, identity, client, eventPublisher,
        Path.of(appProperties.getDataDir()),
        ExternalConfigUpdater.resolveExternalConfigFile(environment),
        Clock.systemDefaultZone(),
        (file, updates) -> ExternalConfigUpdater.persistSectionValues(file, "license", updates));
  }

  @Bean
  public LicenseScheduler licenseScheduler(LicenseService licenseService) {
    // Started by the startup check once the first check has run.
    return new LicenseScheduler(licenseService, properties,
        appProperties.getMasterInstanceUrl());
  }

  @Bean
  public LicenseStartupCheck licenseStartupCheck(LicenseService licenseService,
      LicenseScheduler licenseScheduler) {
    return new LicenseStartupCheck(licenseService, licenseScheduler);
  }
}
