/*
 * Moves the data and settings of a legacy install into a data dir and a YAML configuration file.
 * migrateIfNeeded is the entry point: it checks for the legacy properties file and the done
 * marker, then reads the legacy properties once. It runs every step through runStep, so a failing
 * step only adds a FAILED line to the shared results list, and that list is then written into the
 * done marker that gates later runs. The scan-path step passes its result to a later start through
 * a file that takePendingScanPath reads and deletes. resolveLegacyDir and resolveDataDir work out
 * the two folders from arguments, the configuration file and fixed defaults.
 */
package com.talsarel.jukeanator_engine.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Migrates the data of a legacy JukeANator install into this install. A legacy
 * install is identified by {@value #PROPERTIES_FILE} in its folder.
 * <p>
 * Runs at most once per data dir, recorded by {@value #DONE_MARKER}, so
 * deleting that file lets it run again. Migration never overwrites anything
 * that already exists. Each step is independent: a failure is logged and
 * recorded, and the remaining steps still run.
 */
public final class LegacyInstallMigrator {

   private static final Logger LOG = LoggerFactory.getLogger(LegacyInstallMigrator.class);

   /**
    * Candidate legacy install folders, probed when no legacy dir is given.
    */
   public static final List<Path> DEFAULT_LEGACY_DIRS = List.of(Path.of("C:\\kiosk"),
         Path.of("C:\\old_kiosk"));

   /**
    * A file in the data dir recording that the legacy migration ran for that
    * data dir.
    */
   public static final String DONE_MARKER = "LegacyMigration.DONE";

   /**
    * A file in the data dir holding the folder to scan for songs at the next
    * start (see {@link #takePendingScanPath}).
    */
   public static final String PENDING_SCAN_FILE = "LegacyMigration.SCAN";

   /**
    * Names looked up in the legacy folder, the data dir or both; CD_STATS_FILE names both the
    * legacy source and the converted target, while the legacy copy is written only to the data
    * dir.
    */
   static final String PROPERTIES_FILE = "JukeANator.properties";
   static final String LICENSE_KEY_FILE = "JukeANator.CTL";
   static final String EXTEND_CODE_FILE = "ExtendCode.CTL";
   static final String CD_STATS_FILE = "CDStats.TXT";
   static final String CD_STATS_LEGACY_COPY = "CDStats_legacy.TXT";
   static final String ADMIN_PASSWORD_FILE = "AdminPwd.CTL";
   static final String OWNER_PASSWORD_FILE = "OwnerPwd.CTL";

   /** Numbered license files {@code JukeANator1.CTL} .. {@code JukeANator10.CTL} are copied. */
   private static final int MAX_NUMBERED_LICENSE_FILES = 10;

   /** The highest number of credits that is migrated. */
   private static final int MAX_MIGRATED_CREDITS = 9999;

   /**
    * Three signed integers and then the rest of the line as the path; only the first integer, the
    * play count, is kept. Example: "12 0 3 Rock\a.mp3" gives play count 12 and path "Rock\a.mp3".
    */
   private static final Pattern CD_STATS_LEGACY_LINE =
      Pattern.compile("^\\s*(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(.+)$");
   /**
    * Fallback form, tried only when the three-number form does not match: one signed integer, then
    * the rest of the line as the path.
    */
   private static final Pattern CD_STATS_SHORT_LINE =
      Pattern.compile("^\\s*(-?\\d+)\\s+(.+)$");
   /**
    * Each marker starts with a space and an opening quote, and the path is cut at every marker it
    * contains, so everything from the earliest marker onwards is dropped.
    */
   private static final String[] CD_STATS_TRAILING_FIELDS =
      { " ISRC:\"", " ArtistDisplayName:\"", " TrackDisplayName:\"", " SongDisplayName:\"" };
   /**
    * A drive prefix such as "D:" or a leading slash or backslash counts as absolute; any other
    * path is relative and may get the first scan path put in front of it.
    */
   private static final Pattern ABSOLUTE_PATH =
      Pattern.compile("^([A-Za-z]:|[\\\\/]).*");

   /**
    * All members are static, so no instance is ever created.
    */
   private LegacyInstallMigrator() {
   }

   /**
    * Resolves the legacy install folder: a non-blank given path always wins;
    * otherwise the candidate folders are probed for a legacy
    * {@value #PROPERTIES_FILE}.
    *
    * @param legacyDirArg the legacy dir argument, if present.
    * @return the legacy install folder, or {@code null} when there is none.
    */
   public static Path resolveLegacyDir(final Optional<String> legacyDirArg) {
      return resolveLegacyDir(legacyDirArg, DEFAULT_LEGACY_DIRS);
   }

   /**
    * Package-visible so the candidate list can be replaced. A given argument is only trimmed, not
    * checked, because migrateIfNeeded checks for the properties file later; candidates are probed
    * in list order and the first one holding the file wins.
    */
   static Path resolveLegacyDir(final Optional<String> legacyDirArg,
                                final List<Path> candidates) {
      // A blank argument counts as absent, so probing still runs.
      if (legacyDirArg.isPresent() && !legacyDirArg.get().isBlank()) {
         return Path.of(legacyDirArg.get().trim());
      }

      for (final Path candidate : candidates) {
         if (Files.isRegularFile(candidate.resolve(PROPERTIES_FILE))) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * Migrates the legacy install, if there is one and this data dir was not
    * migrated yet.
    *
    * @param legacyDir  the legacy install folder, or {@code null} when this is
    *                   not a legacy install.
    * @param dataDir    the data dir to migrate into.
    * @param configFile the configuration file to add the migrated settings
    *                   to.
    * @return {@code true} when this call migrated a legacy install.
    */
   public static boolean migrateIfNeeded(final Path legacyDir, final Path dataDir,
                                         final Path configFile) {
      // A folder given by argument but lacking the properties file is rejected here, the same as a
      // probed one.
      if (legacyDir == null || !Files.isRegularFile(legacyDir.resolve(PROPERTIES_FILE))) {
         return false;
      }
      // Only whether the marker exists matters; its contents are never read.
      if (Files.exists(dataDir.resolve(DONE_MARKER))) {
         return false;
      }

      LOG.info("Legacy install found at {} -- migrating its data into {} and settings into {}",
               legacyDir, dataDir, configFile);

      final List<String> results = new ArrayList<>();

      // The data dir is created before anything is read; when that fails no marker is written, so
      // the next start tries again.
      try {
         Files.createDirectories(dataDir);
      } catch (final IOException ex) {
         LOG.error("Legacy migration skipped: could not create data dir {}", dataDir, ex);
         return false;
      }

      // The empty default lets the file steps run even when the properties cannot be read;
      // parseScanPaths then gets null and migrateSettings returns "no settings".
      Map<String, String> properties = Map.of();

      try {
         properties = readLegacyProperties(legacyDir.resolve(PROPERTIES_FILE));
      } catch (final Exception ex) {
         LOG.error("Could not read legacy {}", PROPERTIES_FILE, ex);
         results.add("properties: FAILED " + ex);
      }

      // The scan paths are parsed once and shared: CDStats uses the first one to anchor relative
      // song paths, and the pending-scan step records it.
      final List<String> scanPaths = parseScanPaths(properties.get("ScanPaths"));
      final String firstScanPath = scanPaths.isEmpty() ? null : scanPaths.get(0);

      // The steps do not depend on each other. CDStats uses the first scan path even when that
      // folder is missing, because only recordPendingScan checks that it exists.
      runStep("data files", results, () -> copyDataFiles(legacyDir, dataDir));
      runStep("CDStats", results, () -> convertCdStats(legacyDir, dataDir, firstScanPath));
      runStep("passwords", results, () -> migratePasswords(legacyDir, dataDir));
      runStep("scan path", results, () -> recordPendingScan(scanPaths, dataDir));

      // The lambda needs an effectively final variable, and properties is reassigned in the try
      // block above.
      final Map<String, String> finalProperties = properties;

      runStep("settings", results, () -> migrateSettings(finalProperties, legacyDir, configFile));

      // The marker is written even when steps failed, so failed steps are not retried on their
      // own; its first line names the legacy folder and the time, followed by one line per step
      // result.
      try {
         final List<String> marker = new ArrayList<>();
         marker.add("Migrated from " + legacyDir + " at " + LocalDateTime.now());
         marker.addAll(results);
         Files.write(dataDir.resolve(DONE_MARKER), marker, StandardCharsets.UTF_8);
      } catch (final IOException ex) {
         LOG.error("Could not write {}; the legacy migration will run again next start",
                   DONE_MARKER, ex);
      }

      LOG.info("Legacy migration finished: {}", results);

      // True whenever the migration ran, including when some steps failed.
      return true;
   }

   /**
    * Resolves the effective data dir: the given argument, then
    * {@code app.data-dir} (or {@code app.dataDir}) from the configuration
    * file, then {@code ~/.jukeanator}.
    *
    * @param dataDirArgument the data dir argument, if present.
    * @param configFile      the configuration file location, if it exists.
    * @return the effective data dir.
    */
   public static Path resolveDataDir(final String dataDirArgument, final Path configFile) {
      // Unlike the legacy dir argument, this argument is used as given, without trimming.
      if (dataDirArgument != null && !dataDirArgument.isBlank()) {
         return Path.of(dataDirArgument);
      }

      try {
         if (configFile != null && Files.isRegularFile(configFile)) {
            // Only the top-level "app" mapping is read. A non-null "data-dir" wins over "dataDir";
            // for example, app with dataDir set to D:\x gives D:\x.
            final Object root = new Yaml(new LoaderOptions())
                  .load(Files.readString(configFile, StandardCharsets.UTF_8));

            if (root instanceof Map<?, ?> rootMap
                  && rootMap.get("app") instanceof Map<?, ?> app) {
               final Object value = app.get("data-dir") != null ? app.get("data-dir") : app.get("dataDir");

               if (value != null && !value.toString().isBlank()) {
                  return Path.of(value.toString());
               }
            }
         }
      } catch (final Exception ex) {
         // Any failure, YAML parse errors included, falls through to the default. A root that is
         // not a map, or a missing app section, reaches the default without this warning.
         LOG.warn("Could not read app.data-dir from {}; using the default", configFile, ex);
      }

      return Path.of(System.getProperty("user.home"), ".jukeanator");
   }

   /**
    * Hands over {@link #PENDING_SCAN_FILE}: deletes it and returns the
    * directory the songs must be scanned from, or {@code null} when there is
    * none or it does not exist.
    *
    * @param dataDir the data dir.
    * @return the directory of the pending scan, or {@code null}.
    */
   public static String takePendingScanPath(final Path dataDir) {
      final Path pendingScanFile = dataDir.resolve(PENDING_SCAN_FILE);

      if (!Files.exists(pendingScanFile)) {
         return null;
      }

      try {
         final String scanPath = Files.readString(pendingScanFile, StandardCharsets.UTF_8).trim();

         // The file is deleted before the folder is checked, so the pending scan is handed over at
         // most once, even when its folder is gone.
         Files.deleteIfExists(pendingScanFile);

         if (!scanPath.isEmpty() && Files.isDirectory(Path.of(scanPath))) {
            return scanPath;
         }

         LOG.warn("Legacy scan folder [{}] does not exist; asking for a music folder instead", scanPath);

         return null;
      } catch (final Exception ex) {
         LOG.warn("Could not read {}", pendingScanFile, ex);

         return null;
      }
   }

   /**
    * Copies the license key files, their numbered backups and the extend code
    * file of the legacy install. Existing files are never overwritten.
    *
    * @return a short description of what was copied.
    */
   private static String copyDataFiles(final Path legacyDir, final Path dataDir) throws IOException {
      // Twelve names in all: the base license file, JukeANator1.CTL to JukeANator10.CTL, and the
      // extend code file.
      final List<String> fileNames = new ArrayList<>();

      fileNames.add(LICENSE_KEY_FILE);

      for (int i = 1; i <= MAX_NUMBERED_LICENSE_FILES; ++i) {
         fileNames.add("JukeANator" + i + ".CTL");
      }

      fileNames.add(EXTEND_CODE_FILE);

      final List<String> copied = new ArrayList<>();

      for (final String fileName : fileNames) {
         final Path source = legacyDir.resolve(fileName);
         final Path target = dataDir.resolve(fileName);

         if (!Files.isRegularFile(source)) {
            continue;
         }

         if (Files.exists(target)) {
            LOG.info("Not copying legacy {}: {} already exists", fileName, target);
            continue;
         }

         // Without REPLACE_EXISTING the copy never overwrites a target. COPY_ATTRIBUTES also
         // carries over file attributes such as timestamps.
         Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
         copied.add(fileName);
      }

      // Lists only the files actually copied; missing sources and existing targets are left out.
      return "copied " + copied;
   }

   /**
    * Converts the legacy {@value #CD_STATS_FILE}, plain or zipped, to UTF-8
    * text with one {@code <playCount> <path>} entry per line. The raw legacy
    * file is kept under {@value #CD_STATS_LEGACY_COPY}.
    */
   private static String convertCdStats(final Path legacyDir, final Path dataDir,
                                        final String firstScanPath) throws IOException {
      final Path source = legacyDir.resolve(CD_STATS_FILE);
      final Path target = dataDir.resolve(CD_STATS_FILE);

      if (!Files.isRegularFile(source)) {
         return "no legacy " + CD_STATS_FILE;
      }

      // An existing converted file stops the step before the legacy copy is written.
      if (Files.exists(target)) {
         return "skipped, " + target + " already exists";
      }

      final byte[] raw = Files.readAllBytes(source);
      final Path legacyCopy = dataDir.resolve(CD_STATS_LEGACY_COPY);

      // The raw bytes are kept as they are, still zipped if they were zipped, and an existing copy
      // is never replaced.
      if (!Files.exists(legacyCopy)) {
         Files.write(legacyCopy, raw);
      }

      final List<String> converted = new ArrayList<>();
      int unparsed = 0;

      // Unzips if needed, decodes as UTF-8 or Latin-1, and splits on LF or CRLF; blank lines are
      // neither converted nor counted as unparsed.
      for (final String line : decode(unzipIfNeeded(raw)).split("\\r?\\n")) {
         if (line.isBlank()) {
            continue;
         }

         final String convertedLine = convertCdStatsLine(line, firstScanPath);

         if (convertedLine == null) {
            ++unparsed;
         } else {
            converted.add(convertedLine);
         }
      }

      // Lines are joined with CRLF and end with one; when no line converts, the file holds just a
      // single CRLF.
      Files.write(target, (String.join("\r\n", converted) + "\r\n").getBytes(StandardCharsets.UTF_8));

      if (unparsed > 0) {
         LOG.warn("Skipped {} unreadable line(s) of legacy {}", unparsed, CD_STATS_FILE);
      }

      return "converted " + converted.size() + " song(s), skipped " + unparsed;
   }

   /**
    * Converts one legacy line to {@code <playCount> <path>}, or returns
    * {@code null} when the line is unreadable.
    * <p>
    * Two line forms are read: three numbers followed by the path, or a play
    * count followed by the path. Trailing ISRC and display name fields are
    * dropped. A relative path is put under the first scan path, when there is
    * one.
    */
   static String convertCdStatsLine(final String line, final String firstScanPath) {
      // The three-number form is tried first because the short form would also match those lines,
      // leaving the second and third numbers in the path.
      final Matcher legacy = CD_STATS_LEGACY_LINE.matcher(line);
      final String playCount;
      String path;

      if (legacy.matches()) {
         playCount = legacy.group(1);
         path = legacy.group(4);
      } else {
         final Matcher legacyShort = CD_STATS_SHORT_LINE.matcher(line);

         if (!legacyShort.matches()) {
            return null;
         }

         playCount = legacyShort.group(1);
         path = legacyShort.group(2);
      }

      // Example: 7 Rock\a.mp3 ISRC:"X" SongDisplayName:"Y" leaves "Rock\a.mp3" after the trim
      // below.
      for (final String field : CD_STATS_TRAILING_FIELDS) {
         final int index = path.indexOf(field);

         if (index >= 0) {
            path = path.substring(0, index);
         }
      }

      path = path.trim();

      if (path.isEmpty()) {
         return null;
      }

      // A forward slash is used only when the scan path has slashes and no backslashes, and one
      // trailing separator is removed first. Example: "D:\Music\" with "Rock\a.mp3" gives
      // "D:\Music\Rock\a.mp3"; "/mnt/music" with "a.mp3" gives "/mnt/music/a.mp3". Without a scan
      // path, relative paths stay as they are.
      if (!ABSOLUTE_PATH.matcher(path).matches() && firstScanPath != null) {
         final String separator = firstScanPath.contains("/") && !firstScanPath.contains("\\") ? "/" : "\\";
         final String root = firstScanPath.endsWith("\\") || firstScanPath.endsWith("/")
               ? firstScanPath.substring(0, firstScanPath.length() - 1)
               : firstScanPath;

         path = root + separator + path;
      }

      // Parsing normalises the count, so "007" becomes "7". A count outside the int range throws
      // NumberFormatException, which ends the whole CDStats step.
      return Integer.parseInt(playCount) + " " + path;
   }

   /**
    * Only the first zip entry is read and any others are ignored; getNextEntry places the stream
    * at that entry's data, and readAllBytes reads up to its end.
    */
   private static byte[] unzipIfNeeded(final byte[] raw) throws IOException {
      // A zipped file starts with the "PK" marker.
      if (raw.length < 2 || raw[0] != 'P' || raw[1] != 'K') {
         return raw;
      }

      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw))) {
         final ZipEntry entry = zip.getNextEntry();

         if (entry == null) {
            throw new IOException("Legacy " + CD_STATS_FILE + " is an empty zip file");
         }

         return zip.readAllBytes();
      }
   }

   /**
    * Turns the legacy MD5-hashed passwords in {@code AdminPwd.CTL} and
    * {@code OwnerPwd.CTL} into hex {@code .md5} files in the data dir.
    * Missing legacy files and accounts that already have a password are
    * skipped.
    */
   private static String migratePasswords(final Path legacyDir, final Path dataDir) throws IOException {
      final List<String> migrated = new ArrayList<>();

      // The accounts are handled one after the other, admin first. An exception for admin stops
      // the owner migration too, because the whole step fails.
      if (migratePassword(legacyDir.resolve(ADMIN_PASSWORD_FILE), dataDir, "admin")) {
         migrated.add("admin");
      }

      if (migratePassword(legacyDir.resolve(OWNER_PASSWORD_FILE), dataDir, "owner")) {
         migrated.add("owner");
      }

      return "migrated " + migrated;
   }

   private static boolean migratePassword(final Path legacyFile, final Path dataDir,
                                          final String accountName) throws IOException {
      if (!Files.isRegularFile(legacyFile)) {
         return false;
      }

      // An existing .sha or .md5 file both count as an existing password, but the migrated one is
      // always written as .md5.
      final Path shaFile = dataDir.resolve(accountName + ".sha");
      final Path md5File = dataDir.resolve(accountName + ".md5");

      if (Files.exists(shaFile) || Files.exists(md5File)) {
         LOG.info("Not migrating legacy {}: a password for {} already exists", legacyFile, accountName);
         return false;
      }

      // A file that does not fit the expected layout throws IOException, which fails the passwords
      // step.
      final byte[] digest = readSerializedMd5Digest(Files.readAllBytes(legacyFile));

      // Written as lower-case hex, 32 characters for 16 bytes, with no line ending.
      Files.writeString(md5File, HexFormat.of().formatHex(digest), StandardCharsets.UTF_8);

      return true;
   }

   /**
    * The legacy {@code AdminPwd.CTL}/{@code OwnerPwd.CTL} hold a serialized
    * Java {@code byte[]} of the MD5 digest. The file must start with the Java
    * serialization magic {@code 0xACED}; the digest is the last 16 bytes,
    * preceded by the array's length as a big-endian {@code int}. No Java
    * deserialization is involved.
    */
   public static byte[] readSerializedMd5Digest(final byte[] serialized) throws IOException {
      final int digestLength = 16;
      // Example: for a 27-byte file, lengthOffset is 27 - 16 - 4 = 7, so bytes 7 to 10 must hold
      // the int 16 and bytes 11 to 26 are the digest. Requiring at least 2 rejects files shorter
      // than 22 bytes and keeps the two magic bytes in front of the length field.
      final int lengthOffset = serialized.length - digestLength - 4;

      if (lengthOffset < 2
            || (serialized[0] & 0xff) != 0xac
            || (serialized[1] & 0xff) != 0xed
            || ByteBuffer.wrap(serialized, lengthOffset, 4).getInt() != digestLength) {
         throw new IOException("Not a legacy MD5 password file");
      }

      final byte[] digest = new byte[digestLength];

      System.arraycopy(serialized, serialized.length - digestLength, digest, 0, digestLength);

      return digest;
   }

   /**
    * Parses the legacy comma separated {@code ScanPaths} folder list. A bare
    * drive letter such as {@code C} is turned into the drive root {@code C:\}.
    */
   static List<String> parseScanPaths(final String scanPaths) {
      final List<String> paths = new ArrayList<>();

      if (scanPaths == null) {
         return paths;
      }

      // Empty tokens are skipped. Example: "C, D:\Music,," gives "C:\" and "D:\Music".
      for (final String token : scanPaths.split(",")) {
         String path = token.trim();

         if (path.isEmpty()) {
            continue;
         }

         // Only a single letter is expanded; "C:" stays as it is.
         if (path.length() == 1 && Character.isLetter(path.charAt(0))) {
            path = path + ":\\";
         }

         paths.add(path);
      }

      return paths;
   }

   /**
    * Records the first {@code ScanPaths} folder for the songs scan at the next
    * start, if that folder exists. Further folders are only logged.
    */
   private static String recordPendingScan(final List<String> scanPaths, final Path dataDir)
         throws IOException {
      if (scanPaths.isEmpty()) {
         return "no ScanPaths";
      }

      final String scanPath = scanPaths.get(0);

      if (scanPaths.size() > 1) {
         LOG.warn("Legacy ScanPaths lists {} folders; only the first, {}, is scanned."
                  + " Not scanned: {}",
                  scanPaths.size(), scanPath, scanPaths.subList(1, scanPaths.size()));
      }

      // Whether the folder exists is checked now and again when takePendingScanPath hands the path
      // over.
      if (!Files.isDirectory(Path.of(scanPath))) {
         LOG.warn("Legacy scan folder {} does not exist; the app will ask for a music folder",
                  scanPath);
         return "scan folder " + scanPath + " does not exist";
      }

      // Only the path is written, with no line ending; the reader trims it anyway.
      Files.writeString(dataDir.resolve(PENDING_SCAN_FILE), scanPath, StandardCharsets.UTF_8);

      return "scan pending for " + scanPath;
   }

   /**
    * Reads a legacy {@code .properties} file: one {@code key = value} entry per
    * line, split at the first {@code =}. The file is read as UTF-8, or as
    * ISO-8859-1 when it is not valid UTF-8. Java escapes are not processed.
    */
   static Map<String, String> readLegacyProperties(final Path propertiesFile) throws IOException {
      final Map<String, String> properties = new LinkedHashMap<>();

      // The value keeps any later '=' characters. A line with no '=', or one that starts with '=',
      // is ignored. A repeated key overwrites the earlier value but keeps its first position.
      // Example: "ScanPaths = C,D" gives key "ScanPaths" and value "C,D".
      for (final String line : decode(Files.readAllBytes(propertiesFile)).split("\\r?\\n")) {
         final int index = line.indexOf('=');

         if (index > 0) {
            properties.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
         }
      }

      return properties;
   }

   private static String migrateSettings(final Map<String, String> properties, final Path legacyDir,
                                         final Path configFile) {
      // The map is empty when reading failed or the file held no entries.
      if (properties.isEmpty()) {
         return "no settings";
      }

      final Map<String, Map<String, String>> sections = mapSettings(properties, legacyDir);
      final List<String> written = new ArrayList<>();

      for (final Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
         // Sections with no migrated values are not written at all.
         if (section.getValue().isEmpty()) {
            continue;
         }

         LOG.info("Migrating legacy settings into {}: {}", section.getKey(), section.getValue());

         // A section is listed in the result only when persistSectionValues returns true.
         if (ExternalConfigUpdater.persistSectionValues(configFile, section.getKey(), section.getValue())) {
            written.add(section.getKey() + section.getValue().keySet());
         }
      }

      return "wrote " + written;
   }

   /**
   * Converts the legacy {@code .properties} settings into yaml settings, one
   * map per configuration section ({@code user-interface}, {@code song-queue},
   * {@code song-player}, {@code song-library}, {@code license}). Values that
   * are missing or do not parse are left out.
   */
   static Map<String, Map<String, String>> mapSettings(final Map<String, String> properties,
                                                       final Path legacyDir) {
      final Map<String, String> ui = new LinkedHashMap<>();
      final Map<String, String> songQueue = new LinkedHashMap<>();
      final Map<String, String> songPlayer = new LinkedHashMap<>();
      final Map<String, String> songLibrary = new LinkedHashMap<>();
      final Map<String, String> license = new LinkedHashMap<>();

      // A single character, lower cased; '*' and whitespace are dropped.
      final String onesKey = properties.get("AcceptorIncrementOnesKey");

      // Example: "A" becomes "a"; values longer than one character, "*" or a whitespace character
      // are left out.
      if (onesKey != null && onesKey.length() == 1 && !"*".equals(onesKey)
            && !Character.isWhitespace(onesKey.charAt(0))) {
         ui.put("increment-credits-key", onesKey.toLowerCase(Locale.ROOT));
      }

      putInt(ui, "credits-per-dollar", properties, "CreditsPer");
      putInt(ui, "five-dollar-bonus-credits", properties, "BonusFactor_1");
      putInt(ui, "ten-dollar-bonus-credits", properties, "BonusFactor_2");

      final Integer credits = parseInt(properties.get("credits"));

      // Credits are kept only within 0 to 9999, and only when UnlimitedCredits is not "true" in
      // any letter case.
      if (credits != null && credits >= 0 && credits <= MAX_MIGRATED_CREDITS
            && !"true".equalsIgnoreCase(properties.get("UnlimitedCredits"))) {
         ui.put("num-credits", credits.toString());
      }

      putBoolean(ui, "enable-hibernation", properties, "EnableHibernation");
      putInt(ui, "hibernate-begin", properties, "HibernateBegin");
      putInt(ui, "hibernate-end", properties, "HibernateEnd");
      putBoolean(ui, "enable-screen-saver", properties, "UseScreenSaver");
      putBoolean(ui, "always-on-top", properties, "AlwaysOnTop");
      putBoolean(ui, "enable-type-ahead-search", properties, "UseTypeAheadSearch");
      putBoolean(ui, "use-big-scrollbars", properties, "UseBigScrollBars");

      putInt(songQueue, "minimum-minutes-between-song-plays", properties, "MinimumMinutesBetweenSongPlays");
      putInt(songQueue, "maximum-consecutive-song-plays-by-artist", properties, "MaximumConsecutiveSongPlaysByArtist");
      putBoolean(songQueue, "allow-explicit-songs-at-all-times", properties, "PlayExplicitSongs");
      putInt(songQueue, "allow-explicit-songs-begin", properties, "AllowExplicitLyricsBegin");
      putInt(songQueue, "allow-explicit-songs-end", properties, "AllowExplicitLyricsEnd");

      putInt(songPlayer, "player-volume", properties, "PlayerVolume");
      putInt(songPlayer, "master-volume", properties, "MasterVolume");
      putInt(songPlayer, "line-in-volume", properties, "LineInVolume");
      final String playerType = mapPlayerType(properties.get("SongPlayer"));

      if (playerType != null) {
         songPlayer.put("player-type", playerType);
      }

      // Only an existing absolute Winamp location outside the legacy install
      // is kept.
      final String winampLocation = properties.get("WinampLocation");

      if (winampLocation != null && !winampLocation.isBlank()) {
         final Path winampExe = Path.of(winampLocation);
         // Both paths are made absolute and normalised before the comparison; Path.startsWith
         // compares whole name elements, not string prefixes.
         final boolean insideLegacyDir = legacyDir != null && winampExe.toAbsolutePath().normalize()
               .startsWith(legacyDir.toAbsolutePath().normalize());

         // The executable must exist at migration time, or the setting is left out.
         if (winampExe.isAbsolute() && Files.isRegularFile(winampExe) && !insideLegacyDir) {
            songPlayer.put("winamp-exe-path", winampLocation);
         }
      }

      putBoolean(songLibrary, "use-top-folder-for-genre", properties, "UseTopFoldersForGenre");

      putNonBlank(license, "customer-email", properties, "CustomerEmail");
      putNonBlank(license, "customer-name", properties, "CustomerName");
      putNonBlank(license, "location-name", properties, "LocationName");
      putNonBlank(license, "auto-provision-email", properties, "AutoProvisionEmail");
      putNonBlank(license, "auto-provision-passcode", properties, "AutoProvisionPasscode");
      putBoolean(license, "demote-to-professional", properties, "DemoteToNonCommercial");

      final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
      sections.put("user-interface", ui);
      sections.put("song-queue", songQueue);
      sections.put("song-player", songPlayer);
      sections.put("song-library", songLibrary);
      sections.put("license", license);

      return sections;
   }

   /**
    * Maps the legacy {@code SongPlayer} class name to this application's
    * {@code player-type}, or {@code null} for any other player.
    */
   private static String mapPlayerType(final String songPlayer) {
      if (songPlayer == null || songPlayer.isBlank()) {
         return null;
      }

      // Keeps the part after the last dot. With no dot, lastIndexOf gives -1, so the whole string
      // is used; for example "a.b.VlcMgr" maps to "vlc".
      final String className = songPlayer.substring(songPlayer.lastIndexOf('.') + 1);

      return switch (className) {
         case "WinAmpMgr" -> "winamp";
         case "VlcMgr" -> "vlc";
         case "DetachedVlcMgr" -> "detached-vlc";
         default -> null;
      };
   }

   private static void putInt(final Map<String, String> target, final String key,
                              final Map<String, String> properties, final String legacyKey) {
      final Integer value = parseInt(properties.get(legacyKey));

      if (value != null) {
         target.put(key, value.toString());
      }
   }

   private static void putBoolean(final Map<String, String> target, final String key,
                                  final Map<String, String> properties, final String legacyKey) {
      final String value = properties.get(legacyKey);

      // Only true or false, in any letter case, are kept, and they are written in lower case;
      // values such as "yes" are left out.
      if (value != null && ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))) {
         target.put(key, value.toLowerCase(Locale.ROOT));
      }
   }

   private static void putNonBlank(final Map<String, String> target, final String key,
                                   final Map<String, String> properties, final String legacyKey) {
      final String value = properties.get(legacyKey);

      if (value != null && !value.isBlank()) {
         target.put(key, value);
      }
   }

   /**
    * Surrounding whitespace is trimmed, so " 12 " gives 12; values such as "1.5" or numbers beyond
    * the int range give null.
    */
   private static Integer parseInt(final String value) {
      if (value == null) {
         return null;
      }

      try {
         return Integer.valueOf(value.trim());
      } catch (final NumberFormatException ex) {
         return null;
      }
   }

   /**
    * With REPORT, invalid UTF-8 throws instead of being replaced. ISO-8859-1 maps every byte to a
    * character, so the fallback always succeeds.
    */
   private static String decode(final byte[] bytes) {
      try {
         return StandardCharsets.UTF_8.newDecoder()
               .onMalformedInput(CodingErrorAction.REPORT)
               .onUnmappableCharacter(CodingErrorAction.REPORT)
               .decode(ByteBuffer.wrap(bytes))
               .toString();
      } catch (final CharacterCodingException ex) {
         return new String(bytes, StandardCharsets.ISO_8859_1);
      }
   }

   /**
    * Catches Exception but not Error. Each result line reads "name: result" or "name: FAILED"
    * followed by the exception.
    */
   private static void runStep(final String name, final List<String> results, final Step step) {
      try {
         final String result = step.run();

         LOG.info("Legacy migration, {}: {}", name, result);
         results.add(name + ": " + result);
      } catch (final Exception ex) {
         LOG.error("Legacy migration, {}: FAILED", name, ex);
         results.add(name + ": FAILED " + ex);
      }
   }

   /**
    * Unlike Supplier, Step lets the step bodies throw checked exceptions such as IOException,
    * which runStep records as a failure.
    */
   @FunctionalInterface
   private interface Step {
      String run() throws Exception;
   }

}
