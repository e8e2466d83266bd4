/*
 * Builds, once at class initialization, an unmodifiable ordered list of every SettingDefinition
 * and serves lookups over it by tab or by path. Each definition bundles a dotted path, a tab,
 * display texts, a control kind, optional numeric bounds and step, a choice list, an apply mode,
 * and optional enabled and visible predicates. The predicates take a function from setting path to
 * current value, so they are evaluated later, against whatever values the caller supplies, and may
 * refer to settings declared anywhere in the list. Small private factories fill the constructor's
 * many positional arguments with fixed patterns for each control kind.
 */
package com.talsarel.jukeanator_engine.config.settings;

import com.talsarel.jukeanator_engine.config.settings.SettingDefinition.ApplyMode;
import com.talsarel.jukeanator_engine.config.settings.SettingDefinition.Control;
import com.talsarel.jukeanator_engine.config.settings.SettingDefinition.Tab;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The ordered list of every application setting definition, grouped by tab.
 */
public final class ApplicationSettingsCatalog {

    /**
     * Private so the class cannot be instantiated; all state and behaviour are static.
     */
    private ApplicationSettingsCatalog() {
    }

    /** Supported values for {@code song-player.player-type}. */
    public static final List<String> PLAYER_TYPES = List.of("winamp", "vlc", "video-vlc");

    /** Common song file extensions. */
    public static final List<String> COMMON_SONG_FILE_EXTENSIONS = List.of(
            ".mp3", ".flac", ".wav", ".m4a", ".aac", ".ogg", ".opus", ".wma",
            ".aiff", ".ape", ".mpc", ".wv");

    /** Labels of the 10 equalizer bands; gains are in dB. */
    public static final List<String> EQUALIZER_BAND_LABELS =
            List.of("60", "170", "310", "600", "1K", "3K", "6K", "12K", "14K", "16K");
    /**
     * Equalizer gain bounds in dB, handed to equalizer() and stored as BigDecimal min and max on
     * the merged Volume / Equalizer definition.
     */
    public static final double EQUALIZER_MIN_DB = -20;
    public static final double EQUALIZER_MAX_DB = 20;

    /**
     * Static fields initialize in textual order, and build() reads PLAYER_TYPES for the
     * player-type choices, so this field must stay below PLAYER_TYPES; declared above it, build()
     * would see null there. The two double constants are compile-time constants and are inlined
     * regardless of position.
     */
    private static final List<SettingDefinition> ALL = build();

    /**
     * Returns the shared list produced by List.copyOf, so callers get the single instance and any
     * attempt to modify it throws UnsupportedOperationException.
     */
    public static List<SettingDefinition> all() {
        return ALL;
    }

    /**
     * Linear scan that builds a new list on each call, keeping the order in which build() added
     * the definitions. A tab with no definitions, or null, yields an empty list rather than an
     * error.
     */
    public static List<SettingDefinition> forTab(SettingDefinition.Tab tab) {
        return ALL.stream().filter(definition -> definition.tab() == tab).toList();
    }

    /**
     * Linear scan returning the first definition with an equal path; paths are unique in build(),
     * so the first is the only one. An unknown path, including null (equals(null) is false for
     * every definition), throws IllegalArgumentException with the message "Unknown setting: null"
     * in that case.
     */
    public static SettingDefinition get(String path) {
        return ALL.stream()
                .filter(definition -> definition.path().equals(path))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown setting: " + path));
    }

