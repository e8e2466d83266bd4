/*
 * Drives ApplicationSettingsManager inside a fully started kiosk. A save is expected to convert
 * the raw values to their catalog types, write them to the external YAML, apply them to the live
 * property beans, and announce them in one event; a restart reads them back. Refused batches must
 * leave both the file and the live values untouched. When the YAML path cannot be written, save
 * throws, and saveOrApplyInMemory applies the values for the run only with a warning. Both tests
 * start the kiosk through startKiosk on the per-test folder, so a restart inside a test sees that
 * test's own YAML.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talsarel.jukeanator_engine.config.settings.ApplicationSettingsCatalog;
import com.talsarel.jukeanator_engine.config.settings.ApplicationSettingsChangedEvent;
import com.talsarel.jukeanator_engine.config.settings.ApplicationSettingsManager;
import com.talsarel.jukeanator_engine.config.settings.SettingDefinition;
import com.talsarel.jukeanator_engine.domain.songplayer.config.SongPlayerProperties;
import com.talsarel.jukeanator_engine.ui.config.JukeANatorUserInterfaceProperties;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/** The kiosk's settings editor backend: read, save, refuse, and keep for the run. */
class KioskSettingsTest {

    @TempDir
    Path dir;

    /**
     * Same data folder and YAML on every call within a test, so a second start reads what the
     * first one saved.
     */
    private ConfigurableApplicationContext startKiosk() {
        return JukeanatorEngineApplication.start("--app.data-dir=" + dir.resolve("data"),
                "--app.config-file=" + dir.resolve("application.yml"),
                "--server.address=127.0.0.1", "--server.port=0");
    }

    @Test
    void savedSettingsAreWrittenAppliedAnnouncedAndReadBackAfterARestart() throws Exception {
        Map<String, Object> changed = new LinkedHashMap<>();
        // Eleven numbers, mixed ints and doubles. The assertions expect the first, 3, to become
        // the preamp 3.0 and the other ten to become the bands, all as doubles.
        changed.put("song-player.equalizer-bands", List.of(3, -1, 2, 0, 4.5, 5, -6, 7, 8, 9, 10));
        changed.put("song-queue.minimum-minutes-between-song-plays", " 30 ");
        changed.put("user-interface.increment-credits-key", "5");
        changed.put("song-library.accepted-song-file-extensions", List.of("MP3", ".Opus"));
        changed.put("background-music.smart-background-music-favorite-albums-percentage", "12.50");
        changed.put("user-interface.credit-card-cost-multiplier", "1.5");
        changed.put("song-library.discogs.consumer-secret", "s3cret");
        Map<String, Object> saved;

        try (ConfigurableApplicationContext kiosk = startKiosk()) {
            ApplicationSettingsManager manager = kiosk.getBean(ApplicationSettingsManager.class);
            List<Object> events = new ArrayList<>();
            kiosk.addApplicationListener(ApplicationListener.forPayload(events::add));

            // containsExactlyElementsOf also checks order, so the values must come back in catalog
            // order with every catalog path present.
            assertThat(manager.currentValues().keySet())
                    .containsExactlyElementsOf(ApplicationSettingsCatalog.all().stream().map(SettingDefinition::path).toList());

            // A null applyWarning means the save reached the file rather than falling back to
            // memory.
            assertThat(manager.save(changed).applyWarning()).isNull();
            saved = manager.currentValues();

            // The raw inputs come back typed. " 30 " is trimmed to the integer 30, and "5" becomes
            // the char '5'. "MP3" and ".Opus" become ".mp3" and ".opus". "12.50" becomes
            // BigDecimal 12.5, and since BigDecimal equality includes scale, 12.50 would not
            // match.
            assertThat(saved).containsEntry("song-queue.minimum-minutes-between-song-plays", 30)
                    .containsEntry("user-interface.increment-credits-key", '5')
                    .containsEntry("song-library.accepted-song-file-extensions", List.of(".mp3", ".opus"))
                    .containsEntry("background-music.smart-background-music-favorite-albums-percentage", new BigDecimal("12.5"));
            // The new values reach the live property beans in the same run, without a restart.
            SongPlayerProperties player = kiosk.getBean(SongPlayerProperties.class);
            assertThat(player.getEqualizerPreamp()).isEqualTo(3.0);
            assertThat(player.getEqualizerBands()).containsExactly(-1.0, 2.0, 0.0, 4.5, 5.0, -6.0, 7.0, 8.0, 9.0, 10.0);
            assertThat(kiosk.getBean(JukeANatorUserInterfaceProperties.class).getCreditCardCostMultiplier())
                    .isEqualByComparingTo("1.5");
            // Exactly one change event, listing every saved path and no others.
            assertThat(events).filteredOn(ApplicationSettingsChangedEvent.class::isInstance).singleElement()
                    .satisfies(event -> assertThat(((ApplicationSettingsChangedEvent) event).paths())
                            .containsExactlyInAnyOrderElementsOf(changed.keySet()));
            assertThat(Files.readString(dir.resolve("application.yml"))).contains("minimum-minutes-between-song-plays: 30");
        }

        try (ConfigurableApplicationContext kiosk = startKiosk()) {
            // After a restart the values read back from the YAML equal those seen right after the
            // save.
            assertThat(kiosk.getBean(ApplicationSettingsManager.class).currentValues()).isEqualTo(saved);
        }
    }

