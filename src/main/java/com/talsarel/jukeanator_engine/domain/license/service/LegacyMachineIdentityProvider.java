/*
 * Gathers up to three hardware-derived ids once per instance and caches them in an immutable Ids
 * record behind double-checked locking. candidateIds returns the non-blank ids in a fixed order
 * with duplicates removed. provisioningId picks a single id, preferring the motherboard id, then
 * the registry GUID, then the MAC. Each Windows probe launches an external process, parses its
 * text with a static, package-visible parser, and is wrapped by safely so that exceptions and
 * blank results become null. Because the cache is filled even when every probe fails, failed
 * probes are never retried for the same instance.
 */
package com.talsarel.jukeanator_engine.domain.license.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The legacy machine identity. On Windows it shells out to {@code reg query} (the network-card
 * GUID) and {@code ipconfig /all} (the first physical MAC) and runs the bundled, CRC-checked
 * {@code diskid32.exe} (the motherboard id); elsewhere it falls back to the first MAC reported
 * by the JVM's network interfaces.
 *
 * <p>Candidate order: the registry GUID, then the {@code ipconfig} MAC, then the motherboard id.
 * All probes are best-effort and never throw &#0151; a failed probe is logged and contributes
 * nothing to {@link #candidateIds()}.
 */
public class LegacyMachineIdentityProvider implements MachineIdentityProvider {

  private static final Logger log = LoggerFactory.getLogger(LegacyMachineIdentityProvider.class);

  /**
   * Queried recursively with /s, so the output lists every numbered subkey header followed by its
   * values.
   */
  static final String NETWORK_CARDS_KEY =
          "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\NetworkCards";

  /** The CRC32 of {@code diskid32.exe} builds this engine trusts. */
  private static final long DISKID32_CRC_1 = 4_224_116_446L;
  /**
   * Either CRC value is accepted; any other file contents are rejected before the executable is
   * run.
   */
  private static final long DISKID32_CRC_2 = 396_496_930L;

  /** The {@code ipconfig /all} field that precedes the NIC's MAC. */
  private static final String IPCONFIG_MARKER = "Physical Address. . . . . . . . . :";

  /**
   * Matches a subkey header such as HKEY_LOCAL_MACHINE\...\NetworkCards\7 and captures the subkey
   * number, here 7.
   */
  private static final Pattern REG_KEY_LINE =
          Pattern.compile("^HKEY_LOCAL_MACHINE\\\\.*\\\\NetworkCards\\\\(\\d+)\\s*$");
  /**
   * Matches an indented ServiceName REG_SZ line; the lazy group plus the trailing \s* drops
   * trailing whitespace from the captured value.
   */
  private static final Pattern REG_SERVICE_NAME_LINE =
          Pattern.compile("^\\s+ServiceName\\s+REG_SZ\\s+(.+?)\\s*$");

  private final List<Path> diskId32Locations;
  private final boolean windows;
  /**
   * Volatile so the fully built Ids published inside the synchronized block is visible to threads
   * that read it without locking.
   */
  private volatile Ids ids;

  /**
   * @param diskId32Locations directories that may hold {@code diskid32.exe}; the first one found
   *                          wins
   */
  public LegacyMachineIdentityProvider(final List<Path> diskId32Locations) {
    // List.copyOf throws NullPointerException for a null list or null element, and the copy keeps
    // later caller changes out.
    this.diskId32Locations = List.copyOf(diskId32Locations);
    // A missing os.name property falls back to the empty string and is treated as non-Windows.
    this.windows = System.getProperty("os.name", "").startsWith("Windows");
  }

  @Override
  public List<String> candidateIds() {
    final Ids current = ids();
    // A LinkedHashSet keeps the GUID, MAC, motherboard order and collapses identical values into
    // one entry.
    final Set<String> ordered = new LinkedHashSet<>();
    addIfPresent(ordered, current.networkCardGuid);
    addIfPresent(ordered, current.ipconfigMac);
    addIfPresent(ordered, current.motherboardId);
    return List.copyOf(ordered);
  }

  @Override
  public String provisioningId() {
    final Ids current = ids();
    // The provisioning preference differs from the candidate order: the motherboard id comes first
    // here but last in candidateIds.
    if (current.motherboardId != null) {
      return current.motherboardId;
    }
    if (current.networkCardGuid != null) {
      return current.networkCardGuid;
    }
    // Off Windows the JVM MAC doubles as both the candidate and the provisioning id.
    return current.ipconfigMac;
  }

  /**
   * The second null check inside the lock stops two racing threads from both running the slow
   * probes; compute runs at most once per instance.
   */
  private Ids ids() {
    Ids current = this.ids;
    if (current == null) {
      synchronized (this) {
        current = this.ids;
        if (current == null) {
          current = compute();
          this.ids = current;
          log.info("Machine ids: networkCard={}, mac={}, motherboard={}",
                  current.networkCardGuid, current.ipconfigMac, current.motherboardId);
        }
      }
    }
    return current;
  }

  private Ids compute() {
    if (!this.windows) {
      // Off Windows the JVM MAC goes into the ipconfigMac slot and is not wrapped by safely, since
      // javaMacAddress catches its own IOException.
      return new Ids(null, javaMacAddress(), null);
    }
    // Probes run in argument order; a RuntimeException in one leaves that id null without stopping
    // the others.
    return new Ids(
            safely("network card GUID", this::networkCardGuid),
            safely("ipconfig MAC address", this::ipconfigMac),
            safely("diskid32 motherboard id", this::motherboardId));
  }

  private String networkCardGuid() {
    // Try the 32-bit registry view first, then the 64-bit one.
    for (final String view : new String[] {"/reg:32", "/reg:64"}) {
      // run returns null if the command cannot be started, which parseNetworkCardGuid turns into
      // null.
      final String output = run(
              List.of("reg", "query", NETWORK_CARDS_KEY, "/s", view),
              Charset.defaultCharset());
      final String guid = parseNetworkCardGuid(output);
      if (guid != null) {
        return guid;
      }
    }
    return null;
  }

  /**
   * Picks the {@code ServiceName} of the lowest-numbered {@code NetworkCards\<n>} subkey
   * (n &#8804; 20) that carries one.
   */
  static String parseNetworkCardGuid(final String regOutput) {
    if (regOutput == null) {
      return null;
    }
    // A TreeMap sorted by subkey number makes firstEntry the lowest-numbered card, e.g. subkeys 12
    // and 3 yield the ServiceName under 3.
    final TreeMap<Integer, String> byNumber = new TreeMap<>();
    // A ServiceName line belongs to the most recent header; value lines before any header are
    // ignored.
    Integer currentKey = null;
    for (final String line : regOutput.split("\\R")) {
      final Matcher key = REG_KEY_LINE.matcher(line);
      if (key.matches()) {
        // A digit run too long for an int throws NumberFormatException, which safely converts into
        // a null GUID.
        currentKey = Integer.valueOf(key.group(1));
        continue;
      }
      final Matcher value = REG_SERVICE_NAME_LINE.matcher(line);
      // Subkeys numbered above 20 are skipped, and putIfAbsent keeps only the first ServiceName
      // seen under a subkey.
      if (value.matches() && currentKey != null && currentKey.intValue() <= 20) {
        byNumber.putIfAbsent(currentKey, value.group(1));
      }
    }
    return byNumber.isEmpty() ? null : byNumber.firstEntry().getValue();
  }

  private String ipconfigMac() {
    // ISO-8859-1 maps every byte to a character, so decoding cannot fail, and the ASCII marker
    // still matches.
    return parseIpconfigMac(run(List.of("ipconfig", "/all"), StandardCharsets.ISO_8859_1));
  }

  /**
   * The 17 characters (the {@code xx-xx-xx-xx-xx-xx} MAC) that follow {@link #IPCONFIG_MARKER}
   * and one space, else {@code null}.
   */
  static String parseIpconfigMac(final String output) {
    if (output == null) {
      return null;
    }
    // Only the first occurrence of the marker is used, so the first adapter listed in the output
    // wins.
    final int index = output.indexOf(IPCONFIG_MARKER);
    // Requires the marker, one separator character and all 17 MAC characters to fit; for a marker
    // at index i of length m the output must be at least i + m + 18 long, or substring would
    // throw.
    if (index != -1 && output.length() >= index + IPCONFIG_MARKER.length() + 1 + 17) {
      return output.substring(index + IPCONFIG_MARKER.length() + 1,
              index + IPCONFIG_MARKER.length() + 1 + 17);
    }
    return null;
  }

  private String motherboardId() {
    // Directories are searched in the order given, and the first one holding a regular file named
    // diskid32.exe is used.
    final Path exe = this.diskId32Locations.stream()
            .map(dir -> dir.resolve("diskid32.exe"))
            .filter(Files::isRegularFile)
            .findFirst()
            .orElse(null);
    if (exe == null) {
      return null;
    }
    // crc32 returns -1 when the file cannot be read, which matches neither accepted value, so an
    // unreadable file is also rejected.
    final long crc = crc32(exe);
    if (crc != DISKID32_CRC_1 && crc != DISKID32_CRC_2) {
      log.warn("Ignoring {}: unrecognized build (CRC32 {})", exe, crc);
      return null;
    }
    // Up to 5 attempts, 500 ms apart, until the output carries a Computer ID.
    String output = null;
    // The loop sleeps after every attempt that lacks a Computer ID, including the fifth, so a
    // total failure waits about 2.5 seconds plus the run times. If no attempt succeeds, the last
    // output is still parsed and yields null.
    for (int attempt = 0; attempt < 5; attempt++) {
      // The executable is run through cmd.exe /C, and only its stdout is read.
      output = runJoinedLines(List.of("cmd.exe", "/C", exe.toAbsolutePath().toString()));
      if (output != null && output.contains("Computer ID")) {
        break;
      }
      sleep(500);
    }
    return parseDiskId32(output);
  }

  /**
   * The output from 36 characters past {@code "Computer ID"} up to {@code "MAC Address"}; when
   * that Computer ID is a sentinel ({@code 0} / 600000000), the MAC after the
   * {@code "MAC Address: "} token is used instead.
   */
  static String parseDiskId32(final String output) {
    if (output == null || !output.contains("Computer ID")) {
      return null;
    }
    int idx = output.indexOf("Computer ID");
    // The first 36 characters from the start of Computer ID are skipped; shorter output has no id
    // and returns null.
    if (output.length() < idx + 36) {
      return null;
    }
    // Takes everything after that offset up to the next MAC Address text, trimmed; with no such
    // text the rest of the output is kept untrimmed.
    String computerId = output.substring(idx + 36);
    idx = computerId.indexOf("MAC Address");
    if (idx != -1) {
      computerId = computerId.substring(0, idx).trim();
    }

    String macAddress = null;
    // Takes the text after the first MAC Address: token (13 characters) up to the next such token,
    // trimmed; with only one token the rest of the output is kept as is.
    idx = output.indexOf("MAC Address: ");
    if (idx != -1) {
      macAddress = output.substring(idx + 13);
      idx = macAddress.indexOf("MAC Address: ");
      if (idx != -1) {
        macAddress = macAddress.substring(0, idx).trim();
      }
    }

    // A blank computerId is neither sentinel, so it is returned here, and safely then turns it
    // into null.
    if (!(computerId.trim().equals("0") || computerId.trim().equals("600000000"))) {
      return computerId;
    }
    // Null when the output has no MAC Address: token.
    return macAddress;
  }

  /** The MAC of the first non-loopback NIC reported by the JVM, as {@code XX-XX-XX-XX-XX-XX}. */
  private static String javaMacAddress() {
    try {
      // Interfaces are taken in the order the JVM enumerates them; the first non-loopback one with
      // a six-byte address wins.
      for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        final byte[] mac = ni.getHardwareAddress();
        if (mac != null && mac.length == 6 && !ni.isLoopback()) {
          final List<String> parts = new ArrayList<>();
          for (final byte b : mac) {
            // For a negative Byte, Formatter adds 256 before formatting, so -85 prints as AB
            // rather than a sign-extended value.
            parts.add(String.format(Locale.ROOT, "%02X", Byte.valueOf(b)));
          }
          return String.join("-", parts);
        }
      }
    } catch (final IOException e) {
      log.warn("Could not read network interfaces: {}", e.getMessage());
    }
    return null;
  }

  private static String safely(final String what, final Supplier<String> supplier) {
    try {
      final String value = supplier.get();
      // Blank results count as absent so every caller only has to test for null.
      return value == null || value.isBlank() ? null : value;
    } catch (final RuntimeException e) {
      log.warn("Could not determine {}: {}", what, e.getMessage());
      return null;
    }
  }

  private static void addIfPresent(final Set<String> set, final String value) {
    if (value != null && !value.isBlank()) {
      set.add(value);
    }
  }

  /** Runs a command, returning its combined stdout/stderr bytes decoded with {@code charset}. */
  private static String run(final List<String> command, final Charset charset) {
    try {
      // Stderr is merged into stdout, so error text ends up in the output that the parsers scan.
      // Reading to end-of-stream before waitFor keeps the child from blocking on a full pipe.
      final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      final byte[] out;
      try (InputStream in = p.getInputStream()) {
        out = in.readAllBytes();
      }
      // The waitFor result is not checked; the output already read is returned either way.
      p.waitFor(10, TimeUnit.SECONDS);
      return new String(out, charset);
    } catch (final IOException e) {
      log.debug("Command {} failed: {}", command, e.getMessage());
      return null;
    } catch (final InterruptedException e) {
      // Restores the interrupt flag so callers higher up can still see the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /** Runs a command, returning its stdout lines joined with {@code "\r\n"}. */
  private static String runJoinedLines(final List<String> command) {
    try {
      // Unlike run, stderr is not redirected here and is not read.
      final Process p = new ProcessBuilder(command).start();
      final List<String> lines = new ArrayList<>();
      try (BufferedReader reader =
                   new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          lines.add(line);
        }
      }
      p.waitFor(10, TimeUnit.SECONDS);
      // Lines are rejoined with CRLF, and parseDiskId32 searches this joined text.
      return String.join("\r\n", lines);
    } catch (final IOException e) {
      log.debug("Command {} failed: {}", command, e.getMessage());
      return null;
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private static long crc32(final Path file) {
    try {
      final CRC32 crc = new CRC32();
      crc.update(Files.readAllBytes(file));
      return crc.getValue();
    } catch (final IOException e) {
      // -1 serves as a failure marker that cannot equal a CRC32 value, since those are
      // non-negative.
      return -1;
    }
  }

  private static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException e) {
      // With the flag restored, later Thread.sleep calls throw at once, so the retry loop finishes
      // its attempts without waiting.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The three raw probe results.
   *
   * @param networkCardGuid the Windows network-card service-name GUID, or {@code null}
   * @param ipconfigMac     the Windows NIC MAC (or the JVM MAC off Windows), or {@code null}
   * @param motherboardId   the motherboard id from {@code diskid32.exe}, or {@code null}
   */
  private record Ids(String networkCardGuid, String ipconfigMac, String motherboardId) {
  }
}
