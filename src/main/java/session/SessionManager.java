package session;

/**
 * The tracking session manager of the process. StarzApplication.initTracking installs one.
 */
public abstract class SessionManager {
    public static SessionManager instance;
}
