/*
 * Runs a master and a kiosk as two full application contexts on loopback and drives the kiosk's
 * LicenseService against the master over HTTP. startMasterAndKiosk creates a customer with no
 * licenses left and points the kiosk's automatic provisioning at that customer, so every attempt
 * is refused. The tests share the static contexts and run in the fixed order given by @Order: each
 * test relies on the state the earlier ones left. The fifth test closes the kiosk and replaces
 * kiosk and license with a restarted one. masterUri and startKiosk read the shared fields, so the
 * master must be started before either is used.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talsarel.jukeanator_engine.domain.license.event.PlayLimitReachedEvent;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCtlFiles;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseException;
import com.talsarel.jukeanator_engine.domain.license.service.LicenseService;
import com.talsarel.jukeanator_engine.domain.license.service.MachineIdentityProvider;
import com.talsarel.jukeanator_engine.domain.songplayer.event.SongPlaybackFinishedEvent;
import com.talsarel.jukeanator_engine.domain.songplayer.event.SongPlaybackStartedEvent;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;

/**
 * A kiosk against a master of its own on a loopback port. The kiosk has no key and gets none: it
 * runs as trial, and every provisioning attempt is one the master refuses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KioskLicenseTest {

   @TempDir
   static Path dir;

   /**
    * Static so the ordered tests share one master and one kiosk; the fifth test reassigns kiosk
    * and license after a restart.
    */
   static ConfigurableApplicationContext master;
   static ConfigurableApplicationContext kiosk;
   static LicenseService license;
   static Path kioskData;
   static Path kioskConfig;

   @BeforeAll
   static void startMasterAndKiosk() throws Exception {
      // The latest version and download URL set here are what the kiosk's status is expected to
      // report once its start-up tasks have run.
      master = JukeanatorEngineApplication.start("--app.mode=master", "--app.data-dir=" + dir.resolve("master"),
            "--app.config-file=" + dir.resolve("master.yml"), "--server.address=127.0.0.1", "--server.port=0",
            "--license-server.latest-engine-version=2.5",
            "--license-server.engine-download-url=http://localhost/engine.war");
      // A customer whose licences are all used up.
      final HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                  masterUri("/api/admin/licenses/customers"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"full@bar.example\",\"customerName\":\"Full Bar\","
                  + "\"passcode\":\"secret\",\"licenseType\":\"C\",\"availableLicenses\":0}")).build(),
            HttpResponse.BodyHandlers.ofString());
      // 201 confirms the customer exists with zero available licenses, which makes every later
      // provisioning attempt for it fail.
      assertThat(created.statusCode()).isEqualTo(201);

      kioskData = dir.resolve("kiosk");
      kioskConfig = dir.resolve("kiosk.yml");
      // The kiosk's own customer email differs from the auto-provision one. The heartbeat is
      // recorded under the kiosk's email, while provisioning is tried with the full customer's
      // credentials.
      kiosk = startKiosk("--app.master-instance-url=" + masterUri(""),
            "--license.customer-email=kiosk@bar.example",
            "--license.auto-provision-email=full@bar.example", "--license.auto-provision-passcode=secret");
      license = kiosk.getBean(LicenseService.class);
   }

   @AfterAll
   static void stop() {
      // Null checks keep the clean-up from failing when a start in startMasterAndKiosk threw
      // before both contexts existed.
      if (kiosk != null) {
         kiosk.close();
      }
      if (master != null) {
         master.close();
      }
   }

   @Test
   @Order(1)
   void startupCheckRunsAsTrialAndTheSchedulerWorksAgainstTheMaster() throws Exception {
      // The version check is the last start-up task, so provisioning and the heartbeat ran before it.
      final LicenseStatus status = awaitStatus(license, s -> "2.5".equals(s.latestEngineVersion()));

      assertThat(status.isTrial()).isTrue();
      assertThat(status.commercialEnabled()).isFalse();
      assertThat(status.machineId()).isNotNull()
            .isEqualTo(kiosk.getBean(MachineIdentityProvider.class).provisioningId());
      assertThat(status.licenseDirectory()).isEqualTo(kioskData.toString());
      assertThat(status.engineDownloadUrl()).isEqualTo("http://localhost/engine.war");
      // Automatic provisioning was tried while in trial, and the master's refusal is the message.
      assertThat(status.messageCode()).isEqualTo("004");
      assertThat(status.message()).isEqualTo("Automatic license provisioning failed: "
            + "No more available licenses for given customer email: full@bar.example");
      // The refused provisioning leaves no key file in the kiosk's data folder.
      assertThat(kioskData.resolve("JukeANator.CTL")).doesNotExist();

      // The heartbeat reached the master, which recorded this machine for the kiosk's email.
      final JsonNode customer = new ObjectMapper().readTree(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                  masterUri("/api/admin/licenses/customers?q="
                        + URLEncoder.encode("kiosk@bar.example", StandardCharsets.UTF_8))).build(),
            HttpResponse.BodyHandlers.ofString()).body()).get(0);
      assertThat(customer.get("email").asText()).isEqualTo("kiosk@bar.example");
      assertThat(customer.get("availableLicenses").asInt()).isZero();
      final JsonNode machine = customer.get("machines").get(0);
      assertThat(machine.get("serialNumber").asText()).isEqualTo(status.machineId());
      assertThat(machine.get("clientKind").asText()).isEqualTo("ENGINE");
      assertThat(machine.get("appMode").asText()).isEqualTo("kiosk");
      // A positive count shows at least one heartbeat reached the master.
      assertThat(machine.get("heartbeatCount").asInt()).isPositive();
   }

   @Test
   @Order(2)
   void provisionIsRefusedAndWritesNothing() {
      // Refused by the kiosk itself: the master would answer a missing email with another message.
      assertThatThrownBy(() -> license.provision(" ", "secret", null)).isInstanceOf(LicenseException.class)
            .hasMessage("Please enter your registered email address and passcode.");
      assertThatThrownBy(() -> license.provision("full@bar.example", " ", null)).isInstanceOf(LicenseException.class)
            .hasMessage("Please enter your registered email address and passcode.");

      // Wrong passcode and no licenses left are refused by the master. The master's messages come
      // through the LicenseException unchanged.
      assertThatThrownBy(() -> license.provision("full@bar.example", "wrong", "Main Street"))
            .isInstanceOf(LicenseException.class)
            .hasMessage("Incorrect credentials given for customer email: full@bar.example");
      assertThatThrownBy(() -> license.provision("full@bar.example", "secret", "Main Street"))
            .isInstanceOf(LicenseException.class)
            .hasMessage("No more available licenses for given customer email: full@bar.example");

      // After four refusals nothing has changed. No key file exists, the status is still trial,
      // the customer email is the kiosk's own, and the location is unset even though Main Street
      // was passed.
      assertThat(kioskData.resolve("JukeANator.CTL")).doesNotExist();
      assertThat(license.getStatus().isTrial()).isTrue();
      assertThat(license.getCustomerEmail()).isEqualTo("kiosk@bar.example");
      assertThat(license.getLocationName()).isNull();
   }

   @Test
   @Order(3)
   void importLicenseFileTakesOnlyAJukeANatorCtlOfThisMachine() throws Exception {
      // The right size but the wrong file name: the name is checked before the contents are read.
      final Path otherName = Files.write(dir.resolve("license.lic"), new byte[16]);
      assertThatThrownBy(() -> license.importLicenseFile(otherName)).isInstanceOf(LicenseException.class)
            .hasMessage("Please choose your JukeANator.CTL license file.");

      final Path damaged = dir.resolve("damaged/JukeANator.CTL");
      Files.createDirectories(damaged.getParent());
      // The right name, but contents that do not parse as a license file.
      Files.writeString(damaged, "not a license");
      assertThatThrownBy(() -> license.importLicenseFile(damaged)).isInstanceOf(LicenseException.class)
            .hasMessage("JukeANator.CTL is not a valid license file.");

      // A well-formed key file whose bytes are no key of this machine.
      final Path foreign = dir.resolve("foreign/JukeANator.CTL");
      LegacyCtlFiles.writeLicenseKey(foreign, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
      assertThatThrownBy(() -> license.importLicenseFile(foreign)).isInstanceOf(LicenseException.class)
            .hasMessageStartingWith("JukeANator.CTL was issued for a different computer.");

      assertThat(kioskData.resolve("JukeANator.CTL")).doesNotExist();
      assertThat(license.getStatus().isTrial()).isTrue();
   }

   @Test
   @Order(4)
   void playbackPastTheTiersLimitPublishesPlayLimitReachedOnce() {
      // Collects every PlayLimitReachedEvent the kiosk publishes from here on.
      final List<PlayLimitReachedEvent> reached = new CopyOnWriteArrayList<>();
      // Plain objects published through publishEvent arrive wrapped in a PayloadApplicationEvent,
      // so the listener unwraps the payload to match the domain event.
      kiosk.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
         if (event instanceof PayloadApplicationEvent<?> payload
               && payload.getPayload() instanceof PlayLimitReachedEvent limit) {
            reached.add(limit);
         }
      });
      // The limit comes from the current trial features rather than a fixed number, so the test
      // follows whatever the tier allows.
      final int max = license.getFeatures().maxPlaysPerRun();

      // With a max of 3, three starts publish nothing. The fourth start publishes
      // PlayLimitReachedEvent(3, 3), and the four finish/start pairs after it publish nothing
      // more.
      for (int i = 0; i < max; ++i) {
         kiosk.publishEvent(new SongPlaybackStartedEvent());
      }
      assertThat(reached).isEmpty();

      kiosk.publishEvent(new SongPlaybackStartedEvent());
      assertThat(reached).containsExactly(new PlayLimitReachedEvent(max, max));

      for (int i = 0; i < max + 1; ++i) {
         kiosk.publishEvent(new SongPlaybackFinishedEvent());
         kiosk.publishEvent(new SongPlaybackStartedEvent());
      }
      assertThat(reached).hasSize(1);
   }

   @Test
   @Order(5)
   void registrationDetailsAndAgreementAreKeptAcrossARestart() throws Exception {
      license.updateRegistrationDetails("owner@bar.example", "Bar Owner", "Main Street");
      // Accepting with false records only the plain agreement. The later call with true adds the
      // commercial one.
      license.acceptAgreement(false);
      assertThat(license.isAgreementAccepted()).isTrue();
      assertThat(license.isCommercialAgreementAccepted()).isFalse();
      license.acceptAgreement(true);
      assertThat(license.isCommercialAgreementAccepted()).isTrue();
      // Closed first so the restart reuses the same data folder and YAML without two contexts
      // holding them.
      kiosk.close();

      // Restarted without a master: the saved settings are read back from the external YAML, and
      // the server-facing start-up tasks, automatic provisioning included, are skipped.
      kiosk = startKiosk("--license.auto-provision-email=full@bar.example", "--license.auto-provision-passcode=secret");
      license = kiosk.getBean(LicenseService.class);

      assertThat(license.getCustomerEmail()).isEqualTo("owner@bar.example");
      assertThat(license.getCustomerName()).isEqualTo("Bar Owner");
      assertThat(license.getLocationName()).isEqualTo("Main Street");
      assertThat(license.isAgreementAccepted()).isTrue();
      assertThat(license.isCommercialAgreementAccepted()).isTrue();

      // Without a master URL, a manual provision fails with the unreachable-server message.
      assertThatThrownBy(() -> license.provision("full@bar.example", "secret", null))
            .isInstanceOf(LicenseException.class)
            .hasMessage("The license server could not be reached. Please check the internet connection and try again.");
      // Gives any background start-up task time to set a status message. None should appear, since
      // the server-facing tasks are skipped.
      Thread.sleep(1_500);
      assertThat(license.getStatus().messageCode()).isNull();
      assertThat(license.getStatus().isTrial()).isTrue();
   }

   /**
    * Every kiosk start in this class shares kioskData and kioskConfig, with the common arguments
    * placed before the test's own.
    */
   static ConfigurableApplicationContext startKiosk(final String... args) {
      final String[] common = { "--app.data-dir=" + kioskData, "--app.config-file=" + kioskConfig,
            "--server.address=127.0.0.1", "--server.port=0" };
      final String[] all = new String[common.length + args.length];
      System.arraycopy(common, 0, all, 0, common.length);
      System.arraycopy(args, 0, all, common.length, args.length);
      return JukeanatorEngineApplication.start(all);
   }

   /**
    * The master took a random port, so the URI is built from its local.server.port.
    */
   static URI masterUri(final String path) {
      return URI.create("http://127.0.0.1:" + master.getEnvironment().getProperty("local.server.port") + path);
   }

   /**
    * Polls up to 300 times, 100 ms apart, so about 30 seconds, and returns a fresh status once the
    * condition holds. fail is generic, which lets its result be returned as a LicenseStatus.
    */
   static LicenseStatus awaitStatus(final LicenseService service, final Predicate<LicenseStatus> condition)
         throws InterruptedException {
      for (int i = 0; i < 300; ++i) {
         if (condition.test(service.getStatus())) {
            return service.getStatus();
         }
         Thread.sleep(100);
      }
      return fail("The license status never got there: " + service.getStatus());
   }
}
