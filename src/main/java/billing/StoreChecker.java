/*
 * Decides whether the running app can use a given store's in-app billing by inspecting its own
 * package manifest and the device's installed packages. Only the Google and Amazon providers are
 * handled, each for a fixed set of package names; any other store or package yields false.
 */
package billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.tagmanager.BillingResult;

import java.util.List;

import app.norvefen.catalog.StoreProvider;

public final class StoreChecker {

  static {
    // Reading the constant makes sure BillingService is initialized.
    BillingResult success = BillingService.SUCCESS;
  }

  /**
   * Google needs the billing permission to be requested and a service that answers the billing
   * bind intent inside the store package. Amazon needs the response receiver, when any receivers
   * are declared, plus the installed store client. A missing own package is rethrown as
   * RuntimeException.
   */
  public static boolean hasBillingSupport(StoreProvider store, Context context) {
    if (store == StoreProvider.Google) {
      PackageManager pm = context.getPackageManager();
      // Package names are compared ignoring case.
      if (context.getPackageName().equalsIgnoreCase("com.bydeluxe.d3.android.program.starz")
          || context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android")
          || context.getPackageName().equalsIgnoreCase("com.lionsgate.norvefen")
          || context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android.stb")
          || context.getPackageName().equalsIgnoreCase("com.alroto.android.stb")
          || context.getPackageName().equalsIgnoreCase("com.lionsgate.norvefen.stb")) {
        boolean result = false;
        try {
          PackageInfo p = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
          // Null when the app requests no permissions, which leaves result false.
          String[] permList = p.requestedPermissions;
          if (permList != null) {
            boolean vendingPermission = false;
            for (String perm : permList) {
              if ("com.android.vending.BILLING".equals(perm)) {
                vendingPermission = true;
                break;
              }
            }
            if (vendingPermission) {
              Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
              serviceIntent.setPackage("com.android.vending");
              // At least one resolvable service makes billing available.
              List<ResolveInfo> list = pm.queryIntentServices(serviceIntent, 0);
              if (list != null && !list.isEmpty()) {
                result = true;
              }
            }
          }
        } catch (PackageManager.NameNotFoundException e) {
          throw new RuntimeException(e);
        }
        return result;
      } else {
        return false;
      }
    } else if (store == StoreProvider.Amazon) {
      PackageManager pm = context.getPackageManager();
      if (context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.firetv")
          || context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android")
          || context.getPackageName().equalsIgnoreCase("com.lionsgate.norvefen")
          || context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android.stb")
          || context.getPackageName().equalsIgnoreCase("com.alroto.android.stb")
          || context.getPackageName().equalsIgnoreCase("com.lionsgate.norvefen.stb")) {
        try {
          PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
          ActivityInfo[] receiverInfos = packageInfo.receivers;
          // A package that declares no receivers skips this check and goes straight to the client
          // check; one that declares receivers without the response receiver fails.
          if (receiverInfos != null) {
            boolean result = false;
            for (ActivityInfo activityInfo : receiverInfos) {
              if ("com.amazon.device.iap.ResponseReceiver".equals(activityInfo.name)) {
                result = true;
                break;
              }
            }
            if (!result) {
              return false;
            }
          }
        } catch (PackageManager.NameNotFoundException e) {
          throw new RuntimeException(e);
        }
        // check if amazon client installed
        try {
          pm.getPackageInfo("com.amazon.venezia", 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }
      } else {
        return false;
      }
    }
    // Reached for any other store value, including null.
    return false;
  }
}
