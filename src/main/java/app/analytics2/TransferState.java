/*
 * Mutable transfer record holding registered listeners, a worker, an int state starting at 0, and
 * the pending future and latest result that ResultCallback fills in state 0.
 */
package app.analytics2;

import android.annotation.TargetApi;

import java.util.HashSet;
import java.util.Set;

import app.cast.TaggedLogger;
import session.TransferResult;
import transfer.TransferListener2;
import transfer.TransferWorker;

@TargetApi(30)
public final class TransferState {
    public static final TaggedLogger LOGGER = new TaggedLogger("TransferController");
    public final Set<TransferListener2> listeners = new HashSet<>();
    public CompletionSignal<Void> pendingFuture;
    public TransferResult pendingResult;
    public TransferWorker controller;
    public int state = 0;

}
