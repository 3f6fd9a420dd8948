package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import internal.sdk.core.util.common.concurrent.ItemSet;
import internal.sdk.core.util.common.concurrent.NamedThreadFactory;
import internal.sdk.core.util.common.concurrent.PoolExecutor;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class that allows to register message (intent) handlers and handles the asynchronous nature of broadcast receiver. This gives the
 * ability to dispatch the incoming intents to a special handler that was registered. If no handler was registered, it is ignored.
 * <p/>
 * Matching handlers run on a thread pool and the {@link BroadcastReceiver.PendingResult} is finished once all of them are done.
 */
public final class BroadcastReceiverMessageHandler {

	/**
	 * Max number of threads processing intents
	 */
	public final int poolSize;

	/**
	 * Executor service handling intent processing
	 */
	public final PoolExecutor executor;

	/**
	 * Here we keep the handlers. Message handlers whose criteria were met are queued to the processing threads in the Executor
	 */
	public final Set<BaseBroadcastHandler> handlers = new ItemSet<BaseBroadcastHandler>();

	/**
	 * Base abstract class for handlers that are registered within this context.
	 * <p/>
	 * A handler keeps the hash codes of the intent filters it is able to handle.
	 */
	public static abstract class BaseBroadcastHandler {

		/**
		 * A set that stores the intent code filters (just their hashCodes)
		 */
		public final Set<Integer> _handledIntentCodes = new ItemSet<Integer>();
		
		public final ComponentName _component;

		/**
		 * Create a new message handler capable of handling certain intents.
		 * 
		 * @param intentsToHandle The variable array of intents that this class is capable of handling
		 */
		public BaseBroadcastHandler(Intent... intentsToHandle) {
			// No default component. Intents are matched with whatever component they already
			// carry.
			this(null,intentsToHandle);
		}
	
		/**
		 * Create a new message handler capable of handling certain intents.
		 * 
		 * @param ctx used together with {@code cls} to create the ComponentName set on intents that have none
		 * @param cls used to create a ComponentName and set the ComponentName of the intents in {@code intentsToHandle} that have none
		 * @param intentsToHandle The variable array of intents that this class is capable of handling
		 */
		public BaseBroadcastHandler(Context ctx, Class<?> cls, Intent... intentsToHandle) {
			this(new ComponentName(ctx, cls) ,intentsToHandle);
		}

		/**
		 * Create a new message handler capable of handling certain intents.
		 * 
		 * @param component The default component name. If the specified intents in {@code intentsToHandle} have no component, they will be set to {@code component}
		 * @param intentsToHandle The variable array of intents that this class is capable of handling
		 */
		public BaseBroadcastHandler(ComponentName component, Intent... intentsToHandle) {
			// Must be assigned before registerIntent, which reads it.
			_component=component;
			registerIntent(intentsToHandle);
		}

		/**
		 * Handle intent received by this handler.
		 * 
		 * @param cxt
		 * @param toHandle
		 */
		public abstract void handleMessage(Context cxt, Intent toHandle);

		/**
		 * Check if intent is handled by this handler.
		 * 
		 * @param candidate
		 *            intent
		 * @return {@code true} if this {@link BaseBroadcastHandler} can handle {@code candidate}, {@code false} otherwise.
		 */
		public boolean canHandleIntent(Intent candidate) {

			if (candidate == null) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "%s intent is null - cannot handle.", this.getClass().getSimpleName());
				return false;
			}

			final int candidateCode = candidate.filterHashCode();

