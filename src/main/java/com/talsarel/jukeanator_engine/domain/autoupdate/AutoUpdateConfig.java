/*
 * Builds the daily update scheduler for instances outside Master mode, and decides once, at
 * startup, whether it gets a working updater. createUpdater checks the enabled flag, then the
 * resolved download URL, then the running WAR, and returns null at the first check that fails. The
 * scheduler treats a null updater as idle, and Spring calls its start and stop methods around the
 * context's lifetime.
 */
package com.talsarel.jukeanator_engine.domain.autoupdate;

import com.talsarel.jukeanator_engine.config.AppProperties;
import com.talsarel.jukeanator_engine.config.NotMasterModeCondition;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the automatic-update scheduler on instances not running in Master mode. The
 * scheduler only does work when {@code auto-update.enabled} is {@code true}, a download
 * source can be resolved and the application was started from a WAR file; otherwise it
 * is built without an updater and stays idle.
 */
@Configuration
@Conditional(NotMasterModeCondition.class)
public class AutoUpdateConfig {

    private static final Logger log = LoggerFactory.getLogger(AutoUpdateConfig.class);

    /**
     * Spring calls start after construction and stop when the context closes. Stop does nothing
     * harmful when start returned early, because the executor is then still null.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public AutoUpdateScheduler autoUpdateScheduler(AutoUpdateProperties properties,
                                                   AppProperties appProperties) {
        return new AutoUpdateScheduler(createUpdater(properties, appProperties), properties);
    }

    /**
     * Builds the updater, logging up front why automatic updates were turned off so the
     * absence of update activity is not a silent surprise.
     */
    private static AutoUpdater createUpdater(AutoUpdateProperties properties, AppProperties appProperties) {
        // The checks run in this order and the first failing one returns, so only one reason is
        // logged even when several apply.
        if (!properties.isEnabled()) {
            log.info("Automatic updates are off (auto-update.enabled: false)");
            return null;
        }
        String url = properties.resolveDownloadUrl(appProperties.getMasterInstanceUrl());
        if (url == null) {
            log.info("Automatic updates are off: neither auto-update.download-url nor " +
                     "app.master-instance-url is set");
            return null;
        }
        Optional<Path> war = AutoUpdater.findRunningWar();
        if (war.isEmpty()) {
            log.info("Automatic updates are off: the application was not started from a WAR file");
            return null;
        }
        // The URL is resolved only here, so later property changes do not reach the source.
        return new AutoUpdater(war.get(), new HttpUpdateSource(url));
    }
}
