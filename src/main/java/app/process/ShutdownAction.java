package app.process;

/**
 * Ends the app's process, the last step of the debug screen's "unregister downloads and shut
 * down" action.
 */
public final class ShutdownAction implements Runnable {
    public static final ShutdownAction INSTANCE = new ShutdownAction();

    private ShutdownAction() {
    }

    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
