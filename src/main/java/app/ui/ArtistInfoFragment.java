/*
 * Shows one artist's name and biography from the parcelable "artist" argument, plus a social-link
 * button and a close control. The close control goes through the activity's Back handling.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

import helpers.TwitterHelper;
import app.account.Artist;

public class ArtistInfoFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.artist_more_info, container, false);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView role = (TextView) view.findViewById(R.id.role);
        TextView bio = (TextView) view.findViewById(R.id.bio);
        View twitterBtn = view.findViewById(R.id.twitter_btn);
        View close = view.findViewById(R.id.more_info_close);
        // getArguments() must be non-null; if the "artist" entry is missing, the views keep their
        // inflated text.
        final Artist artist = getArguments().getParcelable("artist");
        if(artist != null){
            name.setText(artist.name);
            // The role line is always blanked here; it is never filled from the artist.
            role.setText("");
            bio.setText(artist.biography);
            // GONE removes the button from the layout entirely when TwitterHelper reports no
            // account for this artist.
            twitterBtn.setVisibility(TwitterHelper.hasTwitter(artist) ? View.VISIBLE : View.GONE);
        }
        // The listener is attached even when artist is null. The captured final artist is what
        // openTwitter receives.
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterHelper.openTwitter(artist, getContext());
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is routed through the activity's Back handling instead of removing the
                // fragment directly.
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
