package dev.solrono.b1ow.updates;

/** Pure safety predicates used by the update engine. */
public final class UpdateSafety {
    public static boolean focused(boolean appForeground, boolean hasFocus,
                                  boolean resumed) {
        // Requires resumed, plus either foreground or focus.
        return resumed && (appForeground || hasFocus);
    }

    /** Ordinary background work never installs over an active game. */
    public static boolean mayInstall(boolean focusedSafePoint, boolean gameFocused,
                                     boolean blockingSession, boolean interactive,
                                     boolean foregroundRequest) {
        // A focused safe point always allows an install. Otherwise only a background request with
        // the game unfocused, no blocking session, and the screen off qualifies.
        return focusedSafePoint || (!foregroundRequest
                && !gameFocused && !blockingSession && !interactive);
    }
}
