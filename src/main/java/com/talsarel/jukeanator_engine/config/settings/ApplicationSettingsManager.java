/*
 * Keeps one getter/setter binding per catalog path, built in the constructor and checked against
 * ApplicationSettingsCatalog so that every catalog entry has a binding. currentValues reads each
 * binding and normalizes the result into a canonical form. save and saveOrApplyInMemory normalize
 * the incoming map the same way, diff it against the current values, validate the merged result,
 * write only the diff through ExternalConfigUpdater, and then hand it to applyInMemory.
 * applyInMemory pushes the diff through the setters and publishes the change event. The bindings
 * map is filled once during construction and only read afterwards, and catalog order drives the
 * order of every map built here.
 */
package com.talsarel.jukeanator_engine.config.settings;

import com.talsarel.jukeanator_engine.config.ExternalConfigUpdater;
import com.talsarel.jukeanator_engine.domain.backgroundmusic.config.BackgroundMusicProperties;
import com.talsarel.jukeanator_engine.domain.songlibrary.config.SongLibraryProperties;
import com.talsarel.jukeanator_engine.domain.songplayer.config.SongPlayerProperties;
import com.talsarel.jukeanator_engine.domain.songqueue.config.SongQueueProperties;
import com.talsarel.jukeanator_engine.ui.config.JukeANatorUserInterfaceProperties;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Reads the tunable settings from the live configuration beans and saves them back: it
 * validates a save, writes each changed value to the external configuration file, folds it into
 * the live configuration beans, and publishes an {@link ApplicationSettingsChangedEvent}.
 */
@Component
public class ApplicationSettingsManager {
    private static final Logger log = LoggerFactory.getLogger(ApplicationSettingsManager.class);

    /**
     * A getter/setter pair bound to one live configuration bean property.
     *
     * @param getter Returns the property's current value.
     * @param setter Folds a new value into the property.
     */
    private record Binding(Supplier<Object> getter, Consumer<Object> setter) {
    }

    private final Environment environment;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Maps a catalog path to its binding. It is filled by the constructor and read by
     * currentValues and applyInMemory. A second bind on the same path silently replaces the first,
     * because put overwrites.
     */
    private final Map<String, Binding> bindings = new HashMap<>();

