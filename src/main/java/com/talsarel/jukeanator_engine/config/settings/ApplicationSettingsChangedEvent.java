package com.talsarel.jukeanator_engine.config.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Published by the {@link ApplicationSettingsManager} after a save from the Settings screen, so that
 * listeners can apply the saved values to the running application.
 * </p>
 * 
 * @param values the saved values, keyed by setting path, already normalized to their declared types
 *               (for example <code>Boolean</code>, <code>Integer</code>, <code>BigDecimal</code>,
 *               <code>List&lt;String&gt;</code>)
 */
public record ApplicationSettingsChangedEvent(Map<String, Object> values) {

    public ApplicationSettingsChangedEvent {
        // The map is copied before wrapping, so later changes to the caller's map never show
        // through; insertion order is kept.
        values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @return the paths that were saved
     */
    public Set<String> paths() {
        // The key set is a read-only view of the copied map.
        return values.keySet();
    }

    /**
     * @param path a setting path such as <em>"song-queue.minimum-minutes-between-song-plays"</em>
     * @return true if this event includes a change to that setting
     */
    public boolean has(String path) {
        return values.containsKey(path);
    }

    /**
     * @param section a section prefix such as <em>"song-queue"</em>
     * @return true if this event includes a change to any setting in that section
     */
    public boolean touchesSection(String section) {
        // The dot is appended so "song" does not match "song-queue.x"; only paths inside the named
        // section count.
        String prefix = section + ".";

        return values.keySet().stream().anyMatch(path -> path.startsWith(prefix));
    }

    /**
     * @param <T>  the type of the value
     * @param path a setting path
     * @param type the expected type of the value
     * @return the saved value cast to the given type, or null if the path is absent
     * @throws ClassCastException if the value is not of the given type
     */
    public <T> T get(String path, Class<T> type) {
        // An absent path gives null, and null casts to any type without error.
        return type.cast(values.get(path));
    }
}
