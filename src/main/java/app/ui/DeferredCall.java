package app.ui;

/**
 * Runnable that shows the given position on a {@link BaseContainerFragment}.
 */
public final class DeferredCall implements Runnable {
    public final int argument;
    public final BaseContainerFragment target;

    @Override
    public final void run() {
        target.showFragment(argument, true);
    }

    public DeferredCall(BaseContainerFragment target, int argument) {
        this.target = target;
        this.argument = argument;
    }
}
