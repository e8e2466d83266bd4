/*
 * Boots the whole program through its own start method on loopback with a random port, and checks
 * the one-time import of an older install and the /get-app redirect. The first test builds a
 * legacy folder and starts a kiosk that converts it into the data folder and the external YAML. It
 * then restarts with the same arguments to show the import does not repeat. The second test starts
 * a master and checks that the redirect picks the store by user agent, with getApp finding the
 * bound port in the running context.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

class JukeanatorEngineApplicationTest {

   @TempDir
   Path dir;

   @Test
   void kioskStartMigratesALegacyInstallOnceAndRedirectsToTheApp() throws Exception {
      final Path legacy = Files.createDirectories(dir.resolve("legacy"));
      final Path music = Files.createDirectories(dir.resolve("music"));
      Files.writeString(legacy.resolve("JukeANator.properties"), "ScanPaths = " + music + "\n"
            + "CreditsPer = 4\nCustomerEmail = owner@bar.example\nUseBigScrollBars = true\n");
      Files.write(legacy.resolve("JukeANator.CTL"), new byte[16]);
      Files.writeString(legacy.resolve("ExtendCode.CTL"), "code");
      // One play-count line. The test expects the 12 to be kept, the two middle fields dropped,
      // and the relative path Rock/a.mp3 joined onto the scan path, giving "12
      // <music>/Rock/a.mp3".
      Files.writeString(legacy.resolve("CDStats.TXT"), "12 0 3 Rock/a.mp3\n");
      // The admin password file is a Java-serialized array of the bytes 1 to 16, which the kiosk
      // is expected to store as the 32-character lower-case hex string checked in admin.md5.
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(legacy.resolve("AdminPwd.CTL")))) {
         out.writeObject(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
      }
      final Path data = dir.resolve("data");
      final Path config = dir.resolve("application.yml");
      // Port 0 lets the server take any free port. Both starts use the same config file, so the
      // restart reads the YAML the migration wrote.
      final String[] args = { "--legacy-dir=" + legacy, "--app.data-dir=" + data, "--app.config-file=" + config,
            "--server.address=127.0.0.1", "--server.port=0",
            "--mobile-app.ios-store-url=https://apps.example/ios" };

      try (ConfigurableApplicationContext kiosk = JukeanatorEngineApplication.start(args)) {
         assertThat(kiosk.isActive()).isTrue();
         assertThat(data.resolve("LegacyMigration.DONE")).exists();
         assertThat(data.resolve("JukeANator.CTL")).exists();
         assertThat(data.resolve("ExtendCode.CTL")).exists();
         assertThat(data.resolve("CDStats.TXT")).hasContent("12 " + music + "/Rock/a.mp3");
         assertThat(data.resolve("admin.md5")).hasContent("0102030405060708090a0b0c0d0e0f10");
         assertThat(data.resolve("LegacyMigration.SCAN")).hasContent(music.toString());
         // The migrated settings are in the external YAML, and Spring read them back.
         assertThat(kiosk.getEnvironment().getProperty("user-interface.credits-per-dollar")).isEqualTo("4");
         assertThat(kiosk.getEnvironment().getProperty("license.customer-email")).isEqualTo("owner@bar.example");
         assertThat(kiosk.getEnvironment().getProperty("app.data-dir")).isEqualTo(data.toString());

         // An iPhone user agent gets a 302 to the configured iOS store. The default HttpClient
         // does not follow redirects, so the 302 itself comes back.
         final HttpResponse<Void> redirect = getApp(kiosk, "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)");
         assertThat(redirect.statusCode()).isEqualTo(302);
         assertThat(redirect.headers().firstValue("Location")).hasValue("https://apps.example/ios");
      }

      // The marker keeps the next start from migrating again.
      Files.delete(data.resolve("JukeANator.CTL"));
      // The legacy folder is still in place. If the migration ran again, the deleted key file
      // would reappear, so its absence shows the marker was honoured.
      try (ConfigurableApplicationContext kiosk = JukeanatorEngineApplication.start(args)) {
         assertThat(kiosk.isActive()).isTrue();
         assertThat(data.resolve("JukeANator.CTL")).doesNotExist();
      }
   }

   @Test
   void masterStartsAndRedirectsAndroidToItsStore() throws Exception {
      try (ConfigurableApplicationContext master = JukeanatorEngineApplication.start("--app.mode=master",
            "--app.data-dir=" + dir.resolve("data"), "--app.config-file=" + dir.resolve("application.yml"),
            "--server.address=127.0.0.1", "--server.port=0",
            "--mobile-app.android-store-url=https://apps.example/android")) {
         assertThat(master.isActive()).isTrue();
         assertThat(getApp(master, "Mozilla/5.0 (Linux; Android 14)").headers().firstValue("Location"))
               .hasValue("https://apps.example/android");
         // A desktop user agent matches neither store and is sent to the site root.
         assertThat(getApp(master, "Mozilla/5.0 (Windows NT 10.0)").headers().firstValue("Location"))
               .hasValue("/");
      }
   }

   /**
    * Reads the bound port from local.server.port, since port 0 was asked for. The body is
    * discarded because only the status and Location header are checked.
    */
   static HttpResponse<Void> getApp(final ConfigurableApplicationContext context, final String userAgent)
         throws Exception {
      final String port = context.getEnvironment().getProperty("local.server.port");
      return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/get-app"))
            .header("User-Agent", userAgent).build(), HttpResponse.BodyHandlers.discarding());
   }
}