    /**
     * @param environment To resolve the external configuration file that saves are written to.
     * @param eventPublisher Publishes the {@link ApplicationSettingsChangedEvent} after a save.
     * @param library The song library configuration.
     * @param queue The song queue configuration.
     * @param background The background music configuration.
     * @param player The song player configuration.
     * @param ui The jukebox user interface configuration.
     */
    public ApplicationSettingsManager(Environment environment,
                                      ApplicationEventPublisher eventPublisher,
                                      SongLibraryProperties library,
                                      SongQueueProperties queue,
                                      BackgroundMusicProperties background,
                                      SongPlayerProperties player,
                                      JukeANatorUserInterfaceProperties ui) {
        this.environment = environment;
        this.eventPublisher = eventPublisher;

        //  Binds a catalog path to the live property it mirrors.
        bind("song-library.requires-metadata", library::isRequiresMetadata, v -> library.setRequiresMetadata((Boolean) v));
        // The setters cast without converting, so a value must already be in normalize's canonical
        // type for its control (Boolean, Integer, BigDecimal, Character, String or List).
        // Otherwise the cast throws ClassCastException when the diff is applied.
        bind("song-library.disable-internet-search", library::isDisableInternetSearch, v -> library.setDisableInternetSearch((Boolean) v));
        bind("song-library.use-genre", library::isUseGenre, v -> library.setUseGenre((Boolean) v));
        bind("song-library.use-top-folder-for-genre", library::isUseTopFolderForGenre, v -> library.setUseTopFolderForGenre((Boolean) v));
        // The nested object is fetched through getDiscogs() on every read and write rather than
        // captured once.
        bind("song-library.discogs.consumer-key", () -> library.getDiscogs().getConsumerKey(), v -> library.getDiscogs().setConsumerKey((String) v));
        bind("song-library.discogs.consumer-secret", () -> library.getDiscogs().getConsumerSecret(), v -> library.getDiscogs().setConsumerSecret((String) v));
        // Reads return an immutable list copy, or an empty list when the bean holds null, so the
        // value compares by Objects.equals with normalize's list output. Writes convert back to a
        // LinkedHashSet, which keeps the list order and drops duplicates.
        bind("song-library.accepted-song-file-extensions",
                () -> library.getAcceptedSongFileExtensions() == null
                        ? List.of()
                        : List.copyOf(library.getAcceptedSongFileExtensions()),
                v -> library.setAcceptedSongFileExtensions(new LinkedHashSet<>(toStringList(v))));
        bind("song-library.search-result-page-size", library::getSearchResultPageSize, v -> library.setSearchResultPageSize((Integer) v));
        bind("song-queue.reset-queue-at-startup", queue::isResetQueueAtStartup, v -> queue.setResetQueueAtStartup((Boolean) v));
        bind("song-queue.minimum-number-songs-to-keep-in-queue", queue::getMinimumNumberSongsToKeepInQueue, v -> queue.setMinimumNumberSongsToKeepInQueue((Integer) v));
        bind("song-queue.minimum-minutes-between-song-plays", queue::getMinimumMinutesBetweenSongPlays, v -> queue.setMinimumMinutesBetweenSongPlays((Integer) v));
        bind("song-queue.maximum-consecutive-song-plays-by-artist", queue::getMaximumConsecutiveSongPlaysByArtist, v -> queue.setMaximumConsecutiveSongPlaysByArtist((Integer) v));
        bind("song-queue.allow-explicit-songs-at-all-times", queue::isAllowExplicitSongsAtAllTimes, v -> queue.setAllowExplicitSongsAtAllTimes((Boolean) v));
        bind("song-queue.allow-explicit-songs-begin", queue::getAllowExplicitSongsBegin, v -> queue.setAllowExplicitSongsBegin((Integer) v));
        bind("song-queue.allow-explicit-songs-end", queue::getAllowExplicitSongsEnd, v -> queue.setAllowExplicitSongsEnd((Integer) v));
        bind("background-music.enable-background-music", background::isEnableBackgroundMusic, v -> background.setEnableBackgroundMusic((Boolean) v));
        bind("background-music.enable-smart-background-music-additions", background::isEnableSmartBackgroundMusicAdditions, v -> background.setEnableSmartBackgroundMusicAdditions((Boolean) v));
        bind("background-music.smart-background-music-additions-factor", background::getSmartBackgroundMusicAdditionsFactor, v -> background.setSmartBackgroundMusicAdditionsFactor((Integer) v));
        bind("background-music.smart-background-music-additions-begin", background::getSmartBackgroundMusicAdditionsBegin, v -> background.setSmartBackgroundMusicAdditionsBegin((Integer) v));
        bind("background-music.smart-background-music-additions-end", background::getSmartBackgroundMusicAdditionsEnd, v -> background.setSmartBackgroundMusicAdditionsEnd((Integer) v));
        bind("background-music.smart-background-music-min-plays", background::getSmartBackgroundMusicMinPlays, v -> background.setSmartBackgroundMusicMinPlays((Integer) v));
        // The bean holds a double but the setting is a DECIMAL, so reads wrap it with
        // BigDecimal.valueOf and writes unwrap it. For example, 25.0 reads as BigDecimal 25.0 and
        // normalize then strips it to 25.
        bind("background-music.smart-background-music-favorite-albums-percentage", () -> BigDecimal.valueOf(background.getSmartBackgroundMusicFavoriteAlbumsPercentage()), v -> background.setSmartBackgroundMusicFavoriteAlbumsPercentage(((BigDecimal) v).doubleValue()));
        bind("background-music.cycle-boundary-holdback", background::getCycleBoundaryHoldback, v -> background.setCycleBoundaryHoldback((Integer) v));
        bind("song-player.player-type", player::getPlayerType, v -> player.setPlayerType((String) v));
        bind("song-player.winamp-exe-path", player::getWinampExePath, v -> player.setWinampExePath((String) v));
        bind("song-player.winamp-ipc-timeout-ms", player::getWinampIpcTimeoutMs, v -> player.setWinampIpcTimeoutMs((Integer) v));
        bind("song-player.winamp-stall-seconds", player::getWinampStallSeconds, v -> player.setWinampStallSeconds((Integer) v));
        bind("song-player.player-volume", player::getPlayerVolume, v -> player.setPlayerVolume((Integer) v));
        bind("song-player.master-volume", player::getMasterVolume, v -> player.setMasterVolume((Integer) v));
        bind("song-player.enable-line-in-on-silence", player::isEnableLineInOnSilence, v -> player.setEnableLineInOnSilence((Boolean) v));
        bind("song-player.preferred-mixer-name", player::getPreferredMixerName, v -> player.setPreferredMixerName((String) v));
        bind("song-player.line-in-volume", player::getLineInVolume, v -> player.setLineInVolume((Integer) v));
        bind("song-player.equalizer-enabled", player::isEqualizerEnabled, v -> player.setEqualizerEnabled((Boolean) v));
        // The equalizer is a single setting spanning two bean properties, the preamp and the band
        // list, translated by equalizerValue and applyEqualizerValue.
        bind("song-player.equalizer-bands", () -> equalizerValue(player), v -> applyEqualizerValue(player, v));
        bind("song-player.volume-normalization-enabled", player::isVolumeNormalizationEnabled, v -> player.setVolumeNormalizationEnabled((Boolean) v));
        bind("user-interface.always-on-top", ui::isAlwaysOnTop, v -> ui.setAlwaysOnTop((Boolean) v));
        bind("user-interface.enable-screen-saver", ui::isEnableScreenSaver, v -> ui.setEnableScreenSaver((Boolean) v));
        bind("user-interface.enable-hibernation", ui::isEnableHibernation, v -> ui.setEnableHibernation((Boolean) v));
        bind("user-interface.hibernate-begin", ui::getHibernateBegin, v -> ui.setHibernateBegin((Integer) v));
        bind("user-interface.hibernate-end", ui::getHibernateEnd, v -> ui.setHibernateEnd((Integer) v));
        // Both credit keys are Character values, which validate compares to keep the bill acceptor
        // key and the card reader key different.
        bind("user-interface.increment-credits-key", ui::getIncrementCreditsKey, v -> ui.setIncrementCreditsKey((Character) v));
        bind("user-interface.increment-credits-credit-card-reader-key", ui::getIncrementCreditsCreditCardReaderKey, v -> ui.setIncrementCreditsCreditCardReaderKey((Character) v));
        bind("user-interface.enable-credit-card-processing", ui::isEnableCreditCardProcessing, v -> ui.setEnableCreditCardProcessing((Boolean) v));
        bind("user-interface.num-credits", ui::getNumCredits, v -> ui.setNumCredits((Integer) v));
        bind("user-interface.priority-cost-multiplier", ui::getPriorityCostMultiplier, v -> ui.setPriorityCostMultiplier((Integer) v));
        bind("user-interface.credits-per-dollar", ui::getCreditsPerDollar, v -> ui.setCreditsPerDollar((Integer) v));
        bind("user-interface.five-dollar-bonus-credits", ui::getFiveDollarBonusCredits, v -> ui.setFiveDollarBonusCredits((Integer) v));
        bind("user-interface.ten-dollar-bonus-credits", ui::getTenDollarBonusCredits, v -> ui.setTenDollarBonusCredits((Integer) v));
        bind("user-interface.web-cost-multiplier", ui::getWebCostMultiplier, v -> ui.setWebCostMultiplier((Integer) v));
        // Unlike the percentage setting, this bean property is already a BigDecimal, so it needs
        // no conversion in either direction.
        bind("user-interface.credit-card-cost-multiplier", ui::getCreditCardCostMultiplier, v -> ui.setCreditCardCostMultiplier((BigDecimal) v));
        bind("user-interface.display-currency-for-cost", ui::isDisplayCurrencyForCost, v -> ui.setDisplayCurrencyForCost((Boolean) v));
        bind("user-interface.enable-type-ahead-search", ui::isEnableTypeAheadSearch, v -> ui.setEnableTypeAheadSearch((Boolean) v));
        bind("user-interface.use-big-scrollbars", ui::isUseBigScrollbars, v -> ui.setUseBigScrollbars((Boolean) v));
        bind("user-interface.show-legacy-home-view", ui::isShowLegacyHomeView, v -> ui.setShowLegacyHomeView((Boolean) v));
        bind("user-interface.hide-mouse-pointer", ui::isHideMousePointer, v -> ui.setHideMousePointer((Boolean) v));
        bind("user-interface.touch-indicator", ui::isTouchIndicator, v -> ui.setTouchIndicator((Boolean) v));
        bind("user-interface.touch-indicator-diameter", ui::getTouchIndicatorDiameter, v -> ui.setTouchIndicatorDiameter((Integer) v));
        bind("user-interface.touch-indicator-center-opacity", ui::getTouchIndicatorCenterOpacity, v -> ui.setTouchIndicatorCenterOpacity((Integer) v));

        //  A startup check that every catalog path was bound.
        for (SettingDefinition definition : ApplicationSettingsCatalog.all()) {
            // A catalog entry without a binding fails construction. A binding without a catalog
            // entry goes undetected here and is never read, because every read and write walks the
            // catalog.
            if (!bindings.containsKey(definition.path())) {
                throw new IllegalStateException("No binding for setting " + definition.path());
            }
        }
    }

