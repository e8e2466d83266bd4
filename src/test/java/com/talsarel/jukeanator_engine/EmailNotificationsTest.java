/*
 * Starts a master whose mail goes to an in-process SMTP server on loopback and whose location
 * commands go to a recording gateway, then triggers each kind of mail by publishing events or
 * posting a form. Each test waits for the expected number of received messages and checks
 * recipients and body text; the mailbox is emptied before every test. Mobile purchases are also
 * checked for the command pushed to their location, including the offline case where the failure
 * is logged but the receipt is still sent. Log lines are checked through captured standard output.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talsarel.jukeanator_engine.domain.financialledger.dto.LocalMobileTransactionDto;
import com.talsarel.jukeanator_engine.domain.financialledger.event.JukeboxSplitFinalizedEvent;
import com.talsarel.jukeanator_engine.domain.financialledger.event.MobilePurchaseRecordedEvent;
import com.talsarel.jukeanator_engine.domain.location.exception.LocationOfflineException;
import com.talsarel.jukeanator_engine.domain.location.service.SlaveCommandGateway;
import com.talsarel.jukeanator_engine.domain.user.event.VerificationEmailRequestedEvent;

import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;

/** The master's mails, sent to an SMTP server on loopback, and the push of mobile purchases to their location. */
@ExtendWith(OutputCaptureExtension.class)
class EmailNotificationsTest {

   /**
    * Port 0 with dynamicPort lets the server take a free port; the master reads it from
    * getSmtp().getPort() at startup.
    */
   static final GreenMail SMTP = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
   /**
    * Filled from the gateway's calling thread and read with a timeout by the test, hence a
    * blocking queue.
    */
   static final BlockingQueue<List<Object>> COMMANDS = new LinkedBlockingQueue<>();

   @TempDir
   static Path dir;
   static ConfigurableApplicationContext master;

   /** Takes the location machines' place: records each command, location 9 is offline. */
   static class RecordingGateway {
      /**
       * Primary so it wins over the application's own SlaveCommandGateway; it reaches the context
       * through spring.main.sources.
       */
      @Bean
      @Primary
      SlaveCommandGateway recordingSlaveCommandGateway() {
         return (locationId, command, payload) -> {
            // Throws before recording, so an offline location leaves COMMANDS unchanged.
            if (locationId == 9) {
               throw new LocationOfflineException(locationId);
            }
            // Stored as [locationId, command, payload] so a test can compare all three with
            // containsExactly.
            COMMANDS.add(List.of(locationId, command, payload));
         };
      }
   }

   @BeforeAll
   static void startMaster() {
      // Started first so its port is known when the master's arguments are built.
      SMTP.start();
      master = JukeanatorEngineApplication.start("--app.mode=master", "--server.address=127.0.0.1", "--server.port=0",
            "--app.data-dir=" + dir.resolve("data"), "--app.config-file=" + dir.resolve("application.yml"),
            "--spring.main.sources=" + RecordingGateway.class.getName(),
            "--spring.mail.host=127.0.0.1", "--spring.mail.port=" + SMTP.getSmtp().getPort(),
            "--email.from-address=jukebox@master.example",
            "--email.financial-ledger-recipients=books@master.example,owner@master.example",
            "--license-server.feedback-recipients=help@master.example");
   }

   @AfterAll
   static void stop() {
      master.close();
      SMTP.stop();
   }

   @BeforeEach
   void emptyMailboxes() throws Exception {
      // Messages are kept across tests, so each test starts from an empty server for its counts to
      // hold.
      SMTP.purgeEmailFromAllMailboxes();
   }

   @Test
   void verificationMailCarriesTheLinkAndExpiry() throws Exception {
      final Instant expiry = Instant.parse("2031-05-06T07:08:09Z");
      master.publishEvent(new VerificationEmailRequestedEvent("ann@guest.example", "Ann",
            "http://localhost/verify?token=abc123", expiry));

      final MimeMessage mail = onlyMail();
      assertThat(recipients(mail)).containsExactly("ann@guest.example");
      assertThat(mail.getFrom()[0].toString()).isEqualTo("jukebox@master.example");
      assertThat(mail.getContent().toString()).contains("Ann", "http://localhost/verify?token=abc123", expiry.toString());
   }

