package com.talsarel.jukeanator_engine.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches every instance that is not the master: the exact complement of
 * {@code @ConditionalOnProperty(name = "app.mode", havingValue = "master")}, so an unset mode
 * counts as a location kiosk.
 */
public class NotMasterModeCondition implements Condition {

   @Override
   public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
      return !"master".equalsIgnoreCase(context.getEnvironment().getProperty("app.mode"));
   }
}
