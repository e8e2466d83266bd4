/*
 * Holds the auto-update settings that Spring binds, and works out where the build is downloaded
 * from. The only logic is resolveDownloadUrl, which prefers an explicit URL over one built from
 * the Master address. The configuration reads these values at startup, and the scheduler reads the
 * hour and zone when it starts.
 */
package com.talsarel.jukeanator_engine.domain.autoupdate;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code auto-update.*} settings.
 *
 * <p>{@code auto-update.enabled} defaults to {@code true}: an instance with a resolvable
 * download URL fetches builds automatically from what the Master serves under
 * {@code <master-url>/temp}. A download source also has to resolve, so an install without
 * a download URL or master URL stays a no-op.
 */
@ConfigurationProperties(prefix = "auto-update")
public class AutoUpdateProperties {

    /** Name of the published build in {@code temp/}. */
    public static final String DEFAULT_WAR_NAME = "jukeanator-engine-0.0.1-SNAPSHOT.war";

    private boolean enabled = true;
    /**
     * The hour of day for the daily check. Values outside 0..23 are not rejected here; the
     * scheduler wraps them with floorMod, so 27 means 3 and -1 means 23.
     */
    private int checkHour = 3;
    /**
     * The zone ID for the check hour. Null or whitespace means the system default zone, and an
     * unknown ID makes ZoneId.of throw when the scheduler starts.
     */
    private String timeZone;
    private String downloadUrl;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCheckHour() {
        return checkHour;
    }

    public void setCheckHour(int checkHour) {
        this.checkHour = checkHour;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The resolved source URL of the build, or {@code null} if automatic updates have nowhere to pull
     * from. An explicit {@code downloadUrl} wins; otherwise the build is located in the Master's
     * {@code /temp} directory, derived from {@code app.master-instance-url}.
     */
    public String resolveDownloadUrl(String masterInstanceUrl) {
        // A whitespace-only downloadUrl counts as unset and falls through to the Master URL. A set
        // one is trimmed but otherwise used exactly as given.
        if (downloadUrl != null && !downloadUrl.isBlank()) {
            return downloadUrl.trim();
        }
        if (masterInstanceUrl == null || masterInstanceUrl.isBlank()) {
            return null;
        }
        String base = masterInstanceUrl.trim();
        // Trailing slashes are stripped so the join has a single slash: a base of "m//" becomes
        // "m", giving "m/temp/" followed by DEFAULT_WAR_NAME.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/temp/" + DEFAULT_WAR_NAME;
    }
}
