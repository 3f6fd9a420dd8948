/*
 * Lets the user pick one video track from a list. show puts the tracks and the currently active
 * track into the arguments; onCreate copies the tracks into the tracks field, onViewCreated reads
 * the active track, and TrackAdapter marks each row as selected or activated by comparing it with
 * selectedTrack and activeTrack. Tapping a row goes through TrackClickListener, while taps on the
 * window, root or close view dismiss the dialog.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BaseMessageDialog;
import com.lionsgate.norvefen.R;
import player.BasePlayer.VideoTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackSelectorDialog extends BaseMessageDialog<TrackSelectorDialog, TrackSelectorDialog.Listener> {


    public interface Listener extends BaseMessageDialog.DismissListener<TrackSelectorDialog> {
        void onTrackSelected(VideoTrack track);
    }

    /**
     * The cast requires tracks to be an ArrayList already; any other List type throws
     * ClassCastException here. activeTr may be null, in which case no row is activated.
     */
    public static void show(@NonNull Fragment parent, @NonNull List<VideoTrack> tracks, @Nullable VideoTrack activeTr) {
        TrackSelectorDialog dialog = BaseMessageDialog.createDialog(TrackSelectorDialog.class,
                TrackSelectorDialog.Listener.class, parent.getString(R.string.select), "", R.style.TOAST_DIALOG);
        dialog.getArguments().putParcelableArrayList("VTrackSelectorDialog", (ArrayList<VideoTrack>) tracks);
        dialog.getArguments().putParcelable("VTrackSelectorDialogactive", activeTr);
        BaseMessageDialog.show(dialog, "VTrackSelectorDialog", parent, null);
    }


    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.test_list_dialog, null, false);
    }

    /**
     * Filled from the arguments in onCreate and read by position in TrackAdapter; being final, it
     * is the one list both of them use.
     */
    public final List<VideoTrack> tracks = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before adding so this instance's list never holds the argument tracks twice.
        tracks.clear();
        this.tracks.addAll(getArguments().getParcelableArrayList("VTrackSelectorDialog"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // All three ids close the dialog through clickListener; a tap on a row is handled by that
        // row's own TrackClickListener.
        view.findViewById(R.id.dialog_window).setOnClickListener(clickListener);
        view.findViewById(R.id.dialog_root).setOnClickListener(clickListener);
        view.findViewById(R.id.dialog_close).setOnClickListener(clickListener);

        ((RecyclerView) view.findViewById(R.id.list)).setAdapter(new TrackAdapter());
        ((RecyclerView) view.findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        // activeTrack is set only here, after onCreateView has built the adapter, so an earlier
        // bind would see it as null; the notify below rebinds the rows with its value.
        activeTrack = getArguments().getParcelable("VTrackSelectorDialogactive");
        ((RecyclerView) getView().findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    /**
     * Starts as null and is set by TrackClickListener when a row is tapped.
     */
    public VideoTrack selectedTrack;
    public VideoTrack activeTrack;

    public class TrackAdapter extends RecyclerView.Adapter {

        // enclosing dialog, reached from TrackClickListener
        final TrackSelectorDialog dialog = TrackSelectorDialog.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_list_dialog_item, parent, false);
            return new TrackViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
            VideoTrack track = tracks.get(position);

            trackViewHolder.titleView.setText(track.toString());
            // Both checks use ==, so rows are matched by object identity, not equals; a row is
            // activated only if activeTrack is the same object as that list entry, and one row can
            // be both selected and activated.
            trackViewHolder.titleView.setSelected(track == selectedTrack);
            trackViewHolder.titleView.setActivated(track == activeTrack);
            // A new listener on each bind ties a recycled row view to the track it currently
            // shows.
            trackViewHolder.itemView.setOnClickListener(new TrackClickListener(this, track));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        public class TrackViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TrackViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
            }
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_window:
                case R.id.dialog_root:
                case R.id.dialog_close:
                    dismiss();
            }
        }
    };

    @Override
    public int getBackgroundRes() {
        return R.color.color01_33;
    }
}
