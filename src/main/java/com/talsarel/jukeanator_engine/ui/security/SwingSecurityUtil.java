package com.talsarel.jukeanator_engine.ui.security;

import com.talsarel.jukeanator_engine.domain.common.security.LocalAuthenticationToken;
import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;

/**
 * Runs the work of the kiosk screens off the Swing event thread, as the kiosk's local user. The
 * screens post their results back to the event thread themselves.
 */
public final class SwingSecurityUtil {

    private SwingSecurityUtil() {
    }

    /** Starts {@code task} on a new daemon thread with the local user's authentication. */
    public static void runAsync(Runnable task) {
        Thread thread = new Thread(new SecurityContextPropagatingRunnable(task, LocalAuthenticationToken.INSTANCE),
                "kiosk-screen-task");
        thread.setDaemon(true);
        thread.start();
    }
}
