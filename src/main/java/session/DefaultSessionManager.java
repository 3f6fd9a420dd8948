package session;

/**
 * Session manager installed when none exists yet.
 */
public class DefaultSessionManager extends SessionManager {
    public DefaultSessionManager() {
    }
}