			// A missing code here is the normal case when several handlers are registered, so it
			// is logged only at verbose level.
			if (!_handledIntentCodes.contains(candidateCode)) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "%s cannot handle %s with code: %s.", this.getClass().getSimpleName(), candidate, candidateCode);
				}
				return false;
			}

			return true;
		}
		
		/**
		 * Clean any registered intent filters
		 */
		public void clear() {
			// Only the filters are removed. The default component stays for later registrations.
			_handledIntentCodes.clear();
		}

		/**
		 * Method handling message receive event.
		 * <p/>
		 * Code for handling the message is in a subclass called {@link #handleMessage(Context, Intent)}.
		 * 
		 * @param cxt
		 * @param received
		 */
		private void handleReceive(Context cxt, Intent received) {

			if (received == null) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "%s Cannot handle a null intent", this.getClass().getSimpleName());
				}
				return;
			}

			final int receivedCode = received.filterHashCode();

			// Checked again because the filters can change between canHandleIntent on the
			// receiving thread and this call on a pool thread. A filter unregistered in between is
			// logged and skipped, not handled.
			if (!_handledIntentCodes.contains(receivedCode)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "%s intent hashcode [%s] for %s is not registered.", this.getClass().getSimpleName(), receivedCode,
						received.getAction());
			} else {
				handleMessage(cxt, received);
			}

		}

		/**
		 * Register more intent filters.
		 * 
		 * @param more
		 *            intents
		 */
		public void registerIntent(Intent... more) {
			if (more != null) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "%s Trying to add [%s] intents.", this.getClass().getSimpleName(), more.length);
				}
				int successCount = 0;
				for (int i = 0; i < more.length; i++) {

					final Intent currentIntent = more[i];
					
					// The component must be filled in before the hash code is taken, because
					// filterHashCode includes the component. This mutates the caller's intents.
					// With no default component, intents without one keep none. Elements must not
					// be null.
					if(currentIntent.getComponent()==null)
						currentIntent.setComponent(_component);
					
					// Only filter data counts here (action, data, type, categories, component, and
					// so on), not extras. Two intents that differ only in extras map to the same
					// code.
					final int currentCode = currentIntent.filterHashCode();

					// A code already present returns false, so only new filters are counted.
					if (_handledIntentCodes.add(currentCode)) {
						successCount++;
					}
				}

				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "%s Managed to add [%s] intents.", this.getClass().getSimpleName(), successCount);
				}
			}
		}

		/**
		 * Unregister intent filters
		 * 
		 * @param more
		 */
		public void unregisterIntent(Intent... more) {
			if (more != null) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "%s Trying to remove [%s] intents.", this.getClass().getSimpleName(), more.length);
				}
				int successCount = 0;
				for (int i = 0; i < more.length; i++) {

					final Intent currentIntent = more[i];
					// No default component is applied here. An intent must carry the same
					// component it was registered under, or its code will not match and the
					// removal fails with a warning.
					final int currentCode = currentIntent.filterHashCode();

					if (_handledIntentCodes.remove(currentCode)) {
						successCount++;
					} else {
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "%s Failed removing hash[%s] for %s. Registered????", this.getClass().getSimpleName(), currentCode,
								currentIntent);
					}
				}

				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "%s Managed to remove [%s] intents.", this.getClass().getSimpleName(), successCount);
				}
			}
		}
	}

	/**
	 * Routes the incoming intent to every registered handler able to handle it.
	 * Each matching handler is run on the executor; the pending result is
	 * finished right away if no handler matched.
	 */
	public void onReceive(Context cxt, Intent received, final BroadcastReceiver.PendingResult pr) {
		/*
		 * Starts at 1 so the pending result cannot be finished by a task before
		 * all matching handlers have been submitted.
		 */
		final AtomicInteger pendingCount = new AtomicInteger(1);

		/*
		 * we hear about intent and find which handler we can route it to and
		 * POST to the executor.
		 */
		for (BaseBroadcastHandler curr : handlers) {
			// A null intent makes every handler return false with a warning, so the result is
			// finished below.
			if (curr.canHandleIntent(received)) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "found handler[%s] for intent : %s", curr.getClass().getSimpleName(), received.getAction());
				}

				// The HandlerTask constructor increments the count before submit, so a task that
				// finishes at once cannot drop it to zero early. Example with two matching
				// handlers: 1 becomes 3. Each task brings it down by one, and the loop's final
				// decrement brings it down by one more. Whichever decrement reaches 0 finishes the
				// result.
				executor.submit(new HandlerTask(curr, pr, pendingCount) {

					@Override
					public Context getContext() {
						return cxt;
					}

					@Override
					public Intent getIntent() {
						return received;
					}

				});

			}
		}

		// if no handler was found, then finish this receiver.
		if (pendingCount.decrementAndGet() == 0) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "no handler found for intent : %s", received);
			}
			// Reached when no handler matched, or when every submitted task finished before the
			// loop's own decrement. Either way, exactly one caller sees 0.
			pr.finish();
		}
	}

	/**
	 * Create a new handler capable of processing intents on a single thread.
	 */
	public BroadcastReceiverMessageHandler() {
		this(1);
	}

	/**
	 * Create a new handler capable of processing intents using the specified
	 * number of threads.
	 * <p/>
	 * With a pool size higher than one, intents are not guaranteed to be
	 * processed in the order they are received.
	 * 
	 * @param intentThreadPoolSize
	 */
	public BroadcastReceiverMessageHandler(int intentThreadPoolSize) {

		// Zero or negative sizes are raised to 1.
		this.poolSize = Math.max(1, intentThreadPoolSize);
		this.executor = new PoolExecutor(1, this.poolSize, new NamedThreadFactory("msg_handler", 5));

	}

	/**
	 * Register message handlers, runnables that execute when certain intents are
	 * received.
	 * 
	 * @param toRegister
	 *            array of handlers
	 */
	public void registerMessageHandler(BaseBroadcastHandler... toRegister) {

		if (toRegister != null) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Trying to add [%s] handlers.", toRegister.length);
			}

			int successCount = 0;
			for (int i = 0; i < toRegister.length; i++) {
				final BaseBroadcastHandler candidate = toRegister[i];
				// Set semantics: registering a handler already present is not counted and does not
				// make it run twice.
				if (handlers.add(candidate)) {
					successCount++;
				}
			}
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Managed to add [%s] handlers. Total registered now %s", successCount, handlers.size());
			}
		}
	}

	/**
	 * Unregister handlers registered through
	 * {@link #registerMessageHandler(BaseBroadcastHandler...)}.
	 * 
	 * @param toUnregister
	 */
	public void unregisterMessageHandler(BaseBroadcastHandler... toUnregister) {
		if (toUnregister != null) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Trying to remove [%s] handlers.", toUnregister.length);
			}
			int successCount = 0;
			for (int i = 0; i < toUnregister.length; i++) {
				final BaseBroadcastHandler candidate = toUnregister[i];
				if (handlers.remove(candidate)) {
					successCount++;
				} else {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Failed removing handler[%s]. Registered????", candidate.getClass().getSimpleName());
				}
			}

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Managed to remove [%s] handlers. Total registered now %s", successCount, handlers.size());
			}
		}
	}

	/**
	 * Removes all stored handlers and clears all registered filters
	 */
	public void clear() {
		// Filters are cleared on every handler before the set is emptied. A handler object kept
		// elsewhere will match nothing until registerIntent is called again.
		Iterator<BaseBroadcastHandler> it = handlers.iterator();
		while(it.hasNext()) {
			it.next().clear();
		}
		
		handlers.clear();
	}

	/**
	 * Task running a single handler for a received intent on the executor.
	 */
	public abstract class HandlerTask implements Runnable {

		/**
		 * The handler that wants to handle this
		 */
		public BaseBroadcastHandler curr;

		/**
		 * The pending result of the broadcast; finished when all the handlers
		 * are done with their job.
		 */
		public BroadcastReceiver.PendingResult pr;

		/**
		 * Number of handlers still running for the received intent. Each task
		 * increments it on creation and decrements it when done; the pending
		 * result is finished when it reaches 0.
		 */
		public AtomicInteger pendingCount;

		/**
		 * Create a new task for execution.
		 * 
		 * @param handleHandler
		 * @param pendingResult
		 * @param pending
		 */
		public HandlerTask(BaseBroadcastHandler handleHandler, BroadcastReceiver.PendingResult pendingResult, AtomicInteger pending) {
			this.curr = handleHandler;
			this.pr = pendingResult;
			this.pendingCount = pending;
			// The counter is shared by all tasks of one broadcast and must be the one the pending
			// result belongs to.
			pending.incrementAndGet();
		}

		@Override
		public void run() {

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "trying task for [%s] handler.", curr.getClass().getSimpleName());
			}

			try {
				curr.handleReceive(getContext(), getIntent());
			} catch (Throwable ex) {
				// Any Throwable from one handler is only logged, so it does not affect the other
				// handlers of the same intent.
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "handler[%s] failed handling intent: %s", curr.getClass().getSimpleName(), getIntent().getAction(), ex);
			} finally {

				/*
				 * This reference counting allows us to finish the pending
				 * result only once every handler of the intent is done.
				 */
				try {
					// Runs in finally, so a handler that throws still releases its share.
					// Otherwise the pending result would never be finished.
					if (pendingCount.decrementAndGet() == 0) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
							CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Finishing pending result " + pr.toString());
						}
						pr.finish();
					}
				} catch (IllegalStateException ex) {
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Illegal state on broadcast finishing broadcast receiver");
				}
			}
		}

		public abstract Context getContext();

		public abstract Intent getIntent();
	}
}