    /**
     * The last call for a path wins, since duplicates are not checked.
     */
    private void bind(String path, Supplier<Object> getter, Consumer<Object> setter) {
        bindings.put(path, new Binding(getter, setter));
    }

    //  The equalizer value is the preamp followed by the band gains.
    private static List<BigDecimal> equalizerValue(SongPlayerProperties player) {
        // A preamp of 0.0 with bands [3.0, -2.0] yields [0.0, 3.0, -2.0]. validate expects eleven
        // entries in total for a changed equalizer.
        List<BigDecimal> value = new ArrayList<>();
        value.add(BigDecimal.valueOf(player.getEqualizerPreamp()));
        player.getEqualizerBands().forEach(band -> value.add(BigDecimal.valueOf(band.doubleValue())));
        return value;
    }

    /**
     * This is the inverse of equalizerValue: index 0 becomes the preamp and every later entry
     * becomes a band, in order. Within save it only runs on a changed equalizer value, which
     * validate has already required to hold eleven entries.
     */
    private static void applyEqualizerValue(SongPlayerProperties player, Object value) {
        List<?> list = (List<?>) value;
        player.setEqualizerPreamp(((Number) list.get(0)).doubleValue());
        List<Double> bands = new ArrayList<>();
        for (int i = 1; i < list.size(); i++) {
            bands.add(((Number) list.get(i)).doubleValue());
        }
        player.setEqualizerBands(bands);
    }

