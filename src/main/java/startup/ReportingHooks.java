package startup;

import android.content.Context;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.integration.ChannelHelper;

import java.util.Objects;

import callbacks.ContextCallback;
import app.config.ContentLoaders;
import handlers.ContextHandler;

public class ReportingHooks extends ContentLoaders {
  /** hook when a new carousel of videos has been received */
  @Override
  public void refreshHome() {
    // AppUtils.appContext is read at each call, not kept.
    Context context = AppUtils.appContext;
    String tag = ChannelHelper.channelName;
    Objects.toString(context);
    // Each hook starts a new ChannelBuildTask with its own callback.
    new ChannelHelper.ChannelBuildTask(context, "runSimple.onHomeCarouselRetrieved",
        new ContextCallback(context, "onHomeCarouselRetrieved", 4)).execute();
  }

  /**
   * hook when the user's continue watching list has changed
   */
  @Override
  public void refreshScreenSaver() {
    Context context = AppUtils.appContext;
    String tag = ChannelHelper.channelName;
    Objects.toString(context);
    new ChannelHelper.ChannelBuildTask(context, "runSimple.onUserContinueWatchingChanged",
        new ContextHandler(context, "onUserContinueWatchingChanged", 8)).execute();
  }


  /**
   * Content refreshes start no task here.
   */
  @Override
  public void refreshContent() {
  }
}