    /**
     * Order of the add calls is the order all() and forTab() return, so moving an entry changes
     * where it appears within its tab. Predicates are only constructed here, never evaluated, so a
     * definition may depend on a setting added further down.
     */
    private static List<SettingDefinition> build() {
        // Mutable accumulator that is copied into an unmodifiable list at the end.
        List<SettingDefinition> d = new ArrayList<>();

        // ----- Song Library -----
        d.add(new SettingDefinition("song-library.requires-metadata", Tab.SONG_LIBRARY,
                "Requires metadata",
                "Look up release year / record label for every album while scanning",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.NEXT_SCAN, null, null));
        // Plain boolean with no predicates: always enabled and visible, and no bounds, step or
        // choices.
        d.add(new SettingDefinition("song-library.disable-internet-search", Tab.SONG_LIBRARY,
                "Disable internet search",
                "Never look up album metadata or cover art on the internet while scanning",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.NEXT_SCAN, null, null));
        d.add(new SettingDefinition("song-library.use-genre", Tab.SONG_LIBRARY,
                "Use genre",
                "Organize and show the library by genre (automatically turned off if a scan finds" +
                        " no genre folder anywhere)",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.NEXT_SCAN, null, null));
        // Enabled only while song-library.use-genre is exactly Boolean.TRUE in the supplied
        // values; visibility is left null.
        d.add(new SettingDefinition("song-library.use-top-folder-for-genre", Tab.SONG_LIBRARY,
                "Use top folder for genre",
                "Take each album's genre from its top-level music folder name; when off, genre is" +
                        " the folder one level above the artist instead, wherever that happens to be nested",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.NEXT_SCAN,
                isTrue("song-library.use-genre"), null));
        // The def factory leaves bounds, step and choices empty and passes no predicates, so this
        // text field is always enabled; it takes effect with ApplyMode.LIVE.
        d.add(def(Tab.SONG_LIBRARY, "song-library.discogs.consumer-key",
                "Discogs consumer key",
                "Discogs API key for album metadata lookups ('dummy' = not set)", Control.TEXT, ApplyMode.LIVE));
        // Same shape as the key above but uses the SECRET control kind instead of TEXT.
        d.add(def(Tab.SONG_LIBRARY, "song-library.discogs.consumer-secret", "Discogs consumer secret",
                "Discogs API secret ('dummy' = not set)", Control.SECRET, ApplyMode.LIVE));
        // EXTENSIONS control with an empty choice list; the factory does not attach any predefined
        // extension list to this definition.
        d.add(def(Tab.SONG_LIBRARY, "song-library.accepted-song-file-extensions",
                "Accepted song file extensions",
                "Files with these extensions are added to the library (album tags are read where the format supports them)",
                Control.EXTENSIONS, ApplyMode.NEXT_SCAN));
        // Integer bounded 10 to 1000 inclusive with step 1, from the integer factory.
        d.add(integer(Tab.SONG_LIBRARY, "song-library.search-result-page-size",
                "Search result page size", "Number of songs/artists/albums per search results page",
                10, 1000, ApplyMode.LIVE));

        // ----- Song Queue -----
        d.add(new SettingDefinition("song-queue.reset-queue-at-startup", Tab.SONG_QUEUE,
                "Reset queue at startup", "Start with an empty song queue",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        // Enabled by a setting on the Background Music tab, which is added later; this works
        // because the predicate only reads the value map when evaluated.
        d.add(integer(Tab.SONG_QUEUE, "song-queue.minimum-number-songs-to-keep-in-queue",
                "Minimum songs to keep in queue",
                "Background music keeps at least this many songs queued (only used when background music is enabled)",
                0, 50, ApplyMode.LIVE,
                isTrue("background-music.enable-background-music")));
        d.add(integer(Tab.SONG_QUEUE, "song-queue.minimum-minutes-between-song-plays",
                "Minimum minutes between song plays", "How long before the same song may play again",
                0, 1440, ApplyMode.LIVE));
        d.add(integer(Tab.SONG_QUEUE, "song-queue.maximum-consecutive-song-plays-by-artist",
                "Maximum consecutive plays by artist", "Most songs in a row by the same artist",
                1, 50, ApplyMode.LIVE));
        // The two hour settings below depend on this flag through isFalse, not through a negated
        // isTrue.
        d.add(new SettingDefinition("song-queue.allow-explicit-songs-at-all-times",
                Tab.SONG_QUEUE, "Allow explicit songs at all times",
                "If false, explicit songs may only be queued between the begin and end hours below",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.LIVE, null, null));
        // Enabled only when the flag is exactly Boolean.FALSE; if the values function returns null
        // for it, isFalse is false and the field stays disabled, just as it would under TRUE.
        d.add(hour(Tab.SONG_QUEUE, "song-queue.allow-explicit-songs-begin",
                "Allow explicit songs from", "Start of the explicit-songs window", ApplyMode.LIVE,
                isFalse("song-queue.allow-explicit-songs-at-all-times")));
        d.add(hour(Tab.SONG_QUEUE, "song-queue.allow-explicit-songs-end",
                "Allow explicit songs until", "End of the explicit-songs window", ApplyMode.LIVE,
                isFalse("song-queue.allow-explicit-songs-at-all-times")));

        // ----- Background Music -----
        Predicate<Function<String, Object>> backgroundOn =
                isTrue("background-music.enable-background-music");
        // Predicate.and short-circuits, so when background music is not TRUE the smart-additions
        // flag is never looked up; smartOn is true only when both flags are TRUE.
        Predicate<Function<String, Object>> smartOn =
                backgroundOn.and(isTrue("background-music.enable-smart-background-music-additions"));
        d.add(new SettingDefinition("background-music.enable-background-music", Tab.BACKGROUND_MUSIC,
                "Enable background music",
                "Keeps the queue filled from BackgroundMusic.TXT in the data folder (not with line-in)",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        // Enabled only while background music is on; restart-applied like the master flag.
        d.add(new SettingDefinition("background-music.enable-smart-background-music-additions",
                Tab.BACKGROUND_MUSIC, "Enable smart additions",
                "Also play songs from the same artists/albums as the background music",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, backgroundOn, null));
        // Range 1 to 10; with a factor of 3, each background song adds three related songs.
        // Changes wait for ApplyMode.NEXT_SMART_POOL_REBUILD.
        d.add(integer(Tab.BACKGROUND_MUSIC, "background-music.smart-background-music-additions-factor",
                "Smart additions factor",
                "For every background music song, add this many songs by the same album/artist",
                1, 10, ApplyMode.NEXT_SMART_POOL_REBUILD, smartOn));
        // Begin and end hours share the 0 to 23 range from hour() and are both gated by smartOn.
        d.add(hour(Tab.BACKGROUND_MUSIC, "background-music.smart-background-music-additions-begin",
                "Smart additions from", "Start of the smart-additions window", ApplyMode.LIVE, smartOn));
        d.add(hour(Tab.BACKGROUND_MUSIC, "background-music.smart-background-music-additions-end",
                "Smart additions until", "End of the smart-additions window", ApplyMode.LIVE, smartOn));
        // Upper bound written with an underscore literal; 100_000 is the int 100000.
        d.add(integer(Tab.BACKGROUND_MUSIC, "background-music.smart-background-music-min-plays",
                "Smart additions minimum plays", "Candidate songs need at least this many plays",
                0, 100_000, ApplyMode.NEXT_SMART_POOL_REBUILD, smartOn));
        // Decimal 0 to 95 in steps of 1, each turned into BigDecimal by the decimal factory, for
        // example min becomes 0.0 and max 95.0.
        d.add(decimal(Tab.BACKGROUND_MUSIC,
                "background-music.smart-background-music-favorite-albums-percentage",
                "Favorite albums percentage",
                "Target % of smart additions taken from SmartBackgroundMusicAlbumInclusions.TXT albums",
                0, 95, 1, ApplyMode.NEXT_SMART_POOL_REBUILD, smartOn));
        // Gated only by backgroundOn, not smartOn, so it stays editable when smart additions are
        // off.
        d.add(integer(Tab.BACKGROUND_MUSIC, "background-music.cycle-boundary-holdback",
                "Cycle boundary holdback",
                "Most recently played songs held back from the start of the next cycle",
                0, 1000, ApplyMode.LIVE, backgroundOn));

        // ----- Song Player -----
        Predicate<Function<String, Object>> winamp =
                values -> "winamp".equals(values.apply("song-player.player-type"));
        // Matches either of the two player-type strings with exact, case-sensitive equality; a
        // null or any other value makes it false, so e.g. "VLC" would disable every setting gated
        // on it.
        Predicate<Function<String, Object>> vlcActive =
                values -> {
                    Object type = values.apply("song-player.player-type");
                    return "vlc".equals(type) || "video-vlc".equals(type);
                };
        // True only when vlcActive holds and the equalizer flag is TRUE; used for enabling the
        // equalizer control, while its visibility uses vlcActive alone.
        Predicate<Function<String, Object>> equalizerOn =
                vlcActive.and(isTrue("song-player.equalizer-enabled"));
        Predicate<Function<String, Object>> lineIn =
                isTrue("song-player.enable-line-in-on-silence");
        // CHOICE control whose choices are the PLAYER_TYPES list; it has no predicates because the
        // player-dependent settings below all key off its value.
        d.add(new SettingDefinition("song-player.player-type", Tab.SONG_PLAYER, "Player type",
                "winamp (Windows only), vlc, or video-vlc", Control.CHOICE, null, null, null,
                PLAYER_TYPES, ApplyMode.RESTART, null, null));
        // Enabled only while the player type equals the exact string tested by the winamp
        // predicate.
        d.add(def(Tab.SONG_PLAYER, "song-player.winamp-exe-path", "Winamp program path",
                "Full path of winamp.exe", Control.TEXT, ApplyMode.RESTART, winamp));
        // Millisecond bounds 500 to 60000, applied at restart and gated by the same predicate as
        // the program path.
        d.add(integer(Tab.SONG_PLAYER, "song-player.winamp-ipc-timeout-ms", "Winamp hang timeout (ms)",
                "A Winamp call not answered this quickly means Winamp is hung; it is restarted",
                500, 60_000, ApplyMode.RESTART, winamp));
        d.add(integer(Tab.SONG_PLAYER, "song-player.winamp-stall-seconds", "Winamp stall seconds",
                "A song that has not advanced for this many seconds is skipped; a song paused outside" +
                        " the application is resumed after this many seconds",
                5, 600, ApplyMode.RESTART, winamp));
        // Master flag for the lineIn predicate that gates the mixer-name and line-in volume
        // settings below.
        d.add(new SettingDefinition("song-player.enable-line-in-on-silence", Tab.SONG_PLAYER,
                "Enable line-in on silence",
                "Play the line-in audio input while the queue is empty (not with background music)",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        d.add(def(Tab.SONG_PLAYER, "song-player.preferred-mixer-name", "Preferred line-in input",
                "The first audio input whose name contains this text is used", Control.TEXT, ApplyMode.RESTART,
                lineIn));
        // Range 0 to 200, so values above 100 are valid and denote amplification per the
        // description.
        d.add(integer(Tab.SONG_PLAYER, "song-player.player-volume", "Player volume",
                "0 = muted, 100 = normal, 200 = double (software amplification)", 0, 200, ApplyMode.LIVE));
        d.add(integer(Tab.SONG_PLAYER, "song-player.master-volume", "Master volume",
                "Windows master volume, 0-100", 0, 100, ApplyMode.LIVE));
        d.add(integer(Tab.SONG_PLAYER, "song-player.line-in-volume", "Line-in volume",
                "0-100", 0, 100, ApplyMode.LIVE, lineIn));
        // Uses vlcActive for both enabled and visible, so with a non-matching player type the
        // checkbox is both disabled and hidden.
        d.add(new SettingDefinition("song-player.volume-normalization-enabled", Tab.SONG_PLAYER,
                "Volume normalization",
                "Evens out loud and quiet songs using VLC's normvol filter; only affects" +
                        " the next song played, not the one already playing",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.LIVE, vlcActive, vlcActive));
        // Same enabled and visible gating as volume normalization; this flag in turn feeds
        // equalizerOn.
        d.add(new SettingDefinition("song-player.equalizer-enabled", Tab.SONG_PLAYER,
                "Enable equalizer",
                "Shapes VLC's audio output with the 10-band equalizer below (useful for boosting" +
                        " the highs on old, low-bitrate MP3s)",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.LIVE, vlcActive, vlcActive));
        // Bounds come from EQUALIZER_MIN_DB and EQUALIZER_MAX_DB (-20 and 20). Enabled needs both
        // vlcActive and the equalizer flag, while visible needs only vlcActive, so it shows but is
        // disabled when the flag is off.
        d.add(equalizer(Tab.SONG_PLAYER, "song-player.equalizer-bands", "Volume / Equalizer",
                "Master, player and line-in volume (always available), plus, for vlc/video-vlc, a preamp"
                        + " and 10 equalizer bands in dB; drag a slider up to boost, down to cut",
                EQUALIZER_MIN_DB, EQUALIZER_MAX_DB, ApplyMode.LIVE, equalizerOn, vlcActive));

        // ----- User Interface -----
        Predicate<Function<String, Object>> touch =
                isTrue("user-interface.touch-indicator");
        d.add(new SettingDefinition("user-interface.always-on-top", Tab.USER_INTERFACE,
                "Always on top", "Keep the kiosk window above all other windows",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.LIVE, null, null));
        // An empty description is allowed; several definitions below pass "" as well.
        d.add(new SettingDefinition("user-interface.enable-screen-saver", Tab.USER_INTERFACE,
                "Enable screen saver", "", Control.BOOLEAN, null, null, null, List.of(),
                ApplyMode.RESTART, null, null));
        d.add(new SettingDefinition("user-interface.enable-hibernation", Tab.USER_INTERFACE,
                "Enable hibernation", "Blank the screen and stop playing between the hours below",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        // Both hibernate hours are gated by isTrue on the hibernation flag and take the hour
        // factory's fixed 0 to 23 range.
        d.add(hour(Tab.USER_INTERFACE, "user-interface.hibernate-begin", "Hibernate from", "",
                ApplyMode.RESTART, isTrue("user-interface.enable-hibernation")));
        d.add(hour(Tab.USER_INTERFACE, "user-interface.hibernate-end", "Hibernate until", "",
                ApplyMode.RESTART, isTrue("user-interface.enable-hibernation")));
        // CHAR control with no predicates, so both keystroke settings are always editable.
        d.add(def(Tab.USER_INTERFACE, "user-interface.increment-credits-key", "Bill acceptor key",
                "Keystroke sent by the bill acceptor for each $1", Control.CHAR, ApplyMode.RESTART));
        d.add(def(Tab.USER_INTERFACE, "user-interface.increment-credits-credit-card-reader-key",
                "Card reader key", "Keystroke sent by the card reader (Nayax) for each $1",
                Control.CHAR, ApplyMode.RESTART));
        d.add(new SettingDefinition("user-interface.enable-credit-card-processing", Tab.USER_INTERFACE,
                "Enable credit card processing", "The card reader key only awards credits when true",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        // Starting credits range 0 to 1000, read only at restart.
        d.add(integer(Tab.USER_INTERFACE, "user-interface.num-credits", "Starting credits",
                "Credits on the kiosk when it starts", 0, 1000, ApplyMode.RESTART));
        d.add(integer(Tab.USER_INTERFACE, "user-interface.priority-cost-multiplier",
                "Priority cost multiplier", "A priority play costs this many times a normal play",
                1, 10, ApplyMode.RESTART));
        d.add(integer(Tab.USER_INTERFACE, "user-interface.credits-per-dollar", "Credits per dollar", "",
                1, 100, ApplyMode.RESTART));
        d.add(integer(Tab.USER_INTERFACE, "user-interface.five-dollar-bonus-credits",
                "$5 bonus credits", "", 0, 100, ApplyMode.RESTART));
        d.add(integer(Tab.USER_INTERFACE, "user-interface.ten-dollar-bonus-credits",
                "$10 bonus credits", "", 0, 100, ApplyMode.RESTART));
        // The only cost setting applied LIVE; the surrounding cost settings need a restart.
        d.add(integer(Tab.USER_INTERFACE, "user-interface.web-cost-multiplier",
                "Web/Mobile cost multiplier", "Web/Mobile UI cost = kiosk cost x this value (1 = same cost)",
                1, 10, ApplyMode.LIVE));
        // Decimal 1 to 10 with step 0.1; BigDecimal.valueOf goes through Double.toString, so the
        // step is stored as exactly 0.1 rather than the longer binary expansion new
        // BigDecimal(0.1) would give.
        d.add(decimal(Tab.USER_INTERFACE, "user-interface.credit-card-cost-multiplier",
                "Card reader cost multiplier",
                "Card-reader credits = cash credits / this value, rounded up", 1, 10, 0.1,
                ApplyMode.RESTART));
        d.add(new SettingDefinition("user-interface.display-currency-for-cost", Tab.USER_INTERFACE,
                "Show cost in currency", "Show the dollar cost instead of the credit count on the kiosk",
                Control.BOOLEAN, null, null, null, List.of(), ApplyMode.RESTART, null, null));
        // From here the bool factory is used; it yields the same BOOLEAN definition as the
        // explicit constructor calls above, with no predicates.
        d.add(bool(Tab.USER_INTERFACE, "user-interface.enable-type-ahead-search",
                "Enable type-ahead search", "", ApplyMode.RESTART));
        d.add(bool(Tab.USER_INTERFACE, "user-interface.use-big-scrollbars", "Use big scroll bars",
                "Wide, touch-friendly scroll bars", ApplyMode.RESTART));
        d.add(bool(Tab.USER_INTERFACE, "user-interface.show-legacy-home-view", "Show legacy home view",
                "The Home tab starts in the Legacy view", ApplyMode.RESTART));
        d.add(bool(Tab.USER_INTERFACE, "user-interface.hide-mouse-pointer", "Hide mouse pointer",
                "Hide the pointer in the kiosk window (except on the Admin screen)", ApplyMode.RESTART));
        d.add(bool(Tab.USER_INTERFACE, "user-interface.touch-indicator", "Touch indicator",
                "Show a circle where the screen is touched (legacy serial touch screens)", ApplyMode.RESTART));
        // Diameter 10 to 300, enabled only while the touch indicator flag is TRUE.
        d.add(integer(Tab.USER_INTERFACE, "user-interface.touch-indicator-diameter",
                "Touch indicator diameter", "In pixels", 10, 300, ApplyMode.RESTART, touch));
        d.add(integer(Tab.USER_INTERFACE, "user-interface.touch-indicator-center-opacity",
                "Touch indicator opacity", "Opacity at the center, as a percentage", 0, 100,
                ApplyMode.RESTART, touch));

        // List.copyOf yields an unmodifiable list and throws NullPointerException if any element
        // is null.
        return List.copyOf(d);
    }

    /**
     * Start of an overload chain: the six-argument form adds a null enabled predicate, the
     * seven-argument form adds a null visible predicate, and the eight-argument form calls the
     * constructor. Bounds and step are always null and choices empty.
     */
    private static SettingDefinition def(Tab tab, String path, String label, String description,
                                         Control control, ApplyMode applyMode) {
        return def(tab, path, label, description, control, applyMode, null);
    }

    private static SettingDefinition def(Tab tab, String path, String label, String description,
                                         Control control, ApplyMode applyMode,
                                         Predicate<Function<String, Object>> enabledWhen) {
        return def(tab, path, label, description, control, applyMode, enabledWhen, null);
    }

    private static SettingDefinition def(Tab tab, String path, String label, String description,
                                         Control control, ApplyMode applyMode,
                                         Predicate<Function<String, Object>> enabledWhen,
                                         Predicate<Function<String, Object>> visibleWhen) {
        return new SettingDefinition(path, tab, label, description, control, null, null, null,
                List.of(), applyMode, enabledWhen, visibleWhen);
    }

    /**
     * Same chain pattern as def, fixing the control kind to BOOLEAN and delegating to def.
     */
    private static SettingDefinition bool(Tab tab, String path, String label, String description,
                                          ApplyMode applyMode) {
        return bool(tab, path, label, description, applyMode, null);
    }

    private static SettingDefinition bool(Tab tab, String path, String label, String description,
                                          ApplyMode applyMode,
                                          Predicate<Function<String, Object>> enabledWhen) {
        return def(tab, path, label, description, Control.BOOLEAN, applyMode, enabledWhen);
    }

    /**
     * Accepts both predicates and forwards them to the eight-argument def unchanged.
     */
    private static SettingDefinition bool(Tab tab, String path, String label, String description,
                                          ApplyMode applyMode,
                                          Predicate<Function<String, Object>> enabledWhen,
                                          Predicate<Function<String, Object>> visibleWhen) {
        return def(tab, path, label, description, Control.BOOLEAN, applyMode, enabledWhen, visibleWhen);
    }

    /**
     * Fixed bounds 0 to 23 with step 1 and HOUR control; only the enabled predicate can be set,
     * visibility is always null.
     */
    private static SettingDefinition hour(Tab tab, String path, String label, String description,
                                          ApplyMode applyMode,
                                          Predicate<Function<String, Object>> enabledWhen) {
        return new SettingDefinition(path, tab, label, description, Control.HOUR, 0, 23, 1,
                List.of(), applyMode, enabledWhen, null);
    }

    /**
     * Shortcut that forwards with a null enabled predicate.
     */
    private static SettingDefinition integer(Tab tab, String path, String label, String description,
                                             int min, int max, ApplyMode applyMode) {
        return integer(tab, path, label, description, min, max, applyMode, null);
    }

    /**
     * INT control with the given inclusive bounds, step fixed at 1, no choices and no visibility
     * predicate.
     */
    private static SettingDefinition integer(Tab tab, String path, String label, String description,
                                             int min, int max, ApplyMode applyMode,
                                             Predicate<Function<String, Object>> enabledWhen) {
        return new SettingDefinition(path, tab, label, description, Control.INT, min, max, 1,
                List.of(), applyMode, enabledWhen, null);
    }

    /**
     * Shortcut that forwards with a null enabled predicate.
     */
    private static SettingDefinition decimal(Tab tab, String path, String label, String description,
                                             double min, double max, double step, ApplyMode applyMode) {
        return decimal(tab, path, label, description, min, max, step, applyMode, null);
    }

    /**
     * Converts bounds and step with BigDecimal.valueOf, so a bound of 1 is stored as 1.0 and a
     * step of 0.1 as 0.1.
     */
    private static SettingDefinition decimal(Tab tab, String path, String label, String description,
                                             double min, double max, double step, ApplyMode applyMode,
                                             Predicate<Function<String, Object>> enabledWhen) {
        return new SettingDefinition(path, tab, label, description, Control.DECIMAL,
                BigDecimal.valueOf(min), BigDecimal.valueOf(max), BigDecimal.valueOf(step),
                List.of(), applyMode, enabledWhen, null);
    }

    /** The merged Volume / Equalizer control; min/max are gains in dB and no step is set. */
    private static SettingDefinition equalizer(Tab tab, String path, String label, String description,
                                               double min, double max, ApplyMode applyMode,
                                               Predicate<Function<String, Object>> enabledWhen,
                                               Predicate<Function<String, Object>> visibleWhen) {
        // Unlike the numeric factories, both enabled and visible predicates are forwarded, which
        // lets the control stay visible while disabled.
        return new SettingDefinition(path, tab, label, description, Control.EQUALIZER,
                BigDecimal.valueOf(min), BigDecimal.valueOf(max), null,
                List.of(), applyMode, enabledWhen, visibleWhen);
    }

    /**
     * True only for the Boolean.TRUE object; a null, missing value or the string "true" evaluates
     * to false.
     */
    private static Predicate<Function<String, Object>> isTrue(String path) {
        return values -> Boolean.TRUE.equals(values.apply(path));
    }

    /**
     * True only for Boolean.FALSE, so for a null value both isTrue and isFalse are false; isFalse
     * is therefore not the negation of isTrue.
     */
    private static Predicate<Function<String, Object>> isFalse(String path) {
        return values -> Boolean.FALSE.equals(values.apply(path));
    }
}
