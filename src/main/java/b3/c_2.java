package b3;

import androidx.fragment.app.FragmentTransaction;

/**
 * Shrinker-made lambda class: run on a screen's PausableExecutor to commit a prepared fragment
 * transaction (kind 7).
 */
public final class c_2 implements Runnable {
    public final Object target;
    public final int kind;

    public c_2(FragmentTransaction transaction, int kind) {
        this.target = transaction;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                ((FragmentTransaction) target).commit();
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
