package com.talsarel.jukeanator_engine.domain.licenseserver.controller;

import com.talsarel.jukeanator_engine.domain.license.legacy.LegacyResponses;
import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;
import com.talsarel.jukeanator_engine.domain.licenseserver.config.LicenseServerProperties;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.LegacyClientRequest;
import com.talsarel.jukeanator_engine.domain.licenseserver.dto.ProvisionOutcome;
import com.talsarel.jukeanator_engine.domain.licenseserver.event.ContactFeedbackSubmittedEvent;
import com.talsarel.jukeanator_engine.domain.licenseserver.service.LicenseServerService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The legacy license-server command protocol ({@code /FrontController?command=X})
 * and redirects for the old .jsp page URLs.
 *
 * <p>This class owns only the plain-text HTTP plumbing (parameter decode,
 * ISO-8859-1 writing); protocol decisions live in LicenseServerService.
 */
@Controller
@ConditionalOnProperty(name = "app.mode", havingValue = "master")
public class LegacyFrontController {
  private static final Logger log =
      LoggerFactory.getLogger(LegacyFrontController.class);

  /** Legacy jukebox jar name. */
  static final String LEGACY_JAR_NAME = "MP3Jukeboxx.jar";

  /** Page commands that redirect to a static .html page of the same name. */
  private static final Set<String> PAGE_COMMANDS = Set.of("features", "faq",
      "order", "contact", "licensing", "screenshots", "photos",
      "conversionkits", "comparison_matrix", "howto", "performing_upgrade",
      "privacy_policy", "return_policy", "terms_and_conditions");

  private final LicenseServerService licenseServerService;
  private final LicenseServerProperties properties;
  private final ApplicationEventPublisher events;

  public LegacyFrontController(LicenseServerService licenseServerService,
      LicenseServerProperties properties, ApplicationEventPublisher events) {
    this.licenseServerService = licenseServerService;
    this.properties = properties;
    this.events = events;
  }

  @RequestMapping(path = { "/FrontController", "/servlet/FrontController" },
      method = { RequestMethod.GET, RequestMethod.POST })
  public void handle(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // A query string that embeds a literal /FrontController path is
    // forwarded from that path onward.
    String rawQuery = request.getQueryString();

    // A query such as x=1/FrontController?command=heartbeat is re-dispatched as
    // /FrontController?command=heartbeat, so the part before the marker is dropped.
    if (rawQuery != null) {
      int pathIdx = rawQuery.indexOf("/FrontController");

      if (pathIdx >= 0) {
        String target = rawQuery.substring(pathIdx);
        int queryIdx = target.indexOf('?');
        String targetPath = (queryIdx >= 0 ? target.substring(0, queryIdx)
            : target);

        // Forwarding happens only when the path ends exactly at the marker and a query follows it,
        // so /FrontControllerX falls through to normal command handling, and so does a bare marker
        // (a forward with no query of its own keeps this one and would forward again endlessly).
        if ("/FrontController".equals(targetPath) && queryIdx >= 0) {
          String targetQuery = target.substring(queryIdx);
          request.getRequestDispatcher("/FrontController" + targetQuery)
              .forward(request, response);
          return;
        }
      }
    }

    String commandParam = request.getParameter("command");
    // A missing command becomes "home", which is not a case here, so it redirects to /. Matching
    // ignores case and surrounding whitespace.
    String command = (commandParam == null ? "home"
        : commandParam.trim().toLowerCase(Locale.ROOT));

    switch (command) {

      case "provision":
        provision(request, response);
        break;

      case "ascap":
        writeText(response, licenseServerService.checkSubscription(
            clientRequest(request)));
        break;

      case "heartbeat":
        writeText(response, licenseServerService.heartbeat(
            clientRequest(request)));
        break;

      case "getcustomername":
        writeText(response, licenseServerService.getCustomerName(
            clientRequest(request)));
        break;

      case "getjukeanatorbuilddate":
        writeText(response, legacyJarBuildDate());
        break;

      case "getjukeanatorbuildsize":
        writeText(response, legacyJarBuildSize());
        break;

      case "getengineversion":
        writeText(response, engineVersion());
        break;

      case "feedback":
        feedback(request, response);
        break;

      default:
        // Page commands redirect to the static page of the same name,
        // everything else to home.
        response.sendRedirect(PAGE_COMMANDS.contains(command)
            ? "/" + command + ".html" : "/");
        break;
    }
  }

  /** Permanently redirects old .jsp page URLs to their .html pages. */
  @GetMapping("/{page:[A-Za-z_]+}.jsp")
  public void legacyJsp(@PathVariable String page,
      HttpServletResponse response) {

    // The path pattern only admits letters and underscores, so the page name cannot contain
    // slashes or dots.
    String p = page.toLowerCase(Locale.ROOT);
    String target = PAGE_COMMANDS.contains(p) ? "/" + p + ".html"
        // feedback.jsp goes to the contact page.
        : "feedback".equals(p) ? "/contact.html" : "/";

    // The status and Location header are set directly to give a permanent 301, since sendRedirect
    // would send a temporary redirect.
    response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
    response.setHeader("Location", target);
  }

