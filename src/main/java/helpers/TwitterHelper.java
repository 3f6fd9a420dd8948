package helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.account.Artist;
import app.norvefen.catalog.SocialNetwork;

/**
 * Twitter link of an artist, read from the artist's social links.
 */
public final class TwitterHelper {

    private TwitterHelper() {
    }

    /** True when the artist has a Twitter link with a URL. */
    public static boolean hasTwitter(Artist artist) {
        if (artist == null) {
            return false;
        }
        Artist.SocialLink link = artist.socialLinks.get(SocialNetwork.Twitter);
        return link != null && link.url != null && !link.url.isEmpty();
    }

    /**
     * Opens the artist's Twitter link. Nothing happens without a link or without an app that can
     * show it.
     */
    public static void openTwitter(Artist artist, Context context) {
        if (context == null || !hasTwitter(artist)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(artist.socialLinks.get(SocialNetwork.Twitter).url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no browser or Twitter app on the device
        }
    }
}
