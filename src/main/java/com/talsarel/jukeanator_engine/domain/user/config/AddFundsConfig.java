package com.talsarel.jukeanator_engine.domain.user.config;

import com.talsarel.jukeanator_engine.config.NotMasterModeCondition;
import com.talsarel.jukeanator_engine.domain.user.service.CreditPackageCatalog;
import com.talsarel.jukeanator_engine.domain.user.service.PricingStartupCheck;
import com.talsarel.jukeanator_engine.ui.config.JukeANatorUserInterfaceProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the kiosk's startup pricing report over the configured Add Funds packages, which are
 * validated first: a malformed package list stops the start.
 */
@Configuration
@Conditional(NotMasterModeCondition.class)
public class AddFundsConfig {

	@Bean
	public PricingStartupCheck pricingStartupCheck(JukeANatorUserInterfaceProperties userInterfaceProperties,
			AddFundsProperties addFundsProperties) {
		return new PricingStartupCheck(userInterfaceProperties,
				CreditPackageCatalog.validate(addFundsProperties.toCreditPackages()));
	}
}
