package com.talsarel.jukeanator_engine.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Runs the {@code @Async} event listeners (the emails) on Spring Boot's task executor instead of
 * the thread that published the event.
 */
@Configuration
@EnableAsync
public class AsyncConfig {
}
