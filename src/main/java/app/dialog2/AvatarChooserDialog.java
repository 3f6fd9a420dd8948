/*
 * Shows a grid of profile avatars and lets the user either pick one or pick an image from
 * ImageChooserActivity, then reports the choice to the AvatarChooserListener and dismisses itself.
 * onViewCreated subscribes avatarObserver to UserCache profileIcons and starts a load. A
 * successful result is handed to result.loader as an AvatarUploadCallback, which appends the icons
 * to avatars and dispatches follow-up work on handler. Both choice paths set stopped, call the
 * listener if one is attached, and then dismiss through dismissDeferred.
 */
package app.dialog2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.ImageChooserActivity;
import com.alroto.handheld.RequestCodes;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ProfileIconView;

import app.account.UserProfile;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.ListenedFragment;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.update.PausableExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AvatarChooserDialog extends ListenedFragment<AvatarChooserDialog, AvatarChooserDialog.AvatarChooserListener> implements ProfileIconView.ProfileIconListener
{
    public static final String TAG = AvatarChooserDialog.class.getSimpleName();

    public RecyclerView avatarRecycler;
    /**
     * Opens the image chooser; the request code built here must match the one onActivityResult
     * tests, or the chosen image is never reported.
     */
    public View.OnClickListener uploadClickListener = new View.OnClickListener()
    {
        @Override // android.view.View.OnClickListener
        public void onClick(View view)
        {
            Intent intent = new Intent(AvatarChooserDialog.this.requireActivity(), ImageChooserActivity.class);
            AvatarChooserDialog.this.startActivityForResult(intent, RequestCodes.of(9));
        }
    };
    /**
     * Filled by AvatarUploadCallback.execute, which appends one ProfileIconItem per loaded icon
     * without clearing earlier entries.
     */
    public final List<WidgetSpec> avatars = new ArrayList<>();
    /**
     * Only successful results are acted on; a failed load leaves avatars unchanged.
     */
    public androidx.lifecycle.Observer<ContentState.Result> avatarObserver = new androidx.lifecycle.Observer<ContentState.Result>()
    {
        @Override // androidx.lifecycle.Observer
        public void onChanged(ContentState.Result result)
        {
            Objects.toString(result);
            VolleyError error = result.error;
            if (result.isSuccess())
            {
                result.loader.submit(new AvatarUploadCallback(AvatarChooserDialog.this, "ProfileAvatarChooser", result));
            }
        }
    };

    public interface AvatarChooserListener extends ListenedFragment.FragmentListener<AvatarChooserDialog>
    {
        void onAvatarChosen(String str);

        void onImageChosen(String str);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Proceeds only for the upload request code with result code 200 and non-null data; any
        // other result, or an empty or missing image_url extra, reaches only the superclass call.
        if (requestCode == RequestCodes.of(9) && resultCode != 201 && resultCode == 200 && data != null)
        {
            String imageUrl = data.getStringExtra("image_url");
            if (!TextUtils.isEmpty(imageUrl))
            {
                this.stopped = true;
                ListenedFragment.FragmentListener listener = this.listener;
                if (listener != null)
                {
                    ((AvatarChooserListener) listener).onImageChosen(imageUrl);
                }
                // Dismissal goes through handler, tied to pausableExecutor.owner, rather than
                // being called directly as onAvatarClick does.
                PausableExecutor pausableExecutor = this.handler;
                pausableExecutor.dispatch(new Runnable()
                {
                    @Override // java.lang.Runnable
                    public void run()
                    {
                        ListenedFragment fragment = AvatarChooserDialog.this;
                        fragment.dismissDeferred();
                    }
                }, pausableExecutor.owner, true, -1L);
            }
        }
        // Reached for every request, matched or not, so the superclass still sees results meant
        // for other requests.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // Inflated without a parent; the fragment attaches the returned view itself.
        View inflate = layoutInflater.inflate(R.layout.avatar_chooser, null, false);
        Objects.toString(this.listener);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.avatar_recycler);
        this.avatarRecycler = recyclerView;
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireActivity(), getResources().getInteger(R.integer.profile_avatar_grid_count_per_row));
        this.avatarRecycler.setLayoutManager(gridLayoutManager);
        // RowAdapter is given ProfileIconView as its row view class; this dialog implements
        // ProfileIconListener, whose onAvatarClick handles a pick.
        RowAdapter rowAdapter = new RowAdapter(requireActivity(), ProfileIconView.class);
        this.avatarRecycler.setAdapter(rowAdapter);
        inflate.findViewById(R.id.upload_btn).setOnClickListener(this.uploadClickListener);
        return inflate;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume()
    {
        super.onResume();
        // Both screen-view events are sent on every resume, not only on first display.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.add_profile_avatar);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.add_profile_avatar, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle)
    {
        // The subscription is tied to this fragment as owner, and load is then called with null
        // arguments and false; results arrive through avatarObserver.
        UserCache.getInstance().profileIcons.subscribe(this, this.avatarObserver);
        UserCache.getInstance().profileIcons.load(null, null, false);
    }

    @Override // com.alroto.handheld.ui.view.ProfileIconView.ProfileIconListener
    public void onAvatarClick(UserProfile.ProfileIcon profileIcon)
    {
        // Passes iconUrlFiltered of the clicked icon to the listener, then dismisses directly
        // without going through handler.
        this.stopped = true;
        ListenedFragment.FragmentListener listener = this.listener;
        if (listener != null)
        {
            ((AvatarChooserListener) listener).onAvatarChosen(profileIcon.iconUrlFiltered);
        }
        dismissDeferred();
    }
}
