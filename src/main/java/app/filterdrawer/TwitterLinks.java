/*
 * Checks for and opens an artist's Twitter link, treating a null artist, a missing Twitter entry
 * or a null URL as no link.
 */
package app.filterdrawer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.account.Artist;
import app.norvefen.catalog.SocialNetwork;

public class TwitterLinks {
    public static boolean hasTwitterLink(Artist mArtist) {
        if (mArtist != null) {
            Artist.SocialLink link = mArtist.socialLinks.get(SocialNetwork.Twitter);
            if (link != null && link.url != null) {
                return true;
            }
        }
        return false;
    }
    public static void openTwitter(Artist mArtist, Context mCtxt) {
        if (mArtist != null) {
            Artist.SocialLink link = mArtist.socialLinks.get(SocialNetwork.Twitter);
            if (link != null && link.url != null) {
                // Opens the URL with a generic ACTION_VIEW intent, letting the system pick a
                // handler; with no link nothing happens.
                mCtxt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
            }
        }
    }
}
