/*
 * Handles a tap on one track row: it stores the track as the dialog's selection, redraws the list
 * so the selected highlight moves, then passes the track to the dialog's listener.
 */
package app.dialog2;

import android.view.View;

import player.BasePlayer.VideoTrack;

public class TrackClickListener implements View.OnClickListener {

    public final TrackSelectorDialog.TrackAdapter adapter;
    public final VideoTrack track;
    public TrackClickListener(TrackSelectorDialog.TrackAdapter adapter, VideoTrack track) {
        this.adapter = adapter;
        this.track = track;
    }

    @Override
    public void onClick(View v) {
        adapter.dialog.selectedTrack = track;
        adapter.notifyDataSetChanged();
        adapter.dialog.listener.onTrackSelected(track);
    }
}
