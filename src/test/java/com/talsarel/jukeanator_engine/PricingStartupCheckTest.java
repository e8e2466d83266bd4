/*
 * Starts a kiosk-mode context from a YAML file written into a temporary directory, then checks the
 * pricing report that startup writes to standard output. The first test traces the song arithmetic
 * and its warnings; the second shows that duplicate package ids make startup throw.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/** The kiosk's start reports the Add Funds and card-reader pricing. */
@ExtendWith(OutputCaptureExtension.class)
class PricingStartupCheckTest {

    @TempDir
    Path dir;

    /**
     * The config is written before start, because the context reads it through --app.config-file;
     * the caller owns the returned context and must close it.
     */
    private ConfigurableApplicationContext startKiosk(String configuration) throws Exception {
        Files.writeString(dir.resolve("application.yml"), configuration);
        return JukeanatorEngineApplication.start("--app.data-dir=" + dir.resolve("data"),
                "--app.config-file=" + dir.resolve("application.yml"),
                "--server.address=127.0.0.1", "--server.port=0");
    }

    @Test
    void theStartLogsEachPackageAndCardReaderPriceWithItsWarnings(CapturedOutput output) throws Exception {
        // With web-cost-multiplier 2, package even has 8+2=10 credits, which buys 5 songs, so $5
        // comes to $1.00 per song. Package odd has 7 credits, which buys 3 songs with 1 credit
        // left over, at $4/3 = $1.33 per song. Package tiny's single credit buys nothing. The
        // card-reader lines expect 5 songs for $5, the same $1.00, which triggers the "not more
        // than" warning for package even.
        try (ConfigurableApplicationContext kiosk = startKiosk("""
                user-interface:
                  web-cost-multiplier: 2
                  enable-credit-card-processing: true
                  credits-per-dollar: 1
                add-funds:
                  packages:
                    - {id: even, price-usd: 5, credits: 8, bonus-credits: 2}
                    - {id: odd, price-usd: 4, credits: 7}
                    - {id: tiny, price-usd: 1, credits: 1}
                """)) {
            assertThat(output.getOut())
                    .contains("Add Funds package even: $5.00 for 10 credits = 5 songs, $1.00 per song")
                    .contains("Add Funds package odd: $4.00 for 7 credits = 3 songs, $1.33 per song")
                    .contains("Add Funds package odd: 7 credits leaves 1 credit(s) that cannot buy a song")
                    .contains("Add Funds package tiny: 1 credits does not buy a single song.")
                    .contains("Card reader $5: 5 songs, $1.00 per song")
                    .contains("Card reader $20: 20 songs, $1.00 per song")
                    .contains("Add Funds package even costs $1.00 per song, which is not more than the card reader's $1.00")
                    .doesNotContain("Add Funds package even: 10 credits leaves");
        }
    }

    @Test
    void aMalformedPackageListStopsTheStart() {
        // The failure comes from start itself, so close() is never reached; the duplicate-id
        // message appears somewhere in the stack trace.
        assertThatThrownBy(() -> startKiosk("""
                add-funds:
                  packages:
                    - {id: same, price-usd: 5, credits: 10}
                    - {id: same, price-usd: 9, credits: 20}
                """).close()).hasStackTraceContaining("duplicate package id 'same'");
    }
}
