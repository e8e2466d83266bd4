/*
 * Supplies the current feature set by asking the license service, which it fetches from a Spring
 * ObjectProvider on first use and keeps from then on.
 */
package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.license.model.LicenseFeatures;

import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;

/**
 * Resolves the live {@link LicenseFeatures} on demand from the {@link LicenseService}.
 *
 * <p>The service is looked up lazily and cached once found; until one is available,
 * {@link #get()} returns {@link LicenseFeatures#UNLIMITED}.
 */
public final class LicenseFeaturesLookup implements Supplier<LicenseFeatures> {

  private final ObjectProvider<LicenseService> licenseServiceProvider;
  /**
   * Volatile so a service found by one thread is seen by the others; it stays null while none is
   * available.
   */
  private volatile LicenseService licenseService;

  /**
   * Creates a lookup backed by the given provider.
   *
   * @param licenseServiceProvider the provider of the license service; may be {@code null}, in
   *                               which case {@link #get()} returns {@link LicenseFeatures#UNLIMITED}
   */
  public LicenseFeaturesLookup(final ObjectProvider<LicenseService> licenseServiceProvider) {

    this.licenseServiceProvider = licenseServiceProvider;
  }

  /** {@inheritDoc} */
  @Override
  public LicenseFeatures get() {

    LicenseService service = this.licenseService;
    // When getIfAvailable returns null, the cache stays null and every call asks the provider
    // again until a service appears; once cached, the provider is no longer consulted.
    if (service == null && this.licenseServiceProvider != null) {
      service = this.licenseServiceProvider.getIfAvailable();
      this.licenseService = service;
    }
    // The fallback is the unlimited set, so no caps apply before a service exists.
    return service != null
        ? service.getFeatures()
        : LicenseFeatures.UNLIMITED;
  }
}
