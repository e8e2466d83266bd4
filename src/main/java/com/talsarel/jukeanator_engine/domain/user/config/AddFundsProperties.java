/*
 * Binds the add-funds configuration section into a mutable list of CreditPackage beans and
 * converts them into CreditPackageDto records through toCreditPackages. If the section is missing
 * or empty, the shared default catalog is returned instead, so callers always get some packages.
 */
package com.talsarel.jukeanator_engine.domain.user.config;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;
import com.talsarel.jukeanator_engine.domain.user.service.CreditPackageCatalog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "add-funds")
public class AddFundsProperties {

	private List<CreditPackage> packages = new ArrayList<>();

	public List<CreditPackage> getPackages() {
		return packages;
	}

	public void setPackages(List<CreditPackage> packages) {
		this.packages = packages;
	}

	/** Returns configured packages, or built-in defaults when none are set. */
	public List<CreditPackageDto> toCreditPackages() {
		// The null check matters because setPackages accepts null, which would replace the empty
		// list set at construction.
		if (packages == null || packages.isEmpty()) {
			return CreditPackageCatalog.DEFAULT_PACKAGES;
		}
		// Arguments must follow the record's order (credits, bonus, price), not the order of the
		// bean's fields. Stream.toList returns an unmodifiable list.
		return packages.stream()
				.map(p -> new CreditPackageDto(
						p.getId(),
						p.getCredits(),
						p.getBonusCredits(),
						p.getPriceUsd(),
						p.getBadge() != null && !p.getBadge().isBlank() ? p.getBadge() : null))
				.toList();
	}

	/**
	 * If a property is omitted, credits and bonusCredits default to 0, while id and priceUsd stay
	 * null.
	 */
	public static class CreditPackage {

		private String id;
		private BigDecimal priceUsd;
		private int credits;
		private int bonusCredits;
		/** Optional badge label; a blank value is treated as no badge. */
		private String badge;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public BigDecimal getPriceUsd() {
			return priceUsd;
		}

		public void setPriceUsd(BigDecimal priceUsd) {
			this.priceUsd = priceUsd;
		}

		public int getCredits() {
			return credits;
		}

		public void setCredits(int credits) {
			this.credits = credits;
		}

		public int getBonusCredits() {
			return bonusCredits;
		}

		public void setBonusCredits(int bonusCredits) {
			this.bonusCredits = bonusCredits;
		}

		public String getBadge() {
			return badge;
		}

		public void setBadge(String badge) {
			this.badge = badge;
		}
	}
}
