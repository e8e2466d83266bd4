/*
 * Starts the license server in master mode once for the whole class and drives it only over HTTP,
 * through the admin JSON API and the kiosk-facing /FrontController commands. All tests share one
 * running context, one temporary data directory and one FEEDBACK list, so each test uses its own
 * emails and serials to keep its customers apart. The helpers form one chain: createCustomer and
 * provision feed into admin or command, both of which go through call and then send. send reads
 * the port from whichever context master holds at that moment, which is what lets the restart test
 * swap in a new context mid-run.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyCrypto;
import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyResponses;
import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;
import com.talsarel.jukeanator_engine.domain.license.legacy.SubscriptionQuarter;
import com.talsarel.jukeanator_engine.domain.licenseserver.event.ContactFeedbackSubmittedEvent;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;

/** The master (license server) as the program starts it, called over HTTP. */
class LicenseServerMasterTest {

   /**
    * Expected paid quarters are computed in this zone, and the jar's modified time is set in it,
    * so the server's replies must be judged against the same clock.
    */
   static final ZoneId ZONE = ZoneId.of("America/Detroit");
   static final ObjectMapper JSON = new ObjectMapper();
   static final HttpClient HTTP = HttpClient.newHttpClient();
   /**
    * The listener fills this from server threads while the test thread reads it, so the list has
    * to be safe for concurrent use.
    */
   static final List<ContactFeedbackSubmittedEvent> FEEDBACK = new CopyOnWriteArrayList<>();

   @TempDir
   static Path dir;
   static ConfigurableApplicationContext master;

   @BeforeAll
   static void startMaster() throws Exception {
      // The downloads files must exist before start(), because the build size, build date and
      // /temp replies are all read from this directory.
      final Path jar = Files.createDirectories(dir.resolve("downloads/temp")).resolve("MP3Jukeboxx.jar");
      // The size reply is the file length, so these 1234 zero bytes are why getjukeanatorbuildsize
      // answers "1234".
      Files.write(jar, new byte[1234]);
      // The time is noon, so the calendar day stays the same in any zone within twelve hours of
      // this one.
      Files.setLastModifiedTime(jar, FileTime.from(ZonedDateTime.of(2024, 3, 5, 12, 0, 0, 0, ZONE).toInstant()));
      Files.writeString(dir.resolve("downloads/temp/notes.txt"), "release notes");
      master = start();
   }

