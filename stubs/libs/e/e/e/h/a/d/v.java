// Stand-in for the download SDK's content-provider base (the vendor download SDK's provider is not in the tree), under the name the app's code uses.
package e.e.e.h.a.d;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the app's download-SDK content provider. The SDK's storage is not part of this build:
 * the provider holds no rows (queries give nothing, changes touch nothing).
 */
public abstract class v extends ContentProvider {

    private static String authority;

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getStaticAuthority() {
        return authority;
    }

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
