/*
 * Handles checks in the video player fragment's audio and subtitle radio groups, where each button
 * is tagged with a CodecName. The chosen language is applied to the shared BasePlayer instance and
 * reported to the event stream and analytics tracker. The language the player actually resolves is
 * then saved in default preferences. Checks made while the fragment is updating its groups are
 * ignored, and on older Android versions the subtitle choice also toggles the fragment's caption
 * render view.
 */
package app.ui;

import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.VideoPlayerFragment;
import analytics.AnalyticsTracker;
import player.BasePlayer;
import player.CodecName;

import java.util.Objects;

public final class LanguageSelectionListener implements RadioGroup.OnCheckedChangeListener {
  public final VideoPlayerFragment fragment;

  @Override // android.widget.RadioGroup.OnCheckedChangeListener
  public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    VideoPlayerFragment videoPlayerFragment = fragment;
    View findViewById = radioGroup.findViewById(checkedId);
    // While updatingLanguageGroups is set, a check never reaches the player, so rebuilding the
    // groups does not re-apply a language.
    if (videoPlayerFragment.updatingLanguageGroups) {
      radioGroup.toString();
      findViewById.getTag();
      return;
    }
    videoPlayerFragment.showControls();
    radioGroup.toString();
    findViewById.getTag();
    if (videoPlayerFragment.audioLangGroup == radioGroup) {
      // Every button in both groups must carry a CodecName tag for these casts to succeed.
      CodecName codecName = (CodecName) findViewById.getTag();
      BasePlayer instance = BasePlayer.getInstance();
      instance.sessionAudioLanguage = codecName;
      BaseEventStream.getInstance().sendChangedAudioLanguageEvent(codecName);
      AnalyticsTracker.instance.onLanguageChanged(instance.selectedAudioLanguage, instance.sessionAudioLanguage, "audio");
      // The stored preference is the language setAudioLanguage returns rather than the tapped one;
      // a null result stores null.
      CodecName resolveAudio = instance.setAudioLanguage(codecName);
      PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString("com.lg.starz.locale.Language/player.audio", resolveAudio != null ? resolveAudio.getBaseName() : null).commit();
      Objects.toString(codecName);
      Objects.toString(resolveAudio);
    } else if (videoPlayerFragment.subtitleLangGroup == radioGroup) {
      CodecName subtitleName = (CodecName) findViewById.getTag();
      BasePlayer player = BasePlayer.getInstance();
      CodecName resolveSubtitle;
      // When casting, or when the player cannot select tracks, nothing is changed or saved, and
      // the current selectedTextLanguage drives the caption view below.
      if (player.isCasting() || !player.supportsTrackSelection()) {
        resolveSubtitle = player.selectedTextLanguage;
      } else {
        player.sessionTextLanguage = subtitleName;
        BaseEventStream.getInstance().sendChangedSubtitleEvent(subtitleName);
        AnalyticsTracker.instance.onLanguageChanged(player.sessionTextLanguage, player.selectedTextLanguage, "subtitle");
        resolveSubtitle = player.setTextLanguage(subtitleName);
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString("com.lg.starz.locale.Language/player.subtitle", resolveSubtitle != null ? resolveSubtitle.getBaseName() : null).commit();
      }
      Objects.toString(subtitleName);
      Objects.toString(resolveSubtitle);
      // The caption view is handled only on API level 22 or lower, when the player has a subtitle
      // view and the layout contains play_cc_render; it becomes visible for any resolved language
      // other than UNKNOWN.
      if (Build.VERSION.SDK_INT > 22 || !BasePlayer.getInstance().hasSubtitleView() || videoPlayerFragment.getView().findViewById(R.id.play_cc_render) == null) {
        return;
      }
      int visibility = View.GONE;
      View ccView = videoPlayerFragment.getView().findViewById(R.id.play_cc_render);
      if (resolveSubtitle != CodecName.UNKNOWN) {
        visibility = View.VISIBLE;
      }
      ccView.setVisibility(visibility);
    }
  }

  public LanguageSelectionListener(VideoPlayerFragment videoPlayerFragment) {
    this.fragment = videoPlayerFragment;
  }
}
