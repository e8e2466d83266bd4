/*
 * Provides one fixed Spring Security Authentication for the local principal. It always reports
 * itself as authenticated, with a single authority built from LocalPrincipal.LOCAL_ROLE and the
 * name LOCAL_USERNAME. The private constructor leaves INSTANCE as the only token.
 */
package com.talsarel.jukeanator_engine.domain.common.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * This class represents the authentication token that is used to authenticate 
 * a user locally on the Juke Box.
 */
public final class LocalAuthenticationToken implements Authentication {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once from the role constant, so getAuthorities returns the same immutable list on
	 * every call.
	 */
	private static final List<GrantedAuthority>		AUTHORITIES		= List.of( new SimpleGrantedAuthority( LocalPrincipal.LOCAL_ROLE ));
	public static final LocalAuthenticationToken	INSTANCE		= new LocalAuthenticationToken();

	/**
	 * Constructor.
	 */
	private LocalAuthenticationToken(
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
		// No credentials or details are held, so both getters return null.
		return null;
	}

	@Override
	public Object getDetails(
		)
	{
		return null;
	}

	@Override
	public LocalPrincipal getPrincipal(
		)
	{
		return LocalPrincipal.INSTANCE;
	}

	@Override
	public boolean isAuthenticated(
		)
	{
		return true;
	}

	/**
	 * The argument is ignored, so isAuthenticated stays true even after a call with false.
	 */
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
		return LocalPrincipal.LOCAL_USERNAME;
	}
}
