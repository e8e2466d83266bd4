package com.talsarel.jukeanator_engine.domain.common.service.query.model;

import java.io.Serializable;

/**
 * All query requests must implement this interface.
 */
public interface QueryRequest
    extends	Serializable
{

}
