package com.talsarel.jukeanator_engine.domain.common.service.command.model;

import java.io.Serializable;

/**
 * All command responses must implement this interface.
 */
public interface CommandResponse
	extends Serializable
{

}
