/*
 * Pins the licensing wire contract: tier codes and letters, 16-byte licence keys, hex-encrypted
 * replies, the SHA-1 passcode hash, and text that passes through ISO-8859-1 intact. Both the
 * server and the kiosk client depend on these values.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The contract the license server and the kiosk client both rely on. */
class LegacyProtocolTest {

   @Test
   void tiersTravelAsWireCodesAndLettersAndRank() {
      for (final LicenseTier tier : LicenseTier.values()) {
         // Each tier's numeric wire code maps back to its own letter, and fromLetter resolves that
         // letter to the tier for every tier except D.
         final String letter = LicenseTier.normalizeWireLicenseType(Integer.toString(tier.getWireCode()));
         assertThat(letter).isEqualTo(tier.getLetter());
         assertThat(LicenseTier.fromLetter(letter)).isEqualTo(tier == LicenseTier.D ? Optional.empty() : Optional.of(tier));
      }
      // Letters are trimmed, a null type stays null, and an unknown letter falls back to L for key
      // generation.
      assertThat(LicenseTier.normalizeWireLicenseType(" C ")).isEqualTo("C");
      assertThat(LicenseTier.normalizeWireLicenseType(null)).isNull();
      assertThat(LicenseTier.fromLetterForKeyGeneration("X")).isEqualTo(LicenseTier.L);
      // Ranking is strict: CR ranks above NC but not above C, and L does not rank above NC.
      assertThat(LicenseTier.CR.isAbove(LicenseTier.NC)).isTrue();
      assertThat(LicenseTier.CR.isAbove(LicenseTier.C)).isFalse();
      assertThat(LicenseTier.L.isAbove(LicenseTier.NC)).isFalse();
   }

   @Test
   void everyKeyIsSixteenBytesAndNamesOneTierAndMachine() {
      final Set<String> keys = new HashSet<>();
      // The loop checks that keys are repeatable for the same input and distinct across every tier
      // and machine pair, so the set grows by one per pair.
      for (final LicenseTier tier : LicenseTier.MATCH_ORDER) {
         for (final String machine : new String[] { "M-1", "M-2" }) {
            final byte[] key = LegacyCrypto.licenseKeyBytes(tier, machine);
            assertThat(key).hasSize(16).isEqualTo(LegacyCrypto.licenseKeyBytes(tier, machine));
            keys.add(Arrays.toString(key));
         }
      }
      assertThat(keys).hasSize(LicenseTier.MATCH_ORDER.size() * 2);
   }

   @Test
   void repliesDecryptAndAnythingElseIsAnIllegalState() {
      // An encrypt/decrypt round trip returns the URL-encoded plaintext; input such as the ERROR
      // text, non-hex text or hex of the wrong length throws IllegalStateException.
      final String plain = LegacyResponses.urlEncode("SN 1/é") + "2Q2027";
      assertThat(LegacyCrypto.decryptHex(LegacyCrypto.encryptHexStrict(plain))).isEqualTo(plain);
      for (final String reply : new String[] { LegacyResponses.ERROR, "abc", "00112233" }) {
         assertThatThrownBy(() -> LegacyCrypto.decryptHex(reply)).isInstanceOf(IllegalStateException.class);
      }
      // The digest is lower-case hex; the server also accepts an upper-case form, as the master
      // test shows.
      assertThat(LegacyCrypto.sha1Hex("abc")).isEqualTo("a9993e364706816aba3e25717850c26c9cd0d89d");
   }

   @Test
   void textSurvivesTheIsoLatin1Wire() {
      // The name includes characters outside ISO-8859-1, so this only passes if encodeText escapes
      // them into Latin-1-safe text; decodeText turns null into an empty string.
      final String name = "Zoë’s Bar ♫";
      final byte[] wire = LegacyResponses.encodeText(name).getBytes(StandardCharsets.ISO_8859_1);
      assertThat(LegacyResponses.decodeText(new String(wire, StandardCharsets.ISO_8859_1))).isEqualTo(name);
      assertThat(LegacyResponses.decodeText(null)).isEmpty();
   }
}
