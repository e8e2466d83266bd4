package com.talsarel.jukeanator_engine.config;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes settings into the external application.yml ({@code app.config-file}), which Spring reads
 * at every start on top of the packaged defaults. Each write merges the given keys into what the
 * file already holds, so the rest of the file is kept.
 */
public final class ExternalConfigUpdater {

   private static final Logger LOG = LoggerFactory.getLogger(ExternalConfigUpdater.class);

   private ExternalConfigUpdater() {
   }

   /**
    * @return the external application.yml of this run, or {@code null} when none is set.
    */
   public static Path resolveExternalConfigFile(final Environment environment) {
      final String configFile = environment.getProperty("app.config-file");

      return configFile == null || configFile.isBlank() ? null : Path.of(configFile);
   }

   /**
    * Writes values under their dotted paths, such as {@code song-library.discogs.consumer-key}.
    *
    * @throws IOException when there is no file or it cannot be read or written.
    */
   public static void persistValues(final Path configFile, final Map<String, Object> values) throws IOException {
      if (configFile == null) {
         throw new IOException("No external configuration file is set (app.config-file)");
      }

      final Map<String, Object> root = load(configFile);

      for (final Map.Entry<String, Object> entry : values.entrySet()) {
         put(root, entry.getKey().split("\\."), yamlValue(entry.getValue()));
      }

      write(configFile, root);
   }

   /**
    * Writes values into one top-level section; a {@code null} value removes its key.
    *
    * @return {@code false} when the file could not be written, which is logged.
    */
   public static boolean persistSectionValues(final Path configFile, final String section,
                                              final Map<String, String> values) {
      final Map<String, Object> sectionValues = new LinkedHashMap<>();

      values.forEach((key, value) -> sectionValues.put(section + "." + key, value));

      try {
         persistValues(configFile, sectionValues);
         return true;
      } catch (final IOException | RuntimeException ex) {
         LOG.warn("Could not write the {} settings {} to {}", section, values.keySet(), configFile, ex);
         return false;
      }
   }

   private static Map<String, Object> load(final Path configFile) throws IOException {
      if (!Files.isRegularFile(configFile)) {
         return new LinkedHashMap<>();
      }

      final Object root = new Yaml(new LoaderOptions()).load(Files.readString(configFile, StandardCharsets.UTF_8));

      if (root == null) {
         return new LinkedHashMap<>();
      }
      if (!(root instanceof Map<?, ?>)) {
         throw new IOException(configFile + " does not hold a YAML mapping");
      }

      @SuppressWarnings("unchecked")
      final Map<String, Object> map = (Map<String, Object>) root;

      return map;
   }

   @SuppressWarnings("unchecked")
   private static void put(final Map<String, Object> root, final String[] path, final Object value) {
      Map<String, Object> map = root;

      for (int i = 0; i < path.length - 1; ++i) {
         // A scalar standing where a section must be is replaced by the section.
         if (!(map.get(path[i]) instanceof Map<?, ?>)) {
            if (value == null) {
               return;
            }
            map.put(path[i], new LinkedHashMap<String, Object>());
         }
         map = (Map<String, Object>) map.get(path[i]);
      }

      if (value == null) {
         map.remove(path[path.length - 1]);
      } else {
         map.put(path[path.length - 1], value);
      }
   }

   /** YAML has no big decimals or characters: they are written as their text, which Spring binds back. */
   private static Object yamlValue(final Object value) {
      if (value instanceof BigDecimal decimal) {
         return decimal.toPlainString();
      }
      if (value instanceof Character character) {
         return character.toString();
      }
      if (value instanceof List<?> list) {
         return list.stream().map(ExternalConfigUpdater::yamlValue).toList();
      }

      return value;
   }

   private static void write(final Path configFile, final Map<String, Object> root) throws IOException {
      final DumperOptions options = new DumperOptions();

      options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

      final Path parent = configFile.toAbsolutePath().getParent();

      Files.createDirectories(parent);

      // Written beside the file and moved over it, so a failed write leaves the old file whole.
      final Path temp = Files.createTempFile(parent, "application", ".yml.tmp");

      try {
         Files.writeString(temp, new Yaml(options).dump(root), StandardCharsets.UTF_8);
         Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING);
      } finally {
         Files.deleteIfExists(temp);
      }
   }
}
