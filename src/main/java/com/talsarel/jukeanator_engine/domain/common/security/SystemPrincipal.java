/*
 * Defines the identity the engine uses for its own work. INSTANCE pairs the SYSTEM username with
 * the role name taken from UserRole.ROLE_SYSTEM. The nested token always reports that same
 * principal, authenticated, with one authority of that role, so code can hand it to
 * SecurityContextPropagatingRunnable to run tasks as the system.
 */
package com.talsarel.jukeanator_engine.domain.common.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The engine itself, acting outside any user request (startup checks, schedulers, listeners).
 */
public record SystemPrincipal(
	String	username,
	String	role
	) implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String			SYSTEM_USERNAME	= "SYSTEM";
	/**
	 * Using the enum constant's name keeps this string equal to the token's authority.
	 */
	public static final String			SYSTEM_ROLE		= UserRole.ROLE_SYSTEM.name();
	public static final SystemPrincipal	INSTANCE		= new SystemPrincipal( SYSTEM_USERNAME, SYSTEM_ROLE );

	/**
	 * The authentication token of the system principal; its only authority is ROLE_SYSTEM.
	 */
	public static final class SystemAuthenticationToken implements Authentication {

		private static final long serialVersionUID = 1L;

		private static final List<GrantedAuthority>			AUTHORITIES		= List.of( new SimpleGrantedAuthority( SYSTEM_ROLE ));
		/**
		 * The constructor is private, so this shared token is the only instance.
		 */
		public static final SystemAuthenticationToken		INSTANCE		= new SystemAuthenticationToken();

		private SystemAuthenticationToken(
			)
		{
		}

		@Override
		public Collection<? extends GrantedAuthority> getAuthorities(
			)
		{
			return AUTHORITIES;
		}

		@Override
		public Object getCredentials(
			)
		{
			return null;
		}

		@Override
		public Object getDetails(
			)
		{
			return null;
		}

		@Override
		public SystemPrincipal getPrincipal(
			)
		{
			return SystemPrincipal.INSTANCE;
		}

		@Override
		public boolean isAuthenticated(
			)
		{
			// Always true, and setAuthenticated ignores its argument, so the token can never be
			// marked unauthenticated.
			return true;
		}

		@Override
		public void setAuthenticated(
			boolean isAuthenticated
			) throws IllegalArgumentException
		{
			// Do Nothing
		}

		@Override
		public String getName(
			)
		{
			return SYSTEM_USERNAME;
		}
	}
}