    /**
     * Reads every tunable setting's current value from the live beans, keyed by its YAML path.
     * List values are returned as immutable lists.
     *
     * @return The current values, in catalog order.
     */
    public Map<String, Object> currentValues() {
        // LinkedHashMap keeps catalog order, and save reuses that order when it builds the merged
        // map.
        Map<String, Object> values = new LinkedHashMap<>();
        for (SettingDefinition definition : ApplicationSettingsCatalog.all()) {
            // Normalizing the stored value gives it the same form as normalized input in save.
            // Without this, a stored 25.0 and a typed 25 would show as a change.
            values.put(definition.path(), normalize(definition, bindings.get(definition.path()).getter().get()));
        }
        return values;
    }

    /**
     * Saves the changed values of {@code changed} to the external configuration file and folds
     * them into the live configuration beans, where each consumer picks the change up at its own
     * trigger (see {@link SettingDefinition.ApplyMode}).
     * Values equal to what is stored are ignored, so saving an untouched editor writes nothing.
     * Fails before writing anything when cross-field rules are violated.
     *
     * @param changed The value of every catalog path, keyed by path.
     * @return Which applied settings fall under which apply trigger.
     * @throws IllegalArgumentException When a value is outside its allowed range or violates a cross-field rule.
     * @throws IllegalStateException When the settings cannot be written to disk.
     */
    public SettingsSaveResult save(Map<String, Object> changed) {
        // A failed write throws here, and nothing is applied to the beans.
        return save(changed, false);
    }

    /**
     * Saves the changed values like {@link #save(Map)}, but when the external configuration file
     * cannot be written, still applies the valid changes to the running session — they persist
     * for the current run only — instead of rejecting the whole save, and reports a warning.
     * Validation and the "nothing changed" rules are identical to {@link #save(Map)};
     * only the write-failure behavior differs.
     *
     * @param changed The value of every catalog path, keyed by path.
     * @return Which applied settings fall under which apply trigger, with a warning set when the
     *         values were applied for this run only.
     * @throws IllegalArgumentException When a value is outside its allowed range or violates a cross-field rule.
     */
    public SettingsSaveResult saveOrApplyInMemory(Map<String, Object> changed) {
        // This differs from save(Map) only in the IOException branch of the private save.
        return save(changed, true);
    }

