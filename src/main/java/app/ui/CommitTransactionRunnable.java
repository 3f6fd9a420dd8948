/*
 * Holds a FragmentTransaction and commits it only when run() is called, letting the caller choose
 * when the commit happens.
 */
package app.ui;

import androidx.fragment.app.FragmentTransaction;

public class CommitTransactionRunnable implements Runnable {

    public final FragmentTransaction transaction;

    public CommitTransactionRunnable(GdprConsentFragment fragment, FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        transaction.commit();
    }
}
