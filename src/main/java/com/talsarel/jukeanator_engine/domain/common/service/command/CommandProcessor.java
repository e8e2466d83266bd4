package com.talsarel.jukeanator_engine.domain.common.service.command;

import com.talsarel.jukeanator_engine.domain.common.service.command.model.CommandRequest;
import com.talsarel.jukeanator_engine.domain.common.service.command.model.CommandResponse;

/**
 * All command processors must implement this interface.
 */
public interface CommandProcessor<T extends CommandRequest,R extends CommandResponse> {

	/**
	 * Processes the specified command.
	 * 
	 * @param commandRequest		The request.
	 * 
	 * @return						The response.
	 */
	R processCommand(
		final T 					commandRequest
		);
}