    /**
     * The steps run in this order: diff, validate, persist, apply. Validation and the file write
     * both finish before any setter runs, so a rejected or unwritable save leaves the beans
     * untouched unless write failures are tolerated.
     */
    private SettingsSaveResult save(Map<String, Object> changed, boolean tolerateWriteFailure) {
        //  Only values that actually differ from what is stored produce YAML changes.
        Map<String, Object> current = currentValues();
        Map<String, Object> diff = new LinkedHashMap<>();
        for (SettingDefinition definition : ApplicationSettingsCatalog.all()) {
            // Paths missing from the input keep their stored value, so a partial map touches only
            // the paths it names. Keys that are not in the catalog are ignored.
            if (!changed.containsKey(definition.path())) {
                continue;
            }
            // For example, an INT field typed as the string " 5 " normalizes to Integer 5. If the
            // bean already holds 5, it is not added to the diff.
            Object value = normalize(definition, changed.get(definition.path()));
            if (!Objects.equals(value, current.get(definition.path()))) {
                diff.put(definition.path(), value);
            }
        }

        if (diff.isEmpty()) {
            // Returns an empty result with no warning: nothing is validated, written or published
            // when no value differs.
            return new SettingsSaveResult(Map.of(), null);
        }

        //  Cross-field rules are evaluated on the whole post-save configuration.
        Map<String, Object> merged = new LinkedHashMap<>(current);
        // The diff overrides the current values, so merged holds the configuration as it will be
        // after the save.
        merged.putAll(diff);
        // This throws IllegalArgumentException before the file write, so a rejected save changes
        // neither the file nor the beans.
        validate(merged, diff);

        //  Durable before visible: a write failure of the configuration file must leave the running config untouched
        //  — unless the caller asked to save for this run only, in which case the save proceeds in memory.
        Path configFile = ExternalConfigUpdater.resolveExternalConfigFile(environment);
        try {
            // Only the changed paths are written, not the whole merged map.
            // The equalizer goes under the bean's own keys, the preamp and the ten bands, so it binds back as saved.
            Map<String, Object> written = new LinkedHashMap<>(diff);
            if (diff.get("song-player.equalizer-bands") instanceof List<?> equalizer) {
                written.put("song-player.equalizer-preamp", equalizer.get(0));
                written.put("song-player.equalizer-bands", equalizer.subList(1, equalizer.size()));
            }
            ExternalConfigUpdater.persistValues(configFile, written);
        } catch (IOException e) {
            if (tolerateWriteFailure) {
                log.warn("Unable to save settings {} to {} ({}); applying them for this run only",
                        diff.keySet(), configFile != null ? configFile : "the external application.yml",
                        e.getMessage());
                // With persisted set to false, the result carries the warning that the values will
                // be lost on restart.
                return applyInMemory(diff, false);
            }
            log.error("Unable to save settings {} to {}", diff.keySet(), configFile, e);
            // The IOException is wrapped in an unchecked exception, and no setter has run at this
            // point.
            throw new IllegalStateException(
                    "The settings could not be saved to "
                            + (configFile != null ? configFile : "the external application.yml")
                            + ": " + e.getMessage(), e);
        }

        log.info("Settings saved to {}: {}", configFile, diff.keySet());
        // With persisted set to true, the result has no warning unless publishing the event fails.
        return applyInMemory(diff, true);
    }

    /**
     * Folds the changed values into the live configuration beans — apply-now and
     * re-scan consumers pick them up from the beans — and tells listeners a save
     * happened. A failing apply step is reported in the result, not thrown: the values are already
     * saved (or applied for this run), so callers can still finish their flow.
     */
    private SettingsSaveResult applyInMemory(Map<String, Object> diff, boolean persisted) {
        // The setters run before the event is published, so listeners that read the beans see the
        // new values.
        diff.forEach((path, value) -> bindings.get(path).setter().accept(value));

        // This is set up front for the in-memory case and replaced below if publishing fails.
        String applyWarning = persisted
                ? null
                : "The settings were applied, but could not be saved, so they will be lost on restart.";
        try {
            // Listeners run during this call. A RuntimeException from any of them is caught
            // because the values are already in the beans, and on disk when persisted.
            eventPublisher.publishEvent(new ApplicationSettingsChangedEvent(diff));
        } catch (RuntimeException e) {
            log.error("Applying the saved settings {} at runtime failed", diff.keySet(), e);
            // This message replaces the restart-loss warning, so in the in-memory case only one of
            // the two messages reaches the caller.
            applyWarning = "The settings were " + (persisted ? "saved" : "changed")
                    + ", but some could not be applied right away ("
                    + e.getMessage() + "). Restart JukeANator to use them.";
        }

        // EnumMap orders the modes by declaration (LIVE, NEXT_SCAN, NEXT_SMART_POOL_REBUILD,
        // RESTART), and the labels within each mode keep diff order.
        Map<SettingDefinition.ApplyMode, List<String>> labelsByMode = new EnumMap<>(SettingDefinition.ApplyMode.class);
        for (String path : diff.keySet()) {
            // Every diff key came from the catalog, so this lookup finds a definition.
            SettingDefinition definition = ApplicationSettingsCatalog.get(path);
            labelsByMode.computeIfAbsent(definition.applyMode(), mode -> new ArrayList<>()).add(definition.label());
        }
        return new SettingsSaveResult(labelsByMode, applyWarning);
    }

