/*
 * Describes each setting as an immutable record read by the catalog, the editor and
 * ApplicationSettingsManager. control decides how a value is normalized and validated, min and max
 * bound numeric and equalizer values, and applyMode groups saved settings in the save result. The
 * nested enums supply display text for tabs and apply modes. isEnabled and isVisible evaluate the
 * optional predicates against a path-to-value lookup function.
 */
package com.talsarel.jukeanator_engine.config.settings;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One tunable application setting: its YAML path, section tab, label, help text, and value
 * rules — see {@link ApplicationSettingsCatalog} for the full list.
 *
 * @param path       The dotted YAML path of the setting, relative to the root (e.g.
 *                   {@code "song-queue.minimum-minutes-between-song-plays"}).
 * @param tab        The section tab the setting belongs to.
 * @param label      The short label rendered next to the control.
 * @param help       The help text for the setting.
 * @param control    The kind of editor control and value type used for the setting.
 * @param min        The minimum allowed value — used for {@link Control#INT}, {@link Control#HOUR},
 *                   {@link Control#DECIMAL} and {@link Control#EQUALIZER} settings.
 * @param max        The maximum allowed value — used for {@link Control#INT}, {@link Control#HOUR},
 *                   {@link Control#DECIMAL} and {@link Control#EQUALIZER} settings.
 * @param step       The stepper increment.
 * @param choices    The allowed values — applies to {@link Control#CHOICE} settings only.
 * @param applyMode  When a changed value takes effect in the running application — see
 *                   {@link ApplyMode}.
 * @param enabledWhen Optional predicate, evaluated against the current values of the other
 *                   settings (path → value), controlling whether the control is editable. A
 *                   {@code null} predicate means the control is always enabled.
 * @param visibleWhen Optional predicate controlling whether the setting's whole row is shown. A
 *                   {@code null} predicate means the row is always visible.
 */
public record SettingDefinition(
        String path,
        Tab tab,
        String label,
        String help,
        Control control,
        Number min,
        Number max,
        Number step,
        List<String> choices,
        ApplyMode applyMode,
        Predicate<Function<String, Object>> enabledWhen,
        Predicate<Function<String, Object>> visibleWhen) {

    /**
     * The settings section tabs, in display order.
     */
    public enum Tab {
        /**
         * Declaration order is the display order. The section matches the first segment of each
         * setting path, for example song-queue for song-queue.reset-queue-at-startup.
         */
        SONG_LIBRARY("Song Library", "song-library"),
        SONG_QUEUE("Song Queue", "song-queue"),
        BACKGROUND_MUSIC("Background Music", "background-music"),
        SONG_PLAYER("Song Player", "song-player"),
        USER_INTERFACE("User Interface", "user-interface");

        private final String title;
        /**
         * section holds the top-level YAML key, while title holds the text shown on the tab, so
         * the two can change independently.
         */
        private final String section;

        Tab(String title, String section) {
            this.title = title;
            this.section = section;
        }

        /**
         * @return The tab's display title.
         */
        public String title() {
            return title;
        }

        /**
         * @return The top-level YAML section the tab edits.
         */
        public String section() {
            return section;
        }
    }

    /**
     * The editor controls used for the settings.
     */
    public enum Control {
        /** A check box; the value is a {@link Boolean}. */
        BOOLEAN,
        /** A stepper for an hour of the day; the value is an {@link Integer}. */
        HOUR,
        /** A stepper; the value is an {@link Integer}. */
        INT,
        /** A numeric field; the value is a {@link java.math.BigDecimal}. */
        DECIMAL,
        /** A drop-down of string {@link #choices()}. */
        CHOICE,
        /** A single-character field; the value is a {@link Character}. */
        CHAR,
        /** A text field; the value is a {@link String}. */
        TEXT,
        /** A text field for a secret value; the value is a {@link String}. */
        SECRET,
        /** An editable list of file extensions; the value is a {@link List} of {@link String}. */
        EXTENSIONS,
        /**
         * The set of equalizer gains — the preamp plus the band gains — edited together; the
         * value is a {@link List} of {@link java.math.BigDecimal}.
         */
        EQUALIZER
    }

    /**
     * When a changed setting takes effect in the running application.
     */
    public enum ApplyMode {
        /** Applied immediately: every relevant consumer reads the live beans at its own trigger. */
        LIVE("Applied now"),
        /** Applied by the next Rescan Library — re-import reads the live importer properties. */
        NEXT_SCAN("Applies on the next Rescan Library"),
        /**
         * Takes effect when background music next rebuilds its smart-addition list, at the end
         * of its current cycle.
         */
        NEXT_SMART_POOL_REBUILD("Applies when background music next rebuilds its smart-addition list (end of its current cycle)"),
        /**
         * Applied only after JukeANator is restarted.
         */
        RESTART("Restart required (Exit and start JukeANator again)");

        /**
         * The save result groups changed labels by mode in an EnumMap, so headings come out in
         * this declaration order, from LIVE to RESTART.
         */
        private final String heading;

        ApplyMode(String heading) {
            this.heading = heading;
        }

        /**
         * @return The heading describing when the setting applies.
         */
        public String heading() {
            return heading;
        }
    }

    /**
     * Determines whether the setting's control is editable given the current values of the other
     * settings.
     *
     * @param currentValues The current values of all settings, keyed by path.
     * @return The enabled state of the setting's control.
     */
    public boolean isEnabled(Function<String, Object> currentValues) {
        // A null predicate short-circuits to true, so enabledWhen is never called when absent. The
        // lookup function is passed through unchanged, which leaves the predicate to decide how to
        // treat a path with no value.
        return enabledWhen == null || enabledWhen.test(currentValues);
    }

    /**
     * Determines whether the setting's whole row is shown given the current values of the other
     * settings.
     *
     * @param currentValues The current values of all settings, keyed by path.
     * @return The visibility of the setting's row.
     */
    public boolean isVisible(Function<String, Object> currentValues) {
        // This follows the same null rule as isEnabled. The two predicates are independent, so a
        // row can be visible yet not editable.
        return visibleWhen == null || visibleWhen.test(currentValues);
    }
}
