/*
 * Starts one master engine on loopback for the whole class and kiosks pointed at it, then checks
 * the updater's decisions and what it leaves in the updates folder. The first test makes the kiosk
 * believe it runs from a war by swapping java.class.path while it starts, then drives
 * checkAndDownload by hand through each result as the test rewrites the master's checksum file.
 * The second test starts kiosks with updates disabled or with no master and checks the log line
 * and that no executor was created. Both share the master and the temporary folder.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.talsarel.jukeanator_engine.domain.autoupdate.AutoUpdateProperties;
import com.talsarel.jukeanator_engine.domain.autoupdate.AutoUpdateScheduler;
import com.talsarel.jukeanator_engine.domain.autoupdate.AutoUpdater;
import com.talsarel.jukeanator_engine.domain.autoupdate.AutoUpdater.Result;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** A kiosk started from its war stages newer builds that its master serves under /temp. */
@ExtendWith(OutputCaptureExtension.class)
class AutoUpdateTest {

    static final String WAR = AutoUpdateProperties.DEFAULT_WAR_NAME;
    /**
     * Fixed time set on the served file so the staged copy's modification time can be compared
     * exactly.
     */
    static final Instant PUBLISHED = Instant.parse("2026-11-02T10:15:30Z");

    @TempDir
    static Path dir;
    static ConfigurableApplicationContext master;
    static String masterUrl;

    @BeforeAll
    static void startMaster() throws Exception {
        // The master serves files from the temp subfolder of its downloads folder, so it must
        // exist before the master starts.
        Files.createDirectories(dir.resolve("downloads/temp"));
        // Port 0 picks a free port; the one chosen is read back from local.server.port to build
        // masterUrl.
        master = JukeanatorEngineApplication.start("--app.mode=master",
                "--server.address=127.0.0.1", "--server.port=0", "--app.data-dir=" + dir.resolve("master"),
                "--app.config-file=" + dir.resolve("master.yml"),
                "--license-server.downloads-dir=" + dir.resolve("downloads"));
        masterUrl = "http://127.0.0.1:" + master.getEnvironment().getProperty("local.server.port") + "/";
    }

    @AfterAll
    static void stopMaster() {
        master.close();
    }

    /**
     * Each kiosk name gets its own data folder and config file, so kiosks started by different
     * tests share no state; the extra options follow the common ones.
     */
    private ConfigurableApplicationContext startKiosk(String name, String... options) {
        String[] args = { "--app.data-dir=" + dir.resolve(name), "--app.config-file=" + dir.resolve(name + ".yml"),
                "--server.address=127.0.0.1", "--server.port=0" };
        return JukeanatorEngineApplication.start(Stream.concat(Stream.of(args), Stream.of(options)).toArray(String[]::new));
    }

    @Test
    void aKioskStartedFromItsWarStagesTheNewerBuildItsMasterServes(CapturedOutput output) throws Exception {
        Path install = Files.createDirectories(dir.resolve("install"));
        Path running = install.resolve(WAR);
        Files.writeString(running, "build 1");
        Path served = dir.resolve("downloads/temp").resolve(WAR);
        Files.writeString(served, "build 2");
        Files.setLastModifiedTime(served, FileTime.from(PUBLISHED));
        Path checksum = dir.resolve("downloads/temp").resolve(WAR + ".sha256");
        Path staged = install.resolve("updates").resolve(WAR);

        String classPath = System.getProperty("java.class.path");
        // The kiosk works out its install folder from java.class.path, so pointing it at the war
        // makes install/updates the download target.
        System.setProperty("java.class.path", running.toString());
        try (ConfigurableApplicationContext kiosk = startKiosk("kiosk", "--app.master-instance-url=" + masterUrl)) {
            // Restored as soon as the context is up; the finally block restores it as well if
            // startup throws.
            System.setProperty("java.class.path", classPath);
            assertThat(output.getOut()).contains("Automatic updates: checking daily at 3:00; downloads go to " + install.resolve("updates"));
            // Reads the updater out of the scheduler's private field so checks run on demand
            // instead of at the scheduled time.
            AutoUpdater updater = (AutoUpdater) ReflectionTestUtils.getField(kiosk.getBean(AutoUpdateScheduler.class), "updater");

            // Checksum in sha256sum form, hash, two spaces, file name; a matching download is
            // staged and keeps the served file's time.
            Files.writeString(checksum, sha256("build 2") + "  " + WAR + "\n");
            assertThat(updater.checkAndDownload()).isEqualTo(Result.DOWNLOADED);
            assertThat(staged).hasContent("build 2");
            assertThat(Files.getLastModifiedTime(staged).toInstant()).isEqualTo(PUBLISHED);
            // A second check with the same build already staged downloads nothing.
            assertThat(updater.checkAndDownload()).isEqualTo(Result.ALREADY_DOWNLOADED);
            assertThat(staged).hasContent("build 2");

            // The master serves the running build again.
            Files.writeString(checksum, sha256("build 1"));
            assertThat(updater.checkAndDownload()).isEqualTo(Result.UP_TO_DATE);
            assertThat(install.resolve("updates")).isEmptyDirectory();

            Files.writeString(checksum, sha256("build 3"));
            // The hash matches no build: the download is rejected and nothing is kept in updates.
            assertThat(updater.checkAndDownload()).isEqualTo(Result.CHECKSUM_MISMATCH);
            assertThat(install.resolve("updates")).isEmptyDirectory();

            Files.delete(checksum);
            assertThat(updater.checkAndDownload()).isEqualTo(Result.NO_CHECKSUM);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
    }

    @Test
    void withUpdatesOffOrNoMasterTheKioskStaysIdleAndSaysWhy(CapturedOutput output) {
        try (ConfigurableApplicationContext kiosk = startKiosk("off", "--app.master-instance-url=" + masterUrl,
                "--auto-update.enabled=false")) {
            assertThat(output.getOut()).contains("Automatic updates are off (auto-update.enabled: false)");
            // A null executor shows no update check was scheduled.
            assertThat(ReflectionTestUtils.getField(kiosk.getBean(AutoUpdateScheduler.class), "executor")).isNull();
        }
        try (ConfigurableApplicationContext kiosk = startKiosk("no-master")) {
            assertThat(output.getOut()).contains("Automatic updates are off: neither auto-update.download-url nor "
                    + "app.master-instance-url is set");
            assertThat(ReflectionTestUtils.getField(kiosk.getBean(AutoUpdateScheduler.class), "executor")).isNull();
        }
    }

    private static String sha256(String content) throws Exception {
        // Lowercase hex of the SHA-256 of the UTF-8 bytes, the form written into the checksum
        // file.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
