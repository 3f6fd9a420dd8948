/*
 * Adapts one stored target to four unrelated callback shapes, each method casting the target to
 * the type its caller needs, so an instance works only for the callbacks matching what it was
 * built with. The four uses are recording drop counts in an event store, updating a debug screen's
 * autoplay chips, syncing config and mapping time to a FLAC sample number.
 */
package app.callbacks;

import android.database.Cursor;
import android.view.View;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.perf.config.RemoteConfigManager;

import java.util.Objects;

import app.account.ContentItem;
import app.account.ContentRegistry;
import app.config.ContentLoaders;
import app.ui.DebugFragment;

// Forwards each callback to the target object it was created with.
public final class DelegatingCallback implements OnSuccessListener<Object>, ChipGroup.OnCheckedChangeListener {

	/**
	 * Typed as Object so one class serves every use; a target of the wrong type fails with
	 * ClassCastException only when a method is called.
	 */
	public final Object target;

	public DelegatingCallback(Object target) {
		this.target = target;
	}

	// SQLiteEventStore.Function (package-private) over a Cursor
	public Object apply(Object db) {
		SQLiteEventStore store = (SQLiteEventStore) target;
		Cursor cursor = (Cursor) db;
		Objects.requireNonNull(store);
		// Column 0 holds a drop count and column 1 a log source; every row is recorded as
		// MAX_RETRIES_REACHED, and the result is always null.
		while (cursor.moveToNext()) {
			int droppedCount = cursor.getInt(0);
			String logSource = cursor.getString(1);
			store.recordLogEventDropped(droppedCount, LogEventDropped.Reason.MAX_RETRIES_REACHED, logSource);
		}
		return null;
	}

	@Override
	public void onCheckedChanged(ChipGroup chipGroup, int checkedId) {
		DebugFragment host = (DebugFragment) target;
		host.showSnackbar("AutoPlay Update", true, true);
		// Clearing first leaves at most the chosen chip selected; if checkedId matches no view in
		// the group, all chips stay cleared.
		host.clearChipSelection(host.autoplayGroup);
		View findViewById = host.autoplayGroup.findViewById(checkedId);
		if (findViewById != null) {
			findViewById.setSelected(true);
		}
		// Runs on every change, even when no chip ends up selected.
		ContentRegistry.getInstance().reloadTypes(host.getContext(), ContentItem.class);
		ContentLoaders.instance.homeRecommenderLoader.refresh();
	}

	@Override
	public void onSuccess(Object autoFetchEnabled) {
		((RemoteConfigManager) target).syncConfigValues((Boolean) autoFetchEnabled);
	}

	// BinarySearchSeeker.SeekTimestampConverter (protected)
	public long timeUsToTargetTime(long timeUs) {
		return ((FlacStreamMetadata) target).getSampleNumber(timeUs);
	}
}
