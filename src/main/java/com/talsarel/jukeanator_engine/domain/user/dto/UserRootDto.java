/*
 * Wraps the complete list of users in one Serializable record.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

import java.io.Serializable;
import java.util.List;

public record UserRootDto(List<UserDto> users) implements Serializable {
}