    /**
     * Applies the rules that span several fields — the constraints declared next to a single
     * field can never express them — on the whole merged configuration, then checks the ranges
     * and other single-field constraints of the changed fields only.
     */
    private static void validate(Map<String, Object> merged, Map<String, Object> diff) {
        // This is checked on merged values, so enabling one option while the other is already on
        // in the stored configuration is rejected, even when only one of them changed.
        if (Boolean.TRUE.equals(merged.get("background-music.enable-background-music"))
                && Boolean.TRUE.equals(merged.get("song-player.enable-line-in-on-silence"))) {
            throw new IllegalArgumentException(
                    "Background music and line-in on silence cannot both be enabled. Turn one of them off.");
        }

        // Objects.equals compares the Character values directly, so two null keys also count as
        // equal and are rejected.
        if (Objects.equals(merged.get("user-interface.increment-credits-key"),
                merged.get("user-interface.increment-credits-credit-card-reader-key"))) {
            throw new IllegalArgumentException(
                    "The bill acceptor key and the card reader key must be different.");
        }

        // Single-field checks run only on changed paths, so a stored value that is already out of
        // range does not block saving other fields.
        for (Map.Entry<String, Object> entry : diff.entrySet()) {
            SettingDefinition definition = ApplicationSettingsCatalog.get(entry.getKey());
            Object value = entry.getValue();
            switch (definition.control()) {
                case INT, HOUR -> {
                    // The value is already an Integer after normalize. The bounds are inclusive
                    // and read through intValue, so with min 0 and max 23 the value 23 passes and
                    // 24 fails.
                    int number = (Integer) value;
                    if (number < definition.min().intValue() || number > definition.max().intValue()) {
                        throw new IllegalArgumentException(definition.label()
                                + " must be between " + definition.min() + " and " + definition.max() + ".");
                    }
                }
                case DECIMAL -> {
                    // compareTo ignores scale, so 1.0 and 1 compare equal. The bounds are cast to
                    // BigDecimal, so DECIMAL definitions must declare BigDecimal min and max.
                    BigDecimal number = (BigDecimal) value;
                    if (number.compareTo((BigDecimal) definition.min()) < 0
                            || number.compareTo((BigDecimal) definition.max()) > 0) {
                        throw new IllegalArgumentException(definition.label()
                                + " must be between " + ((BigDecimal) definition.min()).stripTrailingZeros().toPlainString()
                                + " and " + ((BigDecimal) definition.max()).stripTrailingZeros().toPlainString() + ".");
                    }
                }
                case EXTENSIONS -> {
                    // normalize has already dropped blank entries, so a list holding only blanks
                    // arrives empty and fails here.
                    if (((List<?>) value).isEmpty()) {
                        throw new IllegalArgumentException("At least one song file extension must be accepted.");
                    }
                }
                case EQUALIZER -> {
                    List<BigDecimal> bands = (List<BigDecimal>) value;
                    // Eleven entries means the preamp at index 0 plus ten bands, which matches the
                    // layout of equalizerValue.
                    if (bands.size() != 11) {
                        throw new IllegalArgumentException(definition.label()
                                + " must have a preamp plus 10 band values.");
                    }
                    // The preamp and every band are held to the same min and max.
                    for (BigDecimal band : bands) {
                        if (band.compareTo((BigDecimal) definition.min()) < 0
                                || band.compareTo((BigDecimal) definition.max()) > 0) {
                            throw new IllegalArgumentException(definition.label()
                                    + " values must be between "
                                    + ((BigDecimal) definition.min()).stripTrailingZeros().toPlainString()
                                    + " and " + ((BigDecimal) definition.max()).stripTrailingZeros().toPlainString() + " dB.");
                        }
                    }
                }
                case TEXT -> {
                    //  The Winamp path and the mixer name must not be blanked; the other text fields may be empty.
                    if ((definition.path().equals("song-player.winamp-exe-path")
                            || definition.path().equals("song-player.preferred-mixer-name"))
                            && (value == null || value.toString().isBlank())) {
                        throw new IllegalArgumentException(definition.label() + " cannot be empty.");
                    }
                }
                default -> {
                    //  No range to check.
                }
            }
        }
    }

