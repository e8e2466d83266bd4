package com.talsarel.jukeanator_engine.domain.common.service.query;

import com.talsarel.jukeanator_engine.domain.common.service.query.model.QueryRequest;
import com.talsarel.jukeanator_engine.domain.common.service.query.model.QueryResponse;
import com.talsarel.jukeanator_engine.domain.common.service.query.model.QueryResponseItem;

/**
 * All query processors must implement this interface.
 */
public interface QueryProcessor<S extends QueryRequest,R extends QueryResponse<QueryRequest,QueryResponseItem>> {

	/**
	 * Processes the specified query.
	 * 
	 * @param query					The request.
	 * 
	 * @return						The response.
	 */
	R processQuery(
		final S						query
		);

}