    @Test
    void refusedSavesWriteNothingAndAnUnwritableFileKeepsTheValuesForTheRunOnly() throws Exception {
        Path configFile = dir.resolve("application.yml");
        // Seeds the YAML so the kiosk starts with 45 instead of the default.
        Files.writeString(configFile, "song-queue:\n  minimum-minutes-between-song-plays: 45\n");

        try (ConfigurableApplicationContext kiosk = startKiosk()) {
            ApplicationSettingsManager manager = kiosk.getBean(ApplicationSettingsManager.class);
            Map<String, Object> before = manager.currentValues();
            assertThat(before).containsEntry("song-queue.minimum-minutes-between-song-plays", 45);
            String file = Files.readString(configFile);

            // Out of range, equal credit keys (the card reader key stays '2'), an equalizer without
            // all its bands, and background music together with line-in on silence.
            for (Map<String, Object> refused : List.<Map<String, Object>>of(
                    Map.of("song-library.search-result-page-size", 9, "song-queue.minimum-minutes-between-song-plays", 50),
                    Map.of("user-interface.increment-credits-key", "2", "song-queue.minimum-minutes-between-song-plays", 50),
                    Map.of("song-player.equalizer-bands", List.of(0, 1, 2)),
                    Map.of("song-player.equalizer-bands", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 21)),
                    Map.of("background-music.enable-background-music", true, "song-player.enable-line-in-on-silence", true))) {
                assertThatThrownBy(() -> manager.save(refused)).isInstanceOf(IllegalArgumentException.class);
            }
            assertThat(Files.readString(configFile)).isEqualTo(file);
            assertThat(manager.currentValues()).isEqualTo(before);

            // A folder where the file was cannot be replaced by the write.
            Files.delete(configFile);
            // A directory with a child now sits at the config path, so the write cannot replace it
            // with a file.
            Files.createDirectories(configFile.resolve("in-the-way"));
            Map<String, Object> change = Map.of("song-queue.minimum-minutes-between-song-plays", 50);

            // A write failure is an IllegalStateException, unlike the IllegalArgumentException for
            // refused values, and it still leaves the live values unchanged.
            assertThatThrownBy(() -> manager.save(change)).isInstanceOf(IllegalStateException.class);
            assertThat(manager.currentValues()).isEqualTo(before);

            // The fallback applies the valid change in memory and returns a warning that it will
            // not survive a restart.
            assertThat(manager.saveOrApplyInMemory(change).applyWarning()).contains("lost on restart");
            assertThat(manager.currentValues()).containsEntry("song-queue.minimum-minutes-between-song-plays", 50);
        }
    }
}