    /**
     * Coerces a setting value to its canonical representation, so UI-typed values compare equal
     * to stored ones and merge cleanly into the external configuration file.
     */
    private static Object normalize(SettingDefinition definition, Object value) {
        // A null value becomes an empty list for EXTENSIONS and an empty string for TEXT and
        // SECRET, so a cleared field compares equal to an empty stored value. Null values for the
        // other controls stay null.
        if (value == null) {
            return definition.control() == SettingDefinition.Control.EXTENSIONS ? List.of()
                    : (definition.control() == SettingDefinition.Control.TEXT
                    || definition.control() == SettingDefinition.Control.SECRET ? "" : null);
        }
        return switch (definition.control()) {
            // Non-Boolean input goes through Boolean.valueOf, so any text other than true,
            // ignoring case, becomes false.
            case BOOLEAN -> value instanceof Boolean b ? b : Boolean.valueOf(value.toString());
            // Numbers are truncated by intValue, so 2.9 becomes 2. Text is trimmed and parsed, and
            // text that is not an integer throws NumberFormatException, which is an
            // IllegalArgumentException.
            case HOUR, INT -> value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString().trim());
            case DECIMAL -> canonicalDecimal(value instanceof BigDecimal d ? d : new BigDecimal(value.toString().trim()));
            // Only the first character of the text is kept, and an empty string throws
            // StringIndexOutOfBoundsException.
            case CHAR -> value instanceof Character c ? c : Character.valueOf(value.toString().charAt(0));
            // For example, ["MP3", ".mp3", " ", "flac"] becomes [".mp3", ".flac"]: each entry is
            // normalized, blanks are dropped, and the duplicate is removed in first-seen order. A
            // value that is not a Collection yields an empty list.
            case EXTENSIONS -> toStringList(value).stream()
                    .map(ApplicationSettingsManager::normalizeExtension)
                    .filter(extension -> !extension.isEmpty())
                    .distinct()
                    .toList();
            // Each entry becomes a canonical BigDecimal, so the list equals the one read back
            // through currentValues.
            case EQUALIZER -> ((List<?>) value).stream()
                    .map(v -> canonicalDecimal(v instanceof BigDecimal d ? d : new BigDecimal(v.toString().trim())))
                    .toList();
            // CHOICE, TEXT and SECRET values keep their string form, untrimmed.
            default -> value.toString();
        };
    }

    /**
     * Canonical decimal form so equal values have identical YAML representations: strip
     * trailing zeros without falling into exponent form ("1.00" → "1", "100" stays "100", not "1E+2").
     */
    private static BigDecimal canonicalDecimal(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // A negative scale means stripping removed zeros to the left of the point: 100 strips to
        // 1E+2 with scale -2, and setScale(0) restores 100 without rounding.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /**
     * Null or any non-Collection value gives an empty list. Items pass through String.valueOf, so
     * a null item becomes the text "null".
     */
    private static List<String> toStringList(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            collection.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    /**
     * Normalizes a file extension to the internal form: trimmed, lower-cased, with a single
     * leading dot, so {@code MP3}, {@code .mp3} and {@code ..Mp3} all become {@code .mp3}.
     *
     * @param extension The extension as typed.
     * @return The normalized extension, or {@code ""} when the input has no extension text.
     */
    public static String normalizeExtension(String extension) {
        // The no-argument toLowerCase uses the default locale.
        String value = extension == null ? "" : extension.trim().toLowerCase();
        // Every leading dot is removed so that the return below adds back exactly one.
        while (value.startsWith(".")) {
            value = value.substring(1);
        }
        // Input made only of dots or spaces ends up empty and returns "", which normalize then
        // filters out.
        return value.isEmpty() ? "" : "." + value;
    }
}