  private void provision(HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    // The passcode gets one more layer of URL decoding on top of legacyParam.
    String passcode = legacyDecode(legacyParam(request, "passcode"));
    ProvisionOutcome outcome = licenseServerService.provision(
        clientRequest(request), passcode);

    // A failed provision returns its message as encoded text rather than an HTTP error status.
    if (!outcome.isSuccess()) {
      writeText(response, outcome.message());
      return;
    }

    // The license key is sent as a raw binary body.
    byte[] key = outcome.licenseKey();
    response.setContentType("application/octet-stream");
    // The content length is set from the key's byte count so the client can read an exact binary
    // length.
    response.setContentLength(key.length);
    try (OutputStream out = response.getOutputStream()) {
      out.write(key);
      out.flush();
    }
  }

  private void feedback(HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    // The contact form goes to the configured feedback recipients.
    events.publishEvent(new ContactFeedbackSubmittedEvent(
        properties.getFeedbackRecipients(), request.getParameter("email"),
        request.getParameter("comments")));
    response.sendRedirect("/contact.html");
  }

  /**
   * getjukeanatorbuilddate: mtime of the legacy jar, formatted MM-dd-yyyy in
   * the configured time zone; the epoch date when the jar is missing.
   */
  String legacyJarBuildDate() {
    Path jar = legacyJarPath();
    long modified = 0;

    try {

      // A missing jar or an IO failure leaves modified at 0, so the reply is the epoch date,
      // 01-01-1970 in UTC, and may show 12-31-1969 in zones west of UTC.
      if (jar != null && Files.isRegularFile(jar)) {
        modified = Files.getLastModifiedTime(jar).toMillis();
      }
    } catch (IOException e) {
      log.warn("Could not read legacy jar timestamp {}: {}", jar,
          e.getMessage());
    }

    // A new SimpleDateFormat is created per call because the class is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
    format.setTimeZone(TimeZone.getTimeZone(properties.getTimeZone()));
    return format.format(new Date(modified));
  }

  /** getjukeanatorbuildsize: the legacy jar's byte size ("0" if missing). */
  String legacyJarBuildSize() {
    Path jar = legacyJarPath();

    try {
      return jar == null || !Files.isRegularFile(jar) ? "0"
          : Long.toString(Files.size(jar));
    } catch (IOException e) {
      // An IO failure is reported as "0", the same reply a client gets when the jar is missing.
      return "0";
    }
  }

  /**
   * getengineversion: "version|downloadurl" for engine auto-update. Empty body
   * means no engine update is advertised.
   */
  private String engineVersion() {
    String version = properties.getLatestEngineVersion();

    if (version == null || version.isBlank()) {
      return "";
    }

    String url = (properties.getEngineDownloadUrl() == null ? ""
        : properties.getEngineDownloadUrl());

    // With version 2.1 and no URL the reply is "2.1|". Both parts are trimmed.
    return version.trim() + "|" + url.trim();
  }

  private Path legacyJarPath() {
    // An explicit legacyJarPath wins. Otherwise the path is downloadsDir/temp/MP3Jukeboxx.jar, or
    // null when neither is set.
    if (properties.getLegacyJarPath() != null
        && !properties.getLegacyJarPath().isBlank()) {
      return Path.of(properties.getLegacyJarPath());
    }

    if (properties.getDownloadsDir() == null
        || properties.getDownloadsDir().isBlank()) {
      return null;
    }

    return Path.of(properties.getDownloadsDir(), "temp", LEGACY_JAR_NAME);
  }

  private static LegacyClientRequest clientRequest(
      HttpServletRequest request) {

    return new LegacyClientRequest(legacyParam(request, "serialNumber"),
        LicenseTier.normalizeWireLicenseType(legacyParam(request,
            "licenseType")),
        legacyParam(request, "customerEmail"),
        legacyParam(request, "customerName"),
        orEmpty(legacyParam(request, "locationName")),
        orEmpty(legacyParam(request, "buildDate")),
        legacyParam(request, "appVersion"),
        legacyParam(request, "appMode"));
  }

  /** Request parameter with one more layer of URL decoding applied. */
  static String legacyParam(HttpServletRequest request, String name) {
    return legacyDecode(request.getParameter(name));
  }

  static String legacyDecode(String value) {
    if (value == null) {
      return null;
    }

    try {
      // Decoding also turns '+' into a space. A malformed escape such as "%zz" throws here, and
      // the still-encoded value is returned unchanged instead.
      return URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return value;
    }
  }

  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }

  /** Writes the encoded text as an ISO-8859-1 text/html body. */
  static void writeText(HttpServletResponse response, String text)
      throws IOException {

    // Characters outside ISO-8859-1 are replaced during getBytes. The content length is computed
    // from the encoded bytes, not from the string length.
    byte[] body = LegacyResponses.encodeText(text).getBytes(
        StandardCharsets.ISO_8859_1);
    response.setContentType("text/html;charset=ISO-8859-1");
    response.setContentLength(body.length);

    try (OutputStream out = response.getOutputStream()) {
      out.write(body);
      out.flush();
    }
  }
}
