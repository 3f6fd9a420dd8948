/*
 * Keeps one app-wide object that logs analytics events through a Facebook AppEventsLogger.
 * initialize builds the subclass reflectively and prepares the logger. getInstance returns it and,
 * while isApiKeyLocal is true, rebuilds the logger on each call. prepare starts the SDK once and
 * creates a logger only when the subclass supplies a non-null data source id. Every send method
 * funnels into sendEvent(String, double, Bundle), which drops events unless ad cookies are
 * accepted and a logger exists.
 */
package facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.AppEventsLoggerImpl;
import com.alroto.android.starzcommon.reporting.facebook.FacebookEvent;
import com.alroto.android.starzcommon.reporting.facebook.FacebookProperty;
import com.alroto.android.starzcommon.util.AppUtils;


import app.account.AppConfig;
import app.account.CatalogContent;
import app.account.Subscription;

import app.billing.BillingPurchase;

/**
 * Helper class that facilitates an easy interaction with Facebook Analytics events <br>
 * 1. getDataSourceId - when it returns null, no logger is prepared <br>
 * 2. 'isApiKeyLocal' - when true, the logger is prepared again on every getInstance() call <br>
 */



public abstract class FacebookAnalytics {

	/**
	 * The single instance, set by initialize and read by getInstance and prepare.
	 */
	private static FacebookAnalytics helper;
	
//###############################################################################################################################
// Static
	public static final String TAG = "a";

	public static <T extends FacebookAnalytics>
		void initialize(Application app, Class<T> clazz)
	{
		// A second call returns here and keeps the first instance, even if a different class is
		// passed.
		if (null != getInstance())
		{
			return; //already initialized
		}

		try 
		{
			// The subclass needs a public constructor taking Application. Reflection failures and
			// exceptions from prepare are all rethrown as RuntimeException.
			helper = clazz.getConstructor(Application.class).newInstance(app);
			helper.prepare();
		}
		catch (Exception ex) {
			throw new RuntimeException("DEV ERROR", ex);
		}
	}

	public synchronized
		static FacebookAnalytics getInstance() 
	{
		// Returns null before initialize. While isApiKeyLocal is true, each call replaces api with
		// a fresh logger.
		if (helper != null && helper.isApiKeyLocal)
		{
			helper.prepare();
		}
		return helper;
	}

//###############################################################################################################################
// Members
	public final Application app;
	/**
	 * Used to initialize the SDK.
	 */
	public final Context appContext;
	/**
	 * When true, getInstance calls prepare every time.
	 */
	public boolean isApiKeyLocal = false;
	/**
	 * Stays null until prepare gets a non-null data source id; sendEvent drops events while it is
	 * null.
	 */
	public AppEventsLogger api;

//###############################################################################################################################
// Constructor
	public FacebookAnalytics(Application app)
	{
		this.app = app;
		this.appContext = app.getApplicationContext();
	}

	/**
	 * Returning null leaves the SDK uninitialized and api null, so every event is skipped.
	 */
	public abstract String getDataSourceId();

	private
		void prepare()
	{
		// helper is assigned before initialize calls prepare, so helper and this are the same
		// object here.
		if (null == helper.getDataSourceId()) return;

		// SDK setup happens once per process; later prepare calls only create a new logger.
		if (!FacebookSdk.isInitialized())
		{
			FacebookSdk.sdkInitialize(appContext);
			AppEventsLoggerImpl.Companion.activateApp(app, null);

			if (AppUtils.isDebug)
			{
				FacebookSdk.setIsDebugEnabled(true);
				// addLoggingBehavior also adds the warnings that debug info needs.
				FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
			}
		}
		
		// Each call replaces any earlier logger.
		api = AppEventsLogger.newLogger(app);
	}

