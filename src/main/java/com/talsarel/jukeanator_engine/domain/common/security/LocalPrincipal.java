/*
 * Immutable username and role pair. INSTANCE combines LOCAL_USERNAME and LOCAL_ROLE, the constants
 * the local authentication token also reports.
 */
package com.talsarel.jukeanator_engine.domain.common.security;

import java.io.Serializable;

public record LocalPrincipal(
	String	username,
	String	role
	) implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String			LOCAL_USERNAME	= "LOCAL";
	public static final String			LOCAL_ROLE		= "ROLE_LOCAL";
	public static final LocalPrincipal	INSTANCE		= new LocalPrincipal( LOCAL_USERNAME, LOCAL_ROLE );
}
