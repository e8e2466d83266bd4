package com.talsarel.jukeanator_engine;

import com.talsarel.jukeanator_engine.config.LegacyInstallMigrator;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts JukeANator engine: the license server with {@code --app.mode=master}, a location kiosk
 * otherwise. Before Spring starts, a legacy install is migrated into the data dir and the external
 * application.yml, which Spring then reads on top of the packaged defaults. The {@code @Async} event
 * listeners (the mails) run on Spring Boot's task executor.
 */
@SpringBootApplication
@ConfigurationPropertiesScan
@EnableAsync
public class JukeanatorEngineApplication {

   /** The external application.yml, in the working directory unless {@code --app.config-file} names another. */
   static final String DEFAULT_CONFIG_FILE = "application.yml";

   public static void main(final String[] args) {
      start(args);
   }

   /**
    * The whole start: the legacy migration, then Spring in the mode the arguments name.
    *
    * @return the running program; closing it stops the program.
    */
   static ConfigurableApplicationContext start(final String... args) {
      final SimpleCommandLinePropertySource options = new SimpleCommandLinePropertySource(args);
      final Path configFile = Path.of(Optional.ofNullable(options.getProperty("app.config-file"))
            .orElse(DEFAULT_CONFIG_FILE)).toAbsolutePath();
      final Path dataDir = LegacyInstallMigrator.resolveDataDir(options.getProperty("app.data-dir"), configFile)
            .toAbsolutePath();

      LegacyInstallMigrator.migrateIfNeeded(
            LegacyInstallMigrator.resolveLegacyDir(Optional.ofNullable(options.getProperty("legacy-dir"))),
            dataDir, configFile);

      // The resolved folders replace the given ones, so Spring sees the same absolute paths.
      final String[] springArgs = Stream.concat(Arrays.stream(args)
            .filter(arg -> !arg.startsWith("--app.data-dir=") && !arg.startsWith("--app.config-file=")), Stream.of(
            "--app.data-dir=" + dataDir,
            "--app.config-file=" + configFile,
            "--spring.config.additional-location=optional:file:" + configFile)).toArray(String[]::new);

      // The kiosk shows Swing screens, so only the master runs headless.
      return new SpringApplicationBuilder(JukeanatorEngineApplication.class)
            .headless("master".equalsIgnoreCase(options.getProperty("app.mode")))
            .run(springArgs);
   }
}
