package com.talsarel.jukeanator_engine.domain.common.service.query.model;

import java.io.Serializable;

/**
 * All query responses must implement this interface.
 */
public interface QueryResponse<S extends QueryRequest, I extends QueryResponseItem>
	extends Serializable
{

}
