/*
 * Three role names, each with the ROLE_ prefix also used by LocalPrincipal.LOCAL_ROLE.
 */
package com.talsarel.jukeanator_engine.domain.common.security;

public enum UserRole { 
	ROLE_USER,
	ROLE_ADMIN,
	ROLE_SYSTEM
}
