/*
 * A second detail screen stacked over the first, launched with an item and optional extras that
 * may include a playback result code. On fresh creation and on each new intent,
 * handlePlaybackResult replays that code into the inherited onActivityResult under request code 1,
 * so the played item stored in the same intent is handled as if the player had just returned it.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.Objects;

import app.account.CatalogContent;

import reporting.ErrorReporter;

/**
 * Content detail screen opened on top of {@link ContentDetailActivity}, for example for a title that was just played.
 * <p>
 * A playback result code passed in the launch intent is handed on to {@link #onActivityResult}.
 */
public class ContentDetailActivityLevel2 extends ContentDetailActivity {
    public static final int NO_FLAGS2 = 0;
    /**
     * Unlike the parent's launcher, campaign data is always sent as null; null content is reported
     * but the screen still starts.
     */
    public static boolean launchContentDetail(CatalogContent content, Context context, IntegrationActivity.CampaignData campaignData, String opener, Bundle extras) {
        Objects.toString(content);
        Objects.toString(context);
        Intent intent = new Intent (context, ContentDetailActivityLevel2.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (content != null) {
            intent.putExtra("com.lionsgate.starz.ContentDetails.Content", content);
        } else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("ContentDetailActivityLevel2", "ContentDetail2.launchMe NO CONTENT"));
        }
        if(opener != null) {
            intent.putExtra("com.lionsgate.starz.ContentDetails.opener", opener);
        }

        intent.putExtra("IntegrationActivity.link", (Parcelable) null);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public final void handlePlaybackResult(Intent intent) {
        // Extract the playback result code, if any
        int playResponse = intent.getIntExtra("PLAY_RES_CODE", Integer.MIN_VALUE);
        AppUtils.describeIntent(intent);
        // Integer.MIN_VALUE marks an absent code, so an intent without PLAY_RES_CODE is ignored.
        if (playResponse == Integer.MIN_VALUE) {
            return;
        }
        // The parent then reads the played item from this same intent and may open another level-2
        // screen for it.
        onActivityResult(RequestCodes.of(1), playResponse, intent);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Replay a playback result passed at launch.
        if (savedState == null && getIntent() != null) {
            handlePlaybackResult(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The parent shows the new item first, then any playback result in the intent is replayed.
        handlePlaybackResult(intent);
    }
}
