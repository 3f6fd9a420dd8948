/*
 * When run, builds a message from the runtime class name of the owner's target api client followed
 * by " disconnecting because it was signed out." and passes it to that client's c method.
 */
package signin.internal;

public final class SignOutLogger implements Runnable {
    public final EventStore owner;

    @Override
    public final void run() {
        com.google.android.gms.common.api.a_2.f_2 apiClient = owner.target.apiClient;
        Class<?> clientClass = apiClient.getClass();
        String className = clientClass.getName();
        String suffix = " disconnecting because it was signed out.";
        String message = className.concat(suffix);
        apiClient.c(message);
    }

    public SignOutLogger(EventStore owner) {
        this.owner = owner;
    }
}
