package com.talsarel.jukeanator_engine.domain.user.repository;

import com.talsarel.jukeanator_engine.domain.common.repository.AggregateRootRepository;
import com.talsarel.jukeanator_engine.domain.user.model.UserRootEntity;

/**
 * Persistence contract for the user-management aggregate, an
 * {@link AggregateRootRepository AggregateRootRepository&lt;UserRootEntity&gt;}.
 */
public interface UserRepository extends AggregateRootRepository<UserRootEntity> {
}
