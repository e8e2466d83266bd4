/*
 * Checks that the config updater merges values into an existing YAML file instead of replacing it.
 * persistValues takes dotted keys and nests them into sections; persistSectionValues writes into
 * one named section, where a null value removes the key, and it returns whether it wrote anything.
 */
package com.talsarel.jukeanator_engine.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class ExternalConfigUpdaterTest {

   @TempDir
   Path dir;

   @Test
   void writesMergeIntoTheFileAndNullRemovesAKey() throws Exception {
      final Path config = dir.resolve("application.yml");
      Files.writeString(config, "app:\n  data-dir: /srv/data\nlicense:\n  customer-email: a@b.example\n"
            + "  auto-provision-email: a@b.example\n");

      // BigDecimal and char values come back from the file as the strings "1.50" and "c", while
      // the list keeps its numbers as numbers.
      ExternalConfigUpdater.persistValues(config, Map.of("song-library.discogs.consumer-key", "key",
            "user-interface.credit-card-cost-multiplier", new BigDecimal("1.50"),
            "user-interface.increment-credits-key", 'c', "song-player.equalizer-bands", List.of(1.5, 2.0)));
      // A HashMap is used because Map.of rejects the null value that marks a key for removal.
      final Map<String, String> license = new HashMap<>();
      license.put("location-name", "Bar");
      license.put("auto-provision-email", null);
      assertThat(ExternalConfigUpdater.persistSectionValues(config, "license", license)).isTrue();

      final Map<String, Object> root = new Yaml().load(Files.readString(config));
      // Sections and keys not named in either call are kept as they were.
      assertThat(root.get("app")).isEqualTo(Map.of("data-dir", "/srv/data"));
      assertThat(root.get("license")).isEqualTo(Map.of("customer-email", "a@b.example", "location-name", "Bar"));
      assertThat(root.get("song-library")).isEqualTo(Map.of("discogs", Map.of("consumer-key", "key")));
      assertThat(root.get("user-interface"))
            .isEqualTo(Map.of("credit-card-cost-multiplier", "1.50", "increment-credits-key", "c"));
      assertThat(root.get("song-player")).isEqualTo(Map.of("equalizer-bands", List.of(1.5, 2.0)));
   }

   @Test
   void aMissingOrUnwritableFileFails() throws Exception {
      // A null path throws IOException rather than a NullPointerException.
      assertThatThrownBy(() -> ExternalConfigUpdater.persistValues(null, Map.of("a.b", 1)))
            .isInstanceOf(IOException.class);
      final Path notAMapping = Files.writeString(dir.resolve("list.yml"), "- a\n- b\n");
      // When the root of the file is a list, the section write returns false and the file keeps
      // its original content.
      assertThat(ExternalConfigUpdater.persistSectionValues(notAMapping, "license", Map.of("a", "b"))).isFalse();
      assertThat(notAMapping).hasContent("- a\n- b");
   }
}
