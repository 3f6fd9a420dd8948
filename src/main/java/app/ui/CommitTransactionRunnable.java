package app.ui;

import androidx.fragment.app.h0_2;

public class CommitTransactionRunnable implements Runnable {

    public final h0_2 transaction;

    /**
     * The fragment argument is not stored; only the transaction is kept for run().
     */
    public CommitTransactionRunnable(GdprConsentFragment fragment, h0_2 transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        transaction.d();
    }
}
