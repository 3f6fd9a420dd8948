/*
 * Stores every argument of one OperationPlayback.startPlayback call and replays that call when the
 * observed ContentState.Result changes. The constructor only stores values. The result itself is
 * never read, so any emission triggers the replay, as long as the activity can still host
 * fragments.
 */
package deferred;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.CatalogContent;
import app.config.ContentState;
import player.BasePlayer;

/**
 * A series play request held until the watch history has loaded (OperationPlayback.startPlayback):
 * once the load ends, the request runs again with the series start forced, while its activity is
 * still alive.
 */
public class DeferredPlayback implements Observer<ContentState.Result> {
    public final FragmentActivity activity;
    public final CatalogContent content;
    public final String source;
    public final Boolean caster;
    public final boolean restart;
    public final boolean checkAgeAlready;
    public final boolean parentalControlCheckDone;
    public final BasePlayer.PlaySession restartSession;
    public final int startSeekPosInSec;
    public final String eventSource;
    public final IntegrationActivity.CampaignData caller;

    /**
     * The fields keep the order startPlayback takes, so the replay passes each one back in its
     * original position.
     */
    public DeferredPlayback(FragmentActivity activity, CatalogContent content, String source, Boolean caster, boolean restart,
                            boolean checkAgeAlready, boolean parentalControlCheckDone, BasePlayer.PlaySession restartSession,
                            int startSeekPosInSec, String eventSource, IntegrationActivity.CampaignData caller) {
        this.activity = activity;
        this.content = content;
        this.source = source;
        this.caster = caster;
        this.restart = restart;
        this.checkAgeAlready = checkAgeAlready;
        this.parentalControlCheckDone = parentalControlCheckDone;
        this.restartSession = restartSession;
        this.startSeekPosInSec = startSeekPosInSec;
        this.eventSource = eventSource;
        this.caller = caller;
    }

    @Override
    public void onChanged(ContentState.Result result) {
        // When AppUtils.isFragmentHostAlive reports the activity gone, the replay is skipped and
        // never retried.
        if (!AppUtils.isFragmentHostAlive(activity)) {
            return;
        }
        // The only argument the replay adds is true, placed between startSeekPosInSec and
        // eventSource; every other value is passed back as it was stored.
        OperationPlayback.startPlayback(activity, content, source, caster, restart, checkAgeAlready, parentalControlCheckDone,
                restartSession, startSeekPosInSec, true, eventSource, caller);
    }
}
