/*
 * Static helpers that turn a platform code into a name or key, test a flag bit, and build event
 * parameters prefilled with a helper's defaults.
 */
package app.analytics;

import java.util.Locale;

public final class PlatformUtils {
   public static String platformName(int i) {
     if (i == 1) {
       return "ANDROID";
     } else {
       if (i != 2) {
         // Throwing null raises a NullPointerException, so any code other than 1 or 2 fails
         // instead of returning a name.
         throw null;
      }
       return "FIRE";
     }
   }
 
   public static String platformKey(int i) {
       return platformName(i).toLowerCase(Locale.ENGLISH);
   }
 
   public static boolean hasBitFour(int i) {
       return (i & 4) != 0;
   }
 
   public static AnalyticsHelper.EventParams createWithDefaults(AnalyticsHelper analyticsHelper) {
       AnalyticsHelper.EventParams eventParams = analyticsHelper.new EventParams();
       analyticsHelper.addDefaultProperties(eventParams);
       return eventParams;
   }
 }
