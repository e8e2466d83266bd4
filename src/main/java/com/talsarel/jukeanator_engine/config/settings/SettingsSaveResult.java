package com.talsarel.jukeanator_engine.config.settings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The outcome of a {@link ApplicationSettingsManager#save} call: the saved settings grouped by when
 * they take effect.
 * </p>
 * 
 * @param labelsByMode the saved setting labels grouped by {@link SettingDefinition.ApplyMode};
 *                     modes with no saved settings are absent, so an empty map means nothing
 *                     changed
 * @param applyWarning a user-facing warning when the settings were saved but could not all be
 *                     applied right away; {@code null} when everything applied
 */
public record SettingsSaveResult(Map<SettingDefinition.ApplyMode, List<String>> labelsByMode, String applyWarning) {

    public SettingsSaveResult {
        final Map<SettingDefinition.ApplyMode, List<String>> copy =
                new EnumMap<>(SettingDefinition.ApplyMode.class);
        // Each label list is copied, so later changes by the caller do not show through; the
        // EnumMap keeps the modes in declaration order.
        labelsByMode.forEach((mode, labels) -> copy.put(mode, List.copyOf(labels)));
        labelsByMode = Collections.unmodifiableMap(copy);
    }

    /**
     * @return true when any saved setting requires a restart of JukeANator to take effect, or when
     *         the saved settings could not all be applied right away (see {@code applyWarning})
     */
    public boolean restartRequired() {
        // A warning also counts as needing a restart, because part of the save may not yet be live
        // even when all modes are LIVE.
        return this.labelsByMode.containsKey(SettingDefinition.ApplyMode.RESTART) || this.applyWarning != null;
    }
}
