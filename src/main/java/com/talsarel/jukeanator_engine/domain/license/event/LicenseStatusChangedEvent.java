package com.talsarel.jukeanator_engine.domain.license.event;

import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;

/** Fired whenever the published license posture changes. */
public record LicenseStatusChangedEvent(LicenseStatus previous, LicenseStatus next) {
}
