/*
 * Counts song starts and finishes per instance and publishes one play-limit event when either
 * count trips the limit taken from the current license features. Both listeners read the limit
 * again on every event, so a change in the features takes effect on the next event. A null
 * features object or a null limit disables enforcement. The counters are never reset. An atomic
 * flag lets at most one event be published per instance, even if both listeners trip at the same
 * time.
 */
package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.license.event.PlayLimitReachedEvent;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseFeatures;
import com.talsarel.jukeanator_engine.domain.songplayer.event.SongPlaybackFinishedEvent;
import com.talsarel.jukeanator_engine.domain.songplayer.event.SongPlaybackStartedEvent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Enforces the license's per-run play limit. Listens for song playback activity
 * and publishes {@link PlayLimitReachedEvent} once the run's limit is reached.
 */
@Component
public class TrialPlayLimiter {
  private static final Logger log =
      LoggerFactory.getLogger(TrialPlayLimiter.class);

  private final Supplier<LicenseFeatures> licenseFeatures;
  private final ApplicationEventPublisher eventPublisher;
  private final AtomicInteger playsStarted = new AtomicInteger();
  private final AtomicInteger playsFinished = new AtomicInteger();
  private final AtomicBoolean limitPublished = new AtomicBoolean();

  @Autowired
  public TrialPlayLimiter(ObjectProvider<LicenseService> licenseService,
      ApplicationEventPublisher eventPublisher) {
    // The Spring constructor adapts the lazily resolved LicenseService into the Supplier that the
    // package-private constructor takes, so features can also be supplied directly.
    this(new LicenseFeaturesLookup(licenseService), eventPublisher);
  }

  TrialPlayLimiter(Supplier<LicenseFeatures> licenseFeatures,
      ApplicationEventPublisher eventPublisher) {
    this.licenseFeatures = licenseFeatures;
    this.eventPublisher = eventPublisher;
  }

  /** A song start beyond the allowed number of plays trips the limit. */
  @EventListener
  public void handleSongPlaybackStarted(SongPlaybackStartedEvent event) {
    int started = playsStarted.incrementAndGet();
    Integer max = maxPlaysPerRun();

    // The start check uses strictly greater: with max 3, the fourth start makes started 4 and
    // publishes plays 3, the count before it.
    if (max != null && started > max) {
      publishOnce(started - 1, max);
    }
  }

  /** Finished plays also count toward the limit. */
  @EventListener
  public void handleSongPlaybackFinished(SongPlaybackFinishedEvent event) {
    int finished = playsFinished.incrementAndGet();
    Integer max = maxPlaysPerRun();

    // The finish check uses greater-or-equal: with max 3, the third finish publishes (3, 3) at
    // once.
    if (max != null && finished >= max) {
      publishOnce(finished, max);
    }
  }

  public int getPlaysThisRun() {
    return playsStarted.get();
  }

  private Integer maxPlaysPerRun() {
    LicenseFeatures features = licenseFeatures.get();
    return features != null ? features.maxPlaysPerRun() : null;
  }

  private void publishOnce(int plays, int max) {
    // Only the first caller to flip the flag logs and publishes; every later trip is silent.
    if (limitPublished.compareAndSet(false, true)) {
      log.warn("License play limit reached: {} of {} plays this run",
          plays, max);
      eventPublisher.publishEvent(new PlayLimitReachedEvent(plays, max));
    }
  }
}
