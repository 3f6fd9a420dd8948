/*
 * Shows an artist's name, social-link buttons, a biography entry point and related titles, all
 * driven by the state machine of an ArtistViewModel. onCreate takes an Artist from the intent,
 * hands it to the view model and starts it. onResume asks for a reload, and onChanged reacts to
 * each state, filling the views once data is ready. Phones show related titles in a RecyclerView
 * grid whose span sizes come from the view model; tablets instead add one widget view built by the
 * view model's card factory. Card and button clicks open content details, playback, the biography
 * fragment or external social links.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.FavoriteOperation;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.RowView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.login.BaseStarzActivity;
import detail.ArtistViewModel;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import app.ui.ArtistInfoFragment;
import app.ui.model.LabelItem;
import app.ui.model.TextLabelItem;
import app.account.Artist;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.dialog.BaseViewModel;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.norvefen.catalog.SocialNetwork;
import app.filterdrawer.MoreTextController;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.TwitterLinks;

/**
 * Artist Detail Activity
 */
public class ArtistDetailActivity extends BaseStarzActivity implements BaseCardView.CardListener,
		Observer,
		MoreTextController.OnMoreTextClickListener,
		View.OnClickListener,
		SpecialExceptionHandler.ExceptionListener {

	/**
	 * These view fields may be null when the layout lacks the matching id, which is why every use
	 * checks them first.
	 */
	public TextView nameView;
	public View moreInfoButton;

	public View facebookButton;
	public View twitterButton;
	public TextView rolesView;
	public Artist artist;

	public ArtistViewModel viewModel = null;

	@Override
	public ToolbarHelper createDialogHelper() {
		ToolbarHelper helper = new ToolbarHelper(this, true);
		helper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		helper.title = getString(R.string.cast_and_crew);
		return helper;
	}

	@Override
	public String getScreenName() {
		return "ArtistDetail-" + viewModel.artist;
	}

	@Override
	public void onChanged(Object value) {
		// The view model posts its state objects here, and each branch compares by identity with
		// the machine's known states.
		BaseViewModel.State s = (BaseViewModel.State) value;
		final BaseViewModel.StateMachine sm = s.machine;

		sm.logStateChange("ArtistDetailActivity", "loadObserver");

		if (s == sm.errorPromptNeeded) {
			// The error dialog is shown first, then the machine is told the prompt was handled so
			// it can move on from the error state.
			DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(sm.getVolleyError(), getResources()), ErrorDescriber.getMessage(sm.getVolleyError(), getResources()), null, ArtistDetailActivity.this);
			sm.onErrorPromptDone(ArtistDetailActivity.this);
		} else if (s == sm.populatePresentersNeeded) {
			sm.startPopulate(ArtistDetailActivity.this);
		} else if (s == sm.populateNeeded) {
			// When no artist has loaded yet, the views are left alone, but resetIdle below still
			// runs.
			if (viewModel.artist != null) {
				nameView.setText(viewModel.artist.name);
				rolesView.setText("");
				final String biography = viewModel.artist.biography;
				if (moreInfoButton != null) {
					// The more-info button needs both a biography and the artist_show_more
					// resource flag to be true.
					final boolean hasBiography = biography != null && getResources().getBoolean(R.bool.artist_show_more);
					moreInfoButton.setVisibility(hasBiography ? View.VISIBLE : View.GONE);
				}
				if (facebookButton != null) {
					final Artist currentArtist = viewModel.artist;
					// Relies on socialLinks being non-null whenever an artist is present.
					final Artist.SocialLink facebookLink = currentArtist != null ? currentArtist.socialLinks.get(SocialNetwork.Facebook) : null;
					final boolean hasBiography = facebookLink != null && facebookLink.url != null;
					facebookButton.setVisibility(hasBiography ? View.VISIBLE : View.GONE);
				}
				if (twitterButton != null) {
					final boolean hasBiography = TwitterLinks.hasTwitterLink(viewModel.artist);
					twitterButton.setVisibility(hasBiography ? View.VISIBLE : View.GONE);
				}

				//grid content
				if (!AppUtils.isTabletDevice(this)) {
					// gridAdapter exists only on phones, because onCreate builds it only in the
					// non-tablet branch.
					viewModel.fillItems(gridAdapter, null, "populateUi");
				} else {
					//tablet content
					if (viewModel.getCardFactory() != null) {
						// Each populate pass adds another card view to the container, so the
						// container can hold more than one if this state comes back.
						WidgetCardView tabletView = viewModel.getCardFactory().createView(this);
						ViewGroup adContainer = (ViewGroup) findViewById(R.id.available_container);
						if (adContainer != null) {
							adContainer.addView(tabletView);
						}
					}
				}

				reloadForUser("ArtistDetailTitle", false);
			}

			sm.resetIdle();
		}
	}

	public static final int DEFAULT_POSITION = 0;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result goes to the favorite operation helper before the framework handles it, so a
		// favorite action that was waiting on another screen can finish.
		OperationViewModel.handleResult(ArtistDetailActivity.this, requestCode, resultCode, FavoriteOperation.class);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public RowAdapter gridAdapter;

	//grid content
	public RecyclerView gridRecyclerView;

	/**
	 * Span size of each grid item
	 */
	public BaseViewModel.ItemVisitor itemSizeLookup = new BaseViewModel.ItemVisitor() {
		@Override
		public int visit(final WidgetSpec item, final int itemIndex) {
			// A text label takes the full span count and so fills a whole row; plain cards take
			// one column each.
			if (item instanceof TextLabelItem) {
				return viewModel.spanCount(getResources());
			} else if (item instanceof LabelItem) {
				return ((LabelItem)item).textResId;
			} else {
				return 1;
			}
		}
	};

	public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			// Span size for an adapter position comes from the view model, which visits the item
			// at that position with itemSizeLookup.
			return viewModel.visitItem(itemSizeLookup, position, ArtistDetailActivity.this);
		}
	};

	@Override
	public boolean onCardSelect(final CachedModel cd, final WidgetSpec widgetSpec) {
		return BaseCardView.helperCardSelect(cd, widgetSpec, ArtistDetailActivity.this, "ArtistDetailActivity");
	}

	@Override
	public void onCardClick(final CachedModel cd, final WidgetSpec widgetSpec, final int rowNum) {
		if (cd instanceof CatalogContent) {
			CatalogContent ci = (CatalogContent) cd;
			Bundle detailNavState = null;
			// The navigator's selection is saved in a bundle so the content detail screen can
			// restore the navigation state.
			if (navigator != null) {
				detailNavState = new Bundle();
				navigator.saveSelection(detailNavState);
			}
			ContentDetailActivityLevel2.launchContentDetail(ci, ArtistDetailActivity.this, null, "Detail", detailNavState);
			// This artist screen is closed after launching the content detail, so back does not
			// return to it.
			finish();
		}
	}

	@Override
	public boolean onCardPlay(CachedModel cd, WidgetSpec ws) {
		if (cd instanceof CatalogContent) {
			// Only catalog content can be played; other card models return false so the caller
			// handles them.
			OperationPlayback.playFromButton(this, (CatalogContent) cd, "Movie-Detail");
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StarzApplication.redirectIfInvalidApp(this)) {
			return;
		}

		setContentView(R.layout.artist_detail);

		nameView = (TextView) findViewById(R.id.artist_name);
		rolesView = (TextView) findViewById(R.id.artist_roles);
		moreInfoButton = findViewById(R.id.more_info_btn);
		facebookButton = findViewById(R.id.facebook_btn);
		twitterButton = findViewById(R.id.twitter_btn);

		// See if we deserialize a Artist object
		final Parcelable p = getIntent().getParcelableExtra("artist");
		// The extra is used only when it really is an Artist; otherwise artist stays null and the
		// view model starts without an initial artist.
		if (p != null && p instanceof Artist) {
			artist = (Artist) p;
		}

		if (moreInfoButton != null) {
			moreInfoButton.setOnClickListener(this);
		}
		if (facebookButton != null) {
			facebookButton.setOnClickListener(this);
		}
		if (twitterButton != null) {
			twitterButton.setOnClickListener(this);
		}

		viewModel = BaseViewModel.getViewModel(this, this, ArtistViewModel.class);
		// initialArtist is set before start so the view model can use it on its first load.
		viewModel.initialArtist = artist;

		// The flag tells the view model whether the activity is being recreated from saved state.
		viewModel.start(savedInstanceState != null, this);

		//widget content (phone or tablet)
		if (!AppUtils.isTabletDevice(this)) {
			//phone content
			gridRecyclerView = (RecyclerView) findViewById(R.id.gridRecycler);
			gridAdapter = new RowAdapter(this, LabelView.class, CardView_Land.class, CardView_Port.class, RowView.class);
			gridAdapter.addTag("grid");
			gridRecyclerView.setAdapter(gridAdapter);
			// The span count comes from the view model and resources, and spanSizeLookup then
			// decides how many of those columns each item takes.
			GridLayoutManager layoutManager = new GridLayoutManager(this, viewModel.spanCount(getResources()), RecyclerView.VERTICAL, false);
			gridRecyclerView.setLayoutManager(layoutManager);
			final GridLayoutManager manager = ((GridLayoutManager) gridRecyclerView.getLayoutManager());
			manager.setSpanSizeLookup(spanSizeLookup);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reload is requested each time the activity comes to the foreground, so the data is
		// refreshed after returning from other screens.
		viewModel.requestReload(null);
	}

	@Override
	public void onStart() {
		super.onStart();

		//provide page data
		EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.actor_details, null, viewModel.artist);

		AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.actor_details, false);
	}

	@Override
	public boolean onMoreTextClicked(MoreTextController view, TextView textView, String text, int displayLines, int visualLines) {
		// text that fits in portrait passes the click through
		if (visualLines > displayLines * 3 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			if (viewModel.artist != null && !TextUtils.isEmpty(viewModel.artist.name)) {
				view.showMoreDialog(viewModel.artist.name, "");
			}
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		if ((moreInfoButton != null) && (v == moreInfoButton)) {
			//it is alive already
			Fragment frag = (ArtistInfoFragment) getSupportFragmentManager().findFragmentByTag("moreInfoFragment");
			if (frag == null && viewModel.artist != null) {
				frag = new ArtistInfoFragment();
				Bundle args = new Bundle();
				args.putParcelable("artist", viewModel.artist);
				frag.setArguments(args);
			}

			if (frag != null) {
				FragmentManager t = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = t.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, frag, "moreInfoFragment");
				// Adding to the back stack makes back remove the biography fragment before it
				// leaves the activity.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		} else if ((facebookButton != null) && (v == facebookButton)) {

			if (viewModel.artist != null) {
				final Artist.SocialLink facebookLink = viewModel.artist.socialLinks.get(SocialNetwork.Facebook);
				if (facebookLink != null && facebookLink.url != null) {
					// The Facebook URL opens with a generic VIEW intent, so any installed app or
					// browser that handles it can respond.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookLink.url)));
				}
			}

		} else if ((twitterButton != null) && (v == twitterButton)) {

			TwitterLinks.openTwitter(viewModel.artist, this);

		}
	}

}
