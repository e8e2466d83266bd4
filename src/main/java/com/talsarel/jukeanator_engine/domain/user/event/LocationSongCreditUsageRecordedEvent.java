package com.talsarel.jukeanator_engine.domain.user.event;

import com.talsarel.jukeanator_engine.domain.user.dto.UserSongCreditUsageDto;

/** Published when a user's song credit usage has been recorded. */
public record LocationSongCreditUsageRecordedEvent(UserSongCreditUsageDto usage) {
}
