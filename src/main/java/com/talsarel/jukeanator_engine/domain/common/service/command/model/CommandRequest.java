package com.talsarel.jukeanator_engine.domain.common.service.command.model;

import java.io.Serializable;

/**
 * All commands requests must implement this interface.
 */
public interface CommandRequest
	extends Serializable
{

}