   @Test
   void feedbackFormIsMailedToTheFeedbackRecipients() throws Exception {
      // Form body is URL encoded: %40 decodes to the at sign, plus to a space and %21 to the
      // exclamation mark, giving the text checked below.
      final HttpResponse<Void> sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
            "http://127.0.0.1:" + master.getEnvironment().getProperty("local.server.port") + "/FrontController?command=feedback"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("email=visitor%40bar.example&comments=More+jazz%21")).build(),
            HttpResponse.BodyHandlers.discarding());
      // A 302 redirect is the answer to a successful submission; the body is discarded.
      assertThat(sent.statusCode()).isEqualTo(302);

      final MimeMessage mail = onlyMail();
      assertThat(recipients(mail)).containsExactly("help@master.example");
      assertThat(mail.getContent().toString()).contains("visitor@bar.example", "More jazz!");
   }

   @Test
   void finalizedSplitPeriodIsSummarizedToTheLedgerRecipients(final CapturedOutput output) throws Exception {
      // The event carries only the period id, so the row with id 41 is written straight into the
      // table for the listener to load.
      new JdbcTemplate(master.getBean(DataSource.class)).update("insert into jukebox_split_period (persistent_identity,"
            + " location_id, jukebox_display_name, period_start, period_end, gross_amount, location_share, operator_share)"
            + " values (41, 7, 'Blue Bar', date '2031-01-01', date '2031-03-31', 1200.00, 480.00, 720.00)");

      master.publishEvent(new JukeboxSplitFinalizedEvent(41));
      // The server stores one copy per recipient, so two ledger recipients mean two messages to
      // wait for.
      final MimeMessage mail = mailTo(2);
      assertThat(recipients(mail)).containsExactly("books@master.example", "owner@master.example");
      assertThat(mail.getContent().toString()).contains("Blue Bar", "2031-01-01", "2031-03-31", "1200.00", "480.00",
            "720.00");

      // An unknown period mails nothing and says so.
      SMTP.purgeEmailFromAllMailboxes();
      // No row has id 42.
      master.publishEvent(new JukeboxSplitFinalizedEvent(42));
      awaitOutput(output, "Finalized split period 42 not found");
      // Checked once the log line appears.
      assertThat(SMTP.getReceivedMessages()).isEmpty();
   }

   @Test
   void mobilePurchaseIsReceiptedAndPushedToItsLocation(final CapturedOutput output) throws Exception {
      final LocalMobileTransactionDto purchase = new LocalMobileTransactionDto(501, 7, "Blue Bar", "bob@guest.example",
            "Bob", new BigDecimal("2.50"), "So What", "Miles Davis", 3, Instant.parse("2031-02-03T04:05:06Z"));
      master.publishEvent(new MobilePurchaseRecordedEvent(purchase));

      // Waits up to 10 seconds; the payload pushed is the same DTO that was published.
      assertThat(COMMANDS.poll(10, TimeUnit.SECONDS)).containsExactly(7, "recordMobileTransaction", purchase);
      final MimeMessage mail = onlyMail();
      assertThat(recipients(mail)).containsExactly("bob@guest.example");
      assertThat(mail.getContent().toString()).contains("Bob", "#501", "Blue Bar", "So What", "Miles Davis", "2.50",
            "Votes: 3", "2031-02-03T04:05:06Z");

      // An offline location is logged; the purchaser still gets the receipt.
      SMTP.purgeEmailFromAllMailboxes();
      // Location 9 makes the recording gateway throw LocationOfflineException.
      master.publishEvent(new MobilePurchaseRecordedEvent(new LocalMobileTransactionDto(502, 9, "Red Bar",
            "cy@guest.example", "Cy", BigDecimal.ONE, "Blue in Green", "Bill Evans", 1, Instant.now())));
      awaitOutput(output, "Could not push mobile purchase 502 to locationId 9");
      // The exception's own message is logged along with the failure.
      assertThat(output.getOut()).contains("Location is offline: 9");
      assertThat(recipients(onlyMail())).containsExactly("cy@guest.example");
   }

   static MimeMessage onlyMail() throws InterruptedException {
      return mailTo(1);
   }

   /** The one message sent, delivered once per recipient. */
   static MimeMessage mailTo(final int recipients) throws InterruptedException {
      // Polls every 100 ms for up to 10 seconds until at least the expected count arrives; hasSize
      // then fails on too few or too many, and the first copy is returned.
      for (int i = 0; i < 100 && SMTP.getReceivedMessages().length < recipients; i++) {
         Thread.sleep(100);
      }
      assertThat(SMTP.getReceivedMessages()).hasSize(recipients);
      return SMTP.getReceivedMessages()[0];
   }

   static List<String> recipients(final MimeMessage mail) throws Exception {
      return Arrays.stream(mail.getAllRecipients()).map(Object::toString).toList();
   }

   static void awaitOutput(final CapturedOutput output, final String text) throws InterruptedException {
      // Same 10 second polling as mailTo, on the captured standard output.
      for (int i = 0; i < 100 && !output.getOut().contains(text); i++) {
         Thread.sleep(100);
      }
      assertThat(output.getOut()).contains(text);
   }
}
