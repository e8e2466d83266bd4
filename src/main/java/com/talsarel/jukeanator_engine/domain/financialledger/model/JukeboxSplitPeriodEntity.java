/*
 * Maps a row of jukebox_split_period, keyed by persistentIdentity. There are no setters and no
 * public constructor, so JPA fills the fields and toDto is the only way the values leave the
 * class.
 */
package com.talsarel.jukeanator_engine.domain.financialledger.model;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.JukeboxSplitPeriodDto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A stored jukebox split period (table {@code jukebox_split_period}).
 */
@Entity
@Table(name = "jukebox_split_period")
public class JukeboxSplitPeriodEntity {

	@Id
	private Integer persistentIdentity;
	private Integer locationId;
	private String jukeboxDisplayName;
	private LocalDate periodStart;
	private LocalDate periodEnd;
	private BigDecimal grossAmount;
	private BigDecimal locationShare;
	private BigDecimal operatorShare;

	/**
	 * JPA needs this no-argument constructor to build instances.
	 */
	protected JukeboxSplitPeriodEntity() {
	}

	public JukeboxSplitPeriodDto toDto() {
		// Arguments are positional and must follow the record's component order.
		return new JukeboxSplitPeriodDto(persistentIdentity, locationId, jukeboxDisplayName, periodStart,
				periodEnd, grossAmount, locationShare, operatorShare);
	}
}
