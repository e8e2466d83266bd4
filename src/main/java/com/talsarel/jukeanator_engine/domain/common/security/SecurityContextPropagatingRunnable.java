package com.talsarel.jukeanator_engine.domain.common.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs a task with the given authentication in the security context of the running thread, and
 * puts the thread's previous context back afterwards.
 */
public final class SecurityContextPropagatingRunnable implements Runnable {

	private final Runnable			task;
	private final Authentication	authentication;

	public SecurityContextPropagatingRunnable(
		final Runnable			task,
		final Authentication	authentication
		)
	{
		this.task			= task;
		this.authentication	= authentication;
	}

	@Override
	public void run(
		)
	{
		final SecurityContext previous	= SecurityContextHolder.getContext();
		final SecurityContext context	= SecurityContextHolder.createEmptyContext();

		context.setAuthentication( authentication );
		SecurityContextHolder.setContext( context );
		try {
			task.run();
		} finally {
			SecurityContextHolder.setContext( previous );
		}
	}
}
