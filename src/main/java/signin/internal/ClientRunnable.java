/*
 * Adapts an AccountId to Runnable, so whoever executes it triggers the client's runPending.
 */
package signin.internal;

public final class ClientRunnable implements Runnable {
    public final AccountId client;

    @Override
    public final void run() {
        client.runPending();
    }

    public ClientRunnable(AccountId client) {
        this.client = client;
    }
}
