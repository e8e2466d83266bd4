package com.talsarel.jukeanator_engine.domain.common.service.query.model;

/**
 * Base class for the items returned in a query response.
 */
public class QueryResponseItem 
{

}