	//###############################################################################################################################
// Events
	public Boolean sendEvent (String event)
	{
		// -1 means there is no value to sum.
		return sendEvent(event, -1, null);
	}
	public Boolean sendEvent (String event, Bundle parameters)
	{
		return sendEvent(event, -1, parameters);
	}
	public Boolean sendEvent (String event, double valueToSum, Bundle parameters) 
	{
		
		// Returns null rather than false when the event is skipped: ads consent missing, null or
		// empty name, or no logger.
		if (!AppConfig.CookiesCategory.Ads.accepted || (null == event) || TextUtils.isEmpty(event) || api == null)
		{
			return null;
		}

		// Any value above -1 is logged as a summed value, including 0. For example, a price of
		// 4.99 takes this branch, while the -1 default skips to the parameters check.
		if (valueToSum > -1)
		{
			api.logEvent(event, valueToSum, parameters);
		}
		else if (parameters != null)
		{
			api.logEvent(event, parameters);
		}
		else
		{
			// Without a value or parameters; the SDK hands a throwable to its crash shield instead
			// of propagating it.
			api.logEvent(event);
		}

		return true;
	}

	public void sendCompletedRegistrationEvent (boolean isSni)
	{
		Bundle params = new Bundle();
		// The SNI flag is sent as the string "true" or "false".
		params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(isSni).toLowerCase());
		sendEvent("fb_mobile_complete_registration", params);
	}
	
	public void sendHaveStarzEvent ()
	{
		// This and some other methods take the event name from a FacebookEvent tag; the rest pass
		// literal SDK names.
		sendEvent(FacebookEvent.HAVE_STARZ.getTag());
	}

	public void sendRenewSubscriptionEvent  () 
	{
		sendEvent(FacebookEvent.RENEW_SUBSCRIPTION.getTag());
	}
	
	public void sendStartTrialEvent (boolean isSni) 
	{
		Bundle params = new Bundle();
		params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(isSni).toLowerCase());
		sendEvent("StartTrial", params);
	}
	
	public void sendPurchasedEvent (boolean isSni) 
	{
		Bundle params = new Bundle();
		params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(isSni).toLowerCase());
		sendEvent("fb_mobile_purchase", params);
	}
	
	public void sendAddedToCartEvent ()
	{
		// SNI defaults to false.
		sendAddedToCartEvent(false);
	}
	public void sendAddedToCartEvent (boolean isSni)
	{
		Bundle params = new Bundle();
		params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(isSni).toLowerCase());
		sendEvent("fb_mobile_add_to_cart", params);
	}

	public void sendInitiatedCheckoutEvent ()
	{
		// SNI defaults to false.
		sendInitiatedCheckoutEvent(false);
	}
	public void sendInitiatedCheckoutEvent (boolean isSni)
	{
		Bundle params = new Bundle();
		params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(isSni).toLowerCase());
		sendEvent("fb_mobile_initiated_checkout", params);
	}
	
	public void sendInAppPurchaseCompletedEvent ()
	{
		sendEvent (FacebookEvent.IN_APP_PURCHASE_COMPLETED.getTag());
	}
	
	public void sendContentViewedEvent (CatalogContent contentItem)
	{
		Bundle params = new Bundle();
		// Concatenation turns contentType into a string. A null contentItem throws
		// NullPointerException.
		params.putString("fb_content_type", "" + contentItem.contentType);
		params.putString("fb_content_id", contentItem.id);
		sendEvent("fb_mobile_content_view", params);
	}
	
	public void sendUnlockedAchievementEvent ()
	{
		sendEvent("fb_mobile_achievement_unlocked");
	}
	
	public void sendStartFreeTrialEvent ()
	{
		sendEvent(FacebookEvent.START_FREE_TRIAL.getTag());
	}
	
	public void sendSubscribeEvent (BillingPurchase ba, Subscription subscription)
	{
		// Does nothing unless both the purchase and the subscription are given.
		if (null != ba && null != subscription)
		{
			// If price stays -1, sendEvent logs only the parameters.
			double price = -1;
			try
			{
				// Keeps only digits and dots before parsing, so "$4.99" gives 4.99. "free" becomes
				// "" and throws, and "1.2.3" also throws; both leave -1.
				if (null != subscription.price) price = Double.parseDouble(subscription.price.replaceAll("[^0-9\\.]",""));
			}
			catch (NumberFormatException ex)
			{
				// unparsable price: value stays -1
			}
			Bundle params = new Bundle();

			// ba.purchase must be non-null, or getOrderId throws NullPointerException.
			params.putString("fb_order_id", ba.purchase.getOrderId());
			params.putString("fb_currency", subscription.currency);
			sendEvent ("Subscribe", price, params);
		}
	}
}