   static ConfigurableApplicationContext start() {
      // Port 0 lets the server pick a free port; send later reads the actual port from
      // local.server.port.
      final ConfigurableApplicationContext context = JukeanatorEngineApplication.start("--app.mode=master",
            "--server.address=127.0.0.1", "--server.port=0", "--app.data-dir=" + dir.resolve("data"),
            "--app.config-file=" + dir.resolve("application.yml"),
            "--license-server.downloads-dir=" + dir.resolve("downloads"),
            "--license-server.latest-engine-version=2.1",
            "--license-server.engine-download-url=http://localhost/engine.war",
            "--license-server.feedback-recipients=owner@jukebox.example,help@jukebox.example");
      // Feedback arrives wrapped as a payload event, so the listener unwraps it and keeps only
      // ContactFeedbackSubmittedEvent payloads.
      context.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
         if (event instanceof PayloadApplicationEvent<?> p && p.getPayload() instanceof ContactFeedbackSubmittedEvent f) {
            FEEDBACK.add(f);
         }
      });
      return context;
   }

   @AfterAll
   static void stopMaster() {
      // This closes whichever context is current, including the one that
      // customersAndMachinesSurviveARestart started.
      master.close();
   }

   @Test
   void adminApiManagesCustomersAndMachines() throws Exception {
      final JsonNode created = admin("POST", "/customers", 201, "{\"email\":\"Owner@Admin.example\","
            + "\"customerName\":\"Admin Bar\",\"passcode\":\"pw\",\"licenseType\":\"c\",\"availableLicenses\":2}");
      final int id = created.get("id").asInt();
      // The create call normalises its input: the email comes back in lower case and the licence
      // type letter in upper case.
      assertThat(created.get("email").asText()).isEqualTo("owner@admin.example");
      assertThat(created.get("licenseType").asText()).isEqualTo("C");
      // A missing required field or an unknown id is refused.
      assertThat(call("POST", "/api/admin/licenses/customers", "{\"email\":\"nopass@admin.example\","
            + "\"customerName\":\"No Pass\",\"licenseType\":\"C\"}").statusCode()).isEqualTo(500);
      // The refused create left no customer behind, so a search for it returns an empty array.
      assertThat(admin("GET", "/customers?q=nopass", 200, null)).isEmpty();
      assertThat(call("GET", "/api/admin/licenses/customers/99999", null).statusCode()).isEqualTo(404);
      assertThat(call("PUT", "/api/admin/licenses/machines/99999", "{}").statusCode()).isEqualTo(404);

      // The name search ignores case, and the space reaches the server as %20 through send.
      assertThat(admin("GET", "/customers?q=ADMIN BAR", 200, null)).extracting(c -> c.get("id").asInt())
            .containsExactly(id);
      // A PUT that carries only notes leaves the other fields as they were, as the customerName
      // check below shows.
      final JsonNode updated = admin("PUT", "/customers/" + id, 200, "{\"notes\":\"back room\"}");
      assertThat(updated.get("notes").asText()).isEqualTo("back room");
      assertThat(updated.get("customerName").asText()).isEqualTo("Admin Bar");
      // Adding licences is cumulative: the 2 available plus 3 added gives 5.
      assertThat(admin("POST", "/customers/" + id + "/add-licenses", 200, "{\"count\":3}")
            .get("availableLicenses").asInt()).isEqualTo(5);
      assertThat(admin("POST", "/customers/" + id + "/revoke", 200, "{\"revoked\":true}").get("revoked").asBoolean())
            .isTrue();
      assertThat(admin("POST", "/customers/" + id + "/revoke", 200, "{\"revoked\":false}").get("revoked").asBoolean())
            .isFalse();

      // Provisioning creates the customer's first machine, so machines.get(0) below is that
      // machine.
      provision("owner@admin.example", "pw", "ADM-1");
      final JsonNode machine = admin("GET", "/customers/" + id, 200, null).get("machines").get(0);
      final SubscriptionQuarter now = SubscriptionQuarter.current(ZONE);
      final JsonNode moved = admin("PUT", "/machines/" + machine.get("id").asInt(), 200,
            "{\"locationName\":\"Patio\",\"lastPaidQuarter\":\"" + now + "\"}");
      assertThat(moved.get("locationName").asText()).isEqualTo("Patio");
      // A machine already paid up to now extends from its own quarter, so 2 more quarters gives
      // now+2.
      assertThat(admin("POST", "/machines/" + machine.get("id").asInt() + "/extend", 200, "{\"quarters\":2}")
            .get("lastPaidQuarter").asText()).isEqualTo(now.plus(2).toString());
   }

   @Test
   void provisionGivesAKeyOnlyForLicencesLeftAndNotToTheRevoked() throws Exception {
      // Letter R yields CR-tier keys, as the key check below shows; the customer starts with a
      // single licence.
      final int id = createCustomer("keys@bar.example", "R", 1);
      final HttpResponse<byte[]> key = provision("keys@bar.example", "pw", "KEY-1");
      assertThat(key.headers().firstValue("Content-Type")).hasValue("application/octet-stream");
      assertThat(key.body()).isEqualTo(LegacyCrypto.licenseKeyBytes(LicenseTier.CR, "KEY-1"));
      final JsonNode customer = admin("GET", "/customers/" + id, 200, null);
      // The one licence was used up by KEY-1, and that machine is paid four quarters ahead.
      assertThat(customer.get("availableLicenses").asInt()).isZero();
      assertThat(customer.get("machines").get(0).get("lastPaidQuarter").asText())
            .isEqualTo(SubscriptionQuarter.current(ZONE).plus(4).toString());

      // The same serial within its paid period gets its key again without a licence, by POST and
      // with the passcode hash in upper case.
      final HttpResponse<byte[]> again = send("POST", "/FrontController", "application/x-www-form-urlencoded",
            "command=provision&customerEmail=keys@bar.example&serialNumber=KEY-1&passcode="
                  + LegacyCrypto.sha1Hex("pw").toUpperCase());
      // The reply is the same key bytes, which shows the passcode hash is compared without regard
      // to case.
      assertThat(again.body()).isEqualTo(key.body());
      // Zero licences remain, so a new serial is refused with a plain text reply rather than a
      // key.
      assertThat(text(provision("keys@bar.example", "pw", "KEY-2")))
            .isEqualTo("No more available licenses for given customer email: keys@bar.example");
      assertThat(text(provision("keys@bar.example", "wrong", "KEY-1")))
            .startsWith("Incorrect credentials");

      // Revoking the customer blocks even a serial that already holds a key; later, revoking only
      // the machine does the same.
      admin("POST", "/customers/" + id + "/revoke", 200, "{\"revoked\":true}");
      assertThat(text(provision("keys@bar.example", "pw", "KEY-1"))).startsWith("REVOKED");
      admin("POST", "/customers/" + id + "/revoke", 200, "{\"revoked\":false}");
      final int machineId = admin("GET", "/customers/" + id, 200, null).get("machines").get(0).get("id").asInt();
      admin("PUT", "/machines/" + machineId, 200, "{\"revoked\":true}");
      assertThat(text(provision("keys@bar.example", "pw", "KEY-1"))).startsWith("REVOKED");
   }

   @Test
   void ascapRepliesWithThePaidQuarterUntilRevoked() throws Exception {
      final int id = createCustomer("ascap@bar.example", "A", 1);
      provision("ascap@bar.example", "pw", "SN 7");
      // The expected plaintext is the URL-encoded serial followed directly by the quarter text,
      // for example the serial's encoded form followed by the quarter four ahead of now.
      final String paid = LegacyResponses.urlEncode("SN 7") + SubscriptionQuarter.current(ZONE).plus(4);
      // A known machine's reply is hex that decrypts to that plaintext; an unknown serial gets the
      // plain ERROR text instead.
      assertThat(LegacyCrypto.decryptHex(text(command("ascap", "serialNumber", "SN 7")))).isEqualTo(paid);
      assertThat(text(command("ascap", "serialNumber", "SN-UNKNOWN"))).isEqualTo(LegacyResponses.ERROR);

      final int machineId = admin("GET", "/customers/" + id, 200, null).get("machines").get(0).get("id").asInt();
      admin("PUT", "/machines/" + machineId, 200, "{\"revoked\":true}");
      // A revoked machine or a revoked customer gets REVOKED; clearing the machine flag brings the
      // encrypted reply back.
      assertThat(text(command("ascap", "serialNumber", "SN 7"))).isEqualTo(LegacyResponses.REVOKED);
      admin("PUT", "/machines/" + machineId, 200, "{\"revoked\":false}");
      assertThat(LegacyCrypto.decryptHex(text(command("ascap", "serialNumber", "SN 7")))).isEqualTo(paid);
      admin("POST", "/customers/" + id + "/revoke", 200, "{\"revoked\":true}");
      assertThat(text(command("ascap", "serialNumber", "SN 7"))).isEqualTo(LegacyResponses.REVOKED);
   }

   @Test
   void heartbeatRecordsTheMachineAndTheCustomerNameComesBack() throws Exception {
      // A heartbeat from an email the server has not seen auto-creates a customer; the licence
      // type is sent as CR's wire code.
      assertThat(text(command("heartbeat", "serialNumber", "HB-1", "customerEmail", "beat@bar.example",
            "customerName", "Zoë’s Bar", "licenseType", Integer.toString(LicenseTier.CR.getWireCode()),
            "appVersion", "1.4", "appMode", "kiosk"))).isEqualTo(LegacyResponses.OK);
      // The search also matches a machine's serial number, which finds the auto-created customer.
      final JsonNode customer = admin("GET", "/customers?q=HB-1", 200, null).get(0);
      assertThat(customer.get("licenseType").asText()).isEqualTo("R");
      assertThat(customer.get("autoCreated").asBoolean()).isTrue();
      // An auto-created customer gets no licences, and the heartbeat machine starts with a count
      // of 1.
      assertThat(customer.get("availableLicenses").asInt()).isZero();
      final JsonNode machine = customer.get("machines").get(0);
      assertThat(machine.get("clientKind").asText()).isEqualTo("ENGINE");
      assertThat(machine.get("appVersion").asText()).isEqualTo("1.4");
      assertThat(machine.get("heartbeatCount").asInt()).isEqualTo(1);

      // The name holds characters outside ISO-8859-1, and it survives the encodeText/decodeText
      // reply path that text() applies.
      assertThat(text(command("getcustomername", "customerEmail", "beat@bar.example"))).isEqualTo("Zoë’s Bar");
      assertThat(text(command("getcustomername", "customerEmail", "nobody@bar.example")))
            .isEqualTo(LegacyResponses.INVALID_CUSTOMER_NAME);
      // A heartbeat without customerEmail is refused before anything is recorded.
      assertThat(text(command("heartbeat", "serialNumber", "HB-2"))).isEqualTo(LegacyResponses.INVALID_CUSTOMER_EMAIL);
   }

   @Test
   void downloadsAndVersionsComeFromTheDownloadsDirAndSettings() throws Exception {
      assertThat(text(command("getjukeanatorbuildsize"))).isEqualTo("1234");
      // The date reply comes from the jar's modified time set in startMaster, formatted
      // month-day-year.
      assertThat(text(command("getjukeanatorbuilddate"))).isEqualTo("03-05-2024");
      // The version reply joins the latest-engine-version and engine-download-url settings with
      // '|'.
      assertThat(text(command("getengineversion"))).isEqualTo("2.1|http://localhost/engine.war");
      // /temp/ paths are served from the downloads/temp directory; a file that does not exist
      // gives 404.
      assertThat(new String(call("GET", "/temp/notes.txt", null).body(), StandardCharsets.UTF_8))
            .isEqualTo("release notes");
      assertThat(call("GET", "/temp/missing.txt", null).statusCode()).isEqualTo(404);
   }

   @Test
   void feedbackPublishesTheContactFormAndPagesRedirect() throws Exception {
      // The body is form-encoded, so the server must decode %40 and + before it publishes the
      // event.
      final HttpResponse<byte[]> sent = send("POST", "/FrontController?command=feedback",
            "application/x-www-form-urlencoded", "email=visitor%40x.example&comments=Great+jukebox%21");
      assertThat(sent.statusCode()).isEqualTo(302);
      assertThat(sent.headers().firstValue("Location").orElseThrow()).endsWith("/contact.html");
      // The recipients are the comma-separated feedback-recipients setting, split into a list in
      // the same order.
      assertThat(FEEDBACK).contains(new ContactFeedbackSubmittedEvent(
            List.of("owner@jukebox.example", "help@jukebox.example"), "visitor@x.example", "Great jukebox!"));

      // Page commands redirect to static pages: FAQ matches regardless of case, and an unknown
      // command goes to the root.
      assertThat(command("FAQ").headers().firstValue("Location").orElseThrow()).endsWith("/faq.html");
      assertThat(command("nosuchpage").headers().firstValue("Location").orElseThrow()).endsWith("/");
      // The old JSP path is a permanent 301 with a relative Location, unlike the 302 command
      // redirects.
      final HttpResponse<byte[]> jsp = call("GET", "/feedback.jsp", null);
      assertThat(jsp.statusCode()).isEqualTo(301);
      assertThat(jsp.headers().firstValue("Location")).hasValue("/contact.html");
      // The /servlet prefix is accepted as the same controller.
      assertThat(call("GET", "/servlet/FrontController?command=order", null).headers().firstValue("Location")
            .orElseThrow()).endsWith("/order.html");
      // A query that embeds the path is handled from there on; with no query after it, as no command.
      assertThat(call("GET", "/FrontController?x=1/FrontController?command=faq", null).headers().firstValue("Location")
            .orElseThrow()).endsWith("/faq.html");
      assertThat(call("GET", "/FrontController?x=1/FrontController", null).headers().firstValue("Location")
            .orElseThrow()).endsWith("/");
   }

   @Test
   void paidQuartersStayWithinFourQuartersAhead() throws Exception {
      // A heartbeat-created machine starts with no paid quarter.
      command("heartbeat", "serialNumber", "Q-1", "customerEmail", "quarters@bar.example");
      final String machine = "/machines/"
            + admin("GET", "/customers?q=Q-1", 200, null).get(0).get("machines").get(0).get("id").asInt();
      final SubscriptionQuarter now = SubscriptionQuarter.current(ZONE);

      // Quarters more than four ahead are rejected; with no mapping for the error, the response is
      // a 500.
      assertThat(call("PUT", "/api/admin/licenses" + machine, "{\"lastPaidQuarter\":\"" + now.plus(5) + "\"}")
            .statusCode()).isEqualTo(500);
      // A quarter number outside 1 to 4 is rejected as malformed.
      assertThat(call("PUT", "/api/admin/licenses" + machine, "{\"lastPaidQuarter\":\"5Q2027\"}").statusCode())
            .isEqualTo(500);
      // Extending by zero quarters is rejected.
      assertThat(call("POST", "/api/admin/licenses" + machine + "/extend", "{\"quarters\":0}").statusCode())
            .isEqualTo(500);
      // An unpaid or lapsed machine extends from the current quarter, a paid one from its quarter.
      assertThat(admin("POST", machine + "/extend", 200, "{\"quarters\":1}").get("lastPaidQuarter").asText())
            .isEqualTo(now.plus(1).toString());
      // Setting the quarter to now-2 makes the machine lapsed, so the next extend counts from now:
      // now+1, not now-1.
      admin("PUT", machine, 200, "{\"lastPaidQuarter\":\"" + now.plus(-2) + "\"}");
      assertThat(admin("POST", machine + "/extend", 200, "{\"quarters\":1}").get("lastPaidQuarter").asText())
            .isEqualTo(now.plus(1).toString());
      // Starting from now+1, three more quarters reach now+4, the upper limit; one more would be
      // now+5 and is refused.
      assertThat(admin("POST", machine + "/extend", 200, "{\"quarters\":3}").get("lastPaidQuarter").asText())
            .isEqualTo(now.plus(4).toString());
      assertThat(call("POST", "/api/admin/licenses" + machine + "/extend", "{\"quarters\":1}").statusCode())
            .isEqualTo(500);
      // A blank quarter clears the paid quarter, and the reply shows it as an empty string.
      assertThat(admin("PUT", machine, 200, "{\"lastPaidQuarter\":\" \"}").get("lastPaidQuarter").asText()).isEmpty();
   }

   @Test
   void customersAndMachinesSurviveARestart() throws Exception {
      // The customer has 3 licences; provisioning KEPT-1 uses one, so 2 must remain after the
      // restart.
      final int id = createCustomer("kept@bar.example", "P", 3);
      provision("kept@bar.example", "pw", "KEPT-1");
      // The new context reuses the same data directory and is assigned to master, so later calls
      // and stopMaster reach it.
      master.close();
      master = start();
      final JsonNode kept = admin("GET", "/customers/" + id, 200, null);
      assertThat(kept.get("availableLicenses").asInt()).isEqualTo(2);
      assertThat(kept.get("machines").get(0).get("serialNumber").asText()).isEqualTo("KEPT-1");
      // Letter P yields NC-tier keys; re-provisioning the same serial still returns its key after
      // the restart.
      assertThat(provision("kept@bar.example", "pw", "KEPT-1").body())
            .isEqualTo(LegacyCrypto.licenseKeyBytes(LicenseTier.NC, "KEPT-1"));
   }

   /**
    * The email doubles as the customer name and the passcode is always "pw", so provision(email,
    * "pw", …) authenticates.
    */
   static int createCustomer(final String email, final String letter, final int licences) throws Exception {
      return admin("POST", "/customers", 201, "{\"email\":\"" + email + "\",\"customerName\":\"" + email
            + "\",\"passcode\":\"pw\",\"licenseType\":\"" + letter + "\",\"availableLicenses\":" + licences + "}")
            .get("id").asInt();
   }

   static HttpResponse<byte[]> provision(final String email, final String passcode, final String serial)
         throws Exception {
      // The passcode is sent as its SHA-1 hex, never as plain text.
      return command("provision", "customerEmail", email, "passcode", LegacyCrypto.sha1Hex(passcode),
            "serialNumber", serial);
   }

   /** A GET of /FrontController with the command and name/value pairs. */
   static HttpResponse<byte[]> command(final String command, final String... params) throws Exception {
      // The command itself is not URL-encoded, and params must come in name/value pairs; an odd
      // count throws ArrayIndexOutOfBoundsException.
      final StringBuilder query = new StringBuilder("/FrontController?command=" + command);
      for (int i = 0; i < params.length; i += 2) {
         query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
      }
      return call("GET", query.toString(), null);
   }

   /** A text reply as the kiosk reads it. */
   static String text(final HttpResponse<byte[]> response) {
      // Replies are read as ISO-8859-1 bytes and then passed through decodeText, so encoded
      // non-Latin-1 text comes back whole.
      return LegacyResponses.decodeText(new String(response.body(), StandardCharsets.ISO_8859_1));
   }

   static JsonNode admin(final String method, final String path, final int status, final String body)
         throws Exception {
      final HttpResponse<byte[]> response = call(method, "/api/admin/licenses" + path, body);
      // The method and path label the assertion, so a wrong status shows which call failed; the
      // body is parsed as JSON even on the 201 create.
      assertThat(response.statusCode()).as(method + " " + path).isEqualTo(status);
      return JSON.readTree(response.body());
   }

   static HttpResponse<byte[]> call(final String method, final String path, final String jsonBody) throws Exception {
      return send(method, path, "application/json", jsonBody);
   }

   static HttpResponse<byte[]> send(final String method, final String path, final String type, final String body)
         throws Exception {
      // The port is looked up on every call, so requests follow master to whichever port the
      // restarted server picked.
      final String port = master.getEnvironment().getProperty("local.server.port");
      // Only spaces are escaped, because URI.create rejects a raw space; any other unsafe
      // character must already be encoded by the caller.
      return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path.replace(" ", "%20")))
            .header("Content-Type", type)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofByteArray());
   }
}
