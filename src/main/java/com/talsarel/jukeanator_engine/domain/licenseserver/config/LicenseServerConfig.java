package com.talsarel.jukeanator_engine.domain.licenseserver.config;

import com.talsarel.jukeanator_engine.domain.licenseserver.repository.LicenseServerRepository;
import com.talsarel.jukeanator_engine.domain.licenseserver.repository.LicenseServerRepositoryJpaImpl;
import com.talsarel.jukeanator_engine.domain.licenseserver.service.LicenseServerService;
import com.talsarel.jukeanator_engine.domain.licenseserver.service.LicenseServerServiceImpl;

import jakarta.persistence.EntityManagerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Server-side wiring for the license server. Only active when
 * {@code app.mode=master}.
 */
@Configuration
@ConditionalOnProperty(name = "app.mode", havingValue = "master")
public class LicenseServerConfig implements WebMvcConfigurer {
  private static final Logger log =
      LoggerFactory.getLogger(LicenseServerConfig.class);

  private final LicenseServerProperties properties;

  public LicenseServerConfig(LicenseServerProperties properties) {
    this.properties = properties;
  }

  @Bean
  public LicenseServerRepository licenseServerRepository(
      EntityManagerFactory entityManagerFactory,
      PlatformTransactionManager transactionManager) {
    return new LicenseServerRepositoryJpaImpl(entityManagerFactory,
        transactionManager);
  }

  @Bean
  public LicenseServerService licenseServerService(
      LicenseServerRepository repository) {
    // ZoneId.of throws for an unknown zone id, which makes creating this bean fail at startup. The
    // zone and the UTC clock are passed to the service as separate arguments.
    return new LicenseServerServiceImpl(repository,
        ZoneId.of(properties.getTimeZone()), Clock.systemUTC());
  }

  /**
   * Serves {@code <downloads-dir>/temp/**} at {@code /temp/**}, where the legacy
   * MP3Jukeboxx.jar is downloaded from. When
   * {@code license-server.downloads-dir} is unset the handler is not
   * registered.
   */
  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    String downloadsDir = properties.getDownloadsDir();
    // Null and blank both count as unset, so a whitespace-only value also disables the handler.
    if (downloadsDir == null || downloadsDir.isBlank()) {
      log.warn("license-server.downloads-dir is not set: /temp/** is disabled, "
          + "so legacy MP3Jukeboxx auto-update downloads will fail");
      return;
    }
    Path root = Path.of(downloadsDir);
    // The existence check is only logged, and the handler is registered even if the directory is
    // missing. The log shows the downloads root, while files are served from its temp subfolder.
    log.info("Serving /temp/** from {} (exists={})", root.toAbsolutePath(),
        Files.isDirectory(root));
    registry.addResourceHandler("/temp/**")
        .addResourceLocations(dirUri(root.resolve("temp")));
  }

  private static String dirUri(Path dir) {
    String uri = dir.toUri().toString();
    return uri.endsWith("/") ? uri : uri + "/";
  }
}
