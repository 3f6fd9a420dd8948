/*
 * Runs the search and browse pane: a search box above a grid RecyclerView whose rows come from the
 * view model. Typing, editor actions, focus changes, recent-term taps and integration links call
 * performSearch or setMode, which switch viewModel.browseMode. performSearch builds a
 * ContentRequest from the query and queues it with RequestManager. When the model signals
 * populateNeeded, onChanged turns a recent-term lookup into either a direct detail launch or a
 * results list. populateUi then applies the pending content or query, the button visibility and
 * the column count. Recent terms live in a per-user string list in AppPrefs: card clicks add to it
 * and deletions remove from it.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.PageBlock;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.api.RequestManager;
import app.cards.PresenterRow;
import app.norvefen.catalog.ContentType;
import app.config.UserCache;
import app.content.ContentRequest;
import app.detail.SearchBrowseFragment;
import app.dialog.BaseViewModel;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;
import models.DescribedItem;
import models.MediaGroup;
import app.ui.model.CategoryRow;
import app.ui.model.LabelItem;
import app.ui.model.RecentSearchItem;
import app.ui.model.StubItem;
import app.ui.model.GridCardItem;
import app.ui.model.TextLabelItem;
import app.update.AppPrefs;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.CustomSearchView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.RecentSearchView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.ShowAllCategoryView;
import com.alroto.handheld.ui.view.StubView;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Land;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Creates the Search Browse pane. Includes search bar.
 *
 * Browse modes: -1 browsing, 0 search without query, 1 search results,
 * 2 looking up a recent search term.
 */
public class SearchFragment extends BrowseFragment<SearchBrowseFragment>
    implements CustomSearchView.TextChangeListener,
    CustomSearchView.EditorActionListener, CustomSearchView.ClearAllListener,
    CustomSearchView.CancelListener, RecentSearchView.RecentSearchListener,
    SearchNavigator, CustomSearchView.FocusListener {

  /**
   * Set in onCreateView. performSearch writes the resolved title into it, and onTextChanged reads
   * whether its edit text has focus.
   */
  public CustomSearchView searchView;
  /**
   * Recent search term being looked up in mode 2. onChanged compares result titles with it, and
   * populateUi writes it into the search box and then clears it.
   */
  public String pendingQuery = null;
  /**
   * Result whose title exactly matched pendingQuery. populateUi launches its detail screen once
   * and resets it to null.
   */
  public CatalogContent pendingContent = null;
  /**
   * Cleared on the first downward scroll, so the keyboard is hidden once per downward scroll. A
   * zero dy or onResume sets it back.
   */
  public boolean headerVisible = true;

  /**
   * Hides the soft keyboard when the list scrolls down. Example: dy 12 with headerVisible true
   * hides it and clears the flag, so a following dy 8 does nothing until a dy of 0 resets the
   * flag.
   */
  public RecyclerView.OnScrollListener scrollListener =
      new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          if (dy == 0)
            headerVisible = true;
          if (dy > 0 && headerVisible) {
            headerVisible = false;
            AppUtils.hideKeyboard(getActivity());
          }
        }
      };

  @Override
  public Class<SearchBrowseFragment> getViewModelClass() {
    return SearchBrowseFragment.class;
  }

  /**
   * Only a populateNeeded event in mode 2 is handled here. Every event then goes to the base
   * class, which sees the mode already switched below.
   */
  @Override
  public void onChanged(BaseViewModel.State event) {
    if (event == event.machine.populateNeeded) {
      if (viewModel.browseMode == 2) {
        List<?> items;
        // Copy under the lock so the loop does not iterate the shared list while it may change.
        // Every item is cast to CatalogContent, so any other type throws.
        synchronized (viewModel.pageItems) {
          items = new ArrayList<>(viewModel.pageItems);
        }
        // Check for matching query
        CatalogContent match = null;
        // The title match is exact and case-sensitive. The first match wins, and null items are
        // skipped.
        for (Object item : items) {
          CatalogContent content = (CatalogContent) item;
          if (content != null && content.title.equals(pendingQuery)) {
            match = content;
            break;
          }
        }
        if (match != null) {
          // Match, launch detail
          pendingContent = match;
          // Mode 0 keeps the query. pendingQuery is cleared so that populateUi launches the detail
          // screen instead of filling the search box.
          pendingQuery = null;
          viewModel.setModeKeepQuery(0, false);
        } else {
          // Nothing found, go to search results
          pendingContent = null;
          // No title matched, so the same query is shown as ordinary results. pendingQuery stays
          // set so populateUi can write it into the search box.
          viewModel.setModeKeepQuery(1, false);
          refreshLandingBar();
        }
      }
    }
    super.onChanged(event);
  }

  @Override
  public void populateUi() {
    // Returns early when the fragment is not alive, because the steps below use the activity and
    // its resources.
    if (!AppUtils.isFragmentAlive(this)) {
      return;
    }

    // Cancel and clear buttons show only in search modes 0 and 1. They are hidden while browsing
    // (-1) and during a recent-term lookup (2).
    searchView.setCancelButtonVisibility((viewModel.browseMode == 0
        || viewModel.browseMode == 1));
    searchView.setClearButtonVisibility((viewModel.browseMode == 0
        || viewModel.browseMode == 1));

    // A direct match takes priority over the pending query. Whichever one is used is cleared here,
    // so it acts only once.
    if (pendingContent != null) {
      ContentDetailActivity.launchWithExtras(pendingContent, getActivity(),
          "SearchBrowse-RecentSearch-Direct", ((BaseStarzActivity) getActivity()).navigator);
      pendingContent = null;
    } else if (pendingQuery != null) {
      searchView.setText(pendingQuery);
      pendingQuery = null;
    }

    // spanMode follows the current mode, and the span count is reset before the base populate.
    // This way a switch between browse and search changes the column layout.
    viewModel.spanMode = viewModel.browseMode;

    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    layoutManager.setSpanCount(viewModel.getColumnCount(getResources()));

    super.populateUi();

    // check for integration jump
    if (integrationLink != null
            && integrationLink.type == IntegrationActivity.LinkType.LANDING_BROWSE) {
      // A LANDING_BROWSE link with a parameter opens its category. integrationLink is cleared
      // afterwards even when there is no parameter, so the jump happens on one populate only.
      if (!TextUtils.isEmpty(integrationLink.param)) {
        MediaGroup category = integrationLink.getCategory();
        PageBlock gridBlock = viewModel.findSingleRow(PageBlock.BlockType.Category_Grid);
        PageBlock rowBlock = viewModel.findSingleRow(PageBlock.BlockType.Category_Row);
        // Find the block of the linked category, grid blocks first
        PageBlock group = null;
        // Children are compared by the MediaGroup their categoryKey resolves to in
        // ContentRegistry, using identity. A child with an empty key resolves to null.
        if (gridBlock != null) {
          for (PageBlock block : gridBlock.getAllChildren()) {
            if ((!TextUtils.isEmpty(block.categoryKey) ? ContentRegistry.getInstance().getByKey(block.categoryKey, MediaGroup.class) : null) == category) {
              group = block;
              break;
            }
          }
        }
        // Row children are searched only when no grid child matched.
        if (group == null && rowBlock != null) {
          for (PageBlock block : rowBlock.getAllChildren()) {
            if ((!TextUtils.isEmpty(block.categoryKey) ? ContentRegistry.getInstance().getByKey(block.categoryKey, MediaGroup.class) : null) == category) {
              group = block;
              break;
            }
          }
        }
        Objects.toString(category);
        viewModel.getPageName();
        Objects.toString(viewModel.getPageRow());
        Objects.toString(gridBlock);
        Objects.toString(rowBlock);
        Objects.toString(group);
        // Falls back to the linked category itself when no page block holds it.
        showCategory(group == null ? integrationLink.getCategory() : group);
        if (AppUtils.isDebug) {
          List<?> groupItems =
                  (group == null) ? Collections.emptyList() : group.getPlayables();
          List<CatalogContent> categoryItems =
                  (integrationLink.getCategory() == null) ? Collections.emptyList() : integrationLink.getCategory().getItems();
          categoryItems.removeAll(groupItems);
          Objects.toString(group);
          Objects.toString(integrationLink.getCategory());
          if (group != null && integrationLink.getCategory() != null) {
            categoryItems.isEmpty();
          }
        }
      }
      integrationLink = null;
    }
  }

  /**
   * Hides the panel, restarts the keyboard timeout, switches the mode and queues a new
   * ContentRequest. A null query does nothing. An empty query still queues a request, but with
   * null params. When api is true, the search box text is replaced with the resolved title.
   */
  public final void performSearch(String query, int mode, boolean api) {
    if (query == null) {
      return;
    }
    if (getActivity() instanceof PanelVisibilityListener) {
      ((PanelVisibilityListener) getActivity()).onHidden();
    }
    // Removing before posting leaves only one pending timeout, so the keyboard hides 6000 ms after
    // the latest search.
    handler.removeCallbacks(timeoutTask);
    handler.postDelayed(timeoutTask, 6000);
    // f is non-null only when api is true, and only then is the search box text rewritten below.
    SearchFragment f = (api) ? this : null;
    viewModel.applyMode(mode, query, false, true);
    ContentRequest.QueryParams params = null;
    if (viewModel.pendingRequest != null) {
      Objects.toString(f);
      viewModel.getFirstIdFromResult((ContentRequest.QueryParams) viewModel.pendingRequest.params);
    }
    if (!TextUtils.isEmpty(query)) {
      // Only these fields are requested. Users restricted to free content also request Child and
      // IsFree.
      if (AppPrefs.isRestrictFreeOnly(AppUtils.appContext)) {
        params = new ContentRequest.QueryParams();
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Type, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Child, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.IsFree, false);
      }
      else {
        params = new ContentRequest.QueryParams();
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Type, false);
      }

      // Check to see if this is a reserved command
      DescribedItem genre = null; // genre
      MediaGroup category = null; // category
      String artist = null;
      String title = null;
      ContentType type = null;
      // A query such as Genre:key,Type:Movie is split into name:value pairs. Parsing stops at the
      // first token without a colon, so a plain query sets none of the values below. A later pair
      // overwrites the title and artist set by an earlier one.
      String[] tokens = query.split(",");
      for (String tok : tokens) {
        String[] subTok = tok.split(":");
        if (subTok.length < 2) {
          break;
        }

        // search "magic" commands
        if ("Genre".equalsIgnoreCase(subTok[0])) {
          // A genre key that ContentRegistry does not know is used as the free-text search term
          // and as the title.
          genre = ContentRegistry.getInstance().getByKey(subTok[1], DescribedItem.class);
          if (genre == null) {
            artist = subTok[1];
          }
          title = (genre != null) ? genre.getName() : artist;
        } else if ("Category".equalsIgnoreCase(subTok[0])) {
          category = ContentRegistry.getInstance().getByKey(subTok[1], MediaGroup.class);
          if (category == null) {
            artist = subTok[1];
          }
          title = (category != null) ? category.name : artist;
        } else if ("Artist".equalsIgnoreCase(subTok[0])) {
          artist = subTok[1];
          title = subTok[1];
        } else if ("Content".equalsIgnoreCase(subTok[0])) {
          artist = subTok[1];
          title = subTok[1];
        } else if ("Type".equalsIgnoreCase(subTok[0])) {
          type = ContentType.fromName(subTok[1]);
        }
      }

      // No type, or NA, searches all four playable types.
      if (type == null || type == ContentType.NA) {
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
      }
      else {
        params.addParam(ContentRequest.QueryKey.typeKey, type, false);
        // Episode, Series or SeriesSeasoned widens to all three series types. Any other type is
        // sent together with Movie.
        if (type == ContentType.Episode || type == ContentType.Series
            || type == ContentType.SeriesSeasoned) {
          // Episode filter also includes the series types
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
        }
        else {
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
        }
      }

      // KEY-VALUE ("MAGIC") PARAMS
      // Use these if available
      if (genre != null) {
        // Only one criterion is sent, in this order of priority: genre, category, artist text,
        // then the whole raw query.
        params.addParam(ContentRequest.QueryKey.genreKey, genre, false);
      }
      else if (category != null) {
        params.addParam(ContentRequest.QueryKey.categoryKey, category, false);
      }
      else if (!TextUtils.isEmpty(artist)) {
        params.addParam(ContentRequest.QueryKey.searchKey, artist, false);
      }
      else {
        params.addParam(ContentRequest.QueryKey.searchKey, query, false);
      }

      // Set title, if specified
      if (f != null) {
        // The resolved title, such as a genre name, replaces the raw command text. Otherwise the
        // query itself is shown.
        if (title != null) {
          f.searchView.setText(title);
        }
        else {
          f.searchView.setText(query);
        }
      }

      params.toString();
    }
    // Replaces pendingRequest, which the next call reads back. The result arrives through
    // viewModel.resultCallback.
    viewModel.pendingRequest =
        new ContentRequest(AppUtils.appContext, viewModel.resultCallback, params);
    RequestManager.instance.add(viewModel.pendingRequest);
    Objects.toString(f);
    viewModel.pendingRequest.toString();
    if (params != null) {
      params.toString();
    }
    refreshLandingBar();
  }

  public boolean paused;

  /**
   * Re-applies the activity toolbar so its title follows the mode. The cast requires the host to
   * be a LandingActivity.
   */
  public final void refreshLandingBar() {
    if (AppUtils.isFragmentAlive(this)) {
      LandingActivity activity = (LandingActivity) getActivity();
      activity.createDialogHelper().applyToolbar();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent. The fragment framework attaches the returned view.
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.search_browse, null);

    // Row List
    recyclerView = (RecyclerView) layout.findViewById(R.id.rowList);
    recyclerView.setClipChildren(false);
    recyclerView.setClipToPadding(false);
    // The adapter is given every view class its rows may use, including RecentSearchView for
    // recent terms.
    RowAdapter rowAdapter = new RowAdapter(getContext(),
        RowView.class, RowViewHome.class,
        BannerView.class, EditorialView.class, HomeNavView.class,
        CardView_Land.class, CardView_Port.class, TitledCardView_Land.class,
        TitledCardView_Port.class, TitledCardViewEditMode_Land.class, TitledCardViewEditMode_Port.class,
        CategoryCardView.class, ShowAllCategoryView.class,
        LabelView.class, StubView.class, RecentSearchView.class);
    rowAdapter.addTag("ListRows");
    adapter = rowAdapter;
    recyclerView.setAdapter(rowAdapter);

    // SearchView
    searchView = (CustomSearchView) layout.findViewById(R.id.search_view);
    // A single setListener call registers this fragment for all the search view callbacks it
    // implements.
    searchView.setListener(this);

    recyclerView.addOnScrollListener(scrollListener);
    // The base class scroll listener is added only when payment info exists and the host
    // implements OptionCallback.
    if (UserCache.hasPaymentInfo() && getActivity() instanceof OptionCallback) {
      recyclerView.addOnScrollListener(super.scrollListener);
    }

    return layout;
  }

  @Override
  public ToolbarHelper getToolbarBuilder() {
    // A BrowseViewAllFragment child supplies its own Title argument. Otherwise the title is the
    // search string for modes 0 and 1, and the browse string for other modes or while the view
    // model is null.
    Fragment f = AppUtils.findChildFragmentMatching(this, null, null, 0);
    if (f != null && (f instanceof BrowseViewAllFragment)) {
      ToolbarHelper build = super.getToolbarBuilder();
      build.title = (((BrowseViewAllFragment) f).getArguments().getString("Title"));
      return build;
    }
    String title = (viewModel != null && (viewModel.browseMode == 1
        || viewModel.browseMode == 0)) ?
        getResources().getString(R.string.search) : getResources().getString(R.string.browse);
    ToolbarHelper build = super.getToolbarBuilder();
    build.showLogo = (false);
    build.title = (title);
    return build;
  }

  @Override
  public void onClearAll() {
    // Clearing returns to search without a query (mode 0) and drops the query.
    viewModel.setMode(0, null, true);
  }

  @Override
  public void onSearchTermClick(String query) {
    // The term is stored first so onChanged can match it when the mode 2 results arrive. api is
    // false, so populateUi fills the box later.
    pendingQuery = query;
    performSearch(query, 2, false);
  }

  @Override
  public int getMaxLength() {
    // Agrees with the under-50 trimmed length check in onTextChanged.
    return 50;
  }

  @Override
  public void onPause() {
    paused = (true);
    super.onPause();
  }

  @Override
  public void onCancel() {
    // Cancel drops the query and goes back to browsing.
    viewModel.setMode(-1, null, true);
    refreshLandingBar();
  }

  @Override
  public void onEditorAction(int actionId, KeyEvent keyEvent) {
    // Both the hardware search key and the IME search action hide the keyboard at once, without
    // waiting for the timeout.
    if (keyEvent != null && keyEvent.getAction() ==
        KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
      timeoutTask.run();
    } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      timeoutTask.run();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.search);
    AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.search, true);
    // Resetting the flag lets the first downward scroll after a resume hide the keyboard again.
    headerVisible = true;
  }

  /**
   * Posts to the main looper, so timeoutTask runs on the UI thread.
   */
  public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  public Runnable timeoutTask = () -> AppUtils.hideKeyboard(getActivity());

  @Override
  public void onSearchTermDelete(String query) {
    // Remove query from search list
    FragmentActivity activity = getActivity();
    // Removes the first equal entry from the per-user recent list, writes the list back, and
    // rebuilds the presenters so the row disappears.
    List<String> list = AppPrefs.getStringList(activity,
            AppPrefs.buildUserKey("search.recent.list"), new ArrayList<String>(), null);
    list.remove(query);
    AppPrefs.putStringList(activity,
            AppPrefs.buildUserKey("search.recent.list"), list, null);
    viewModel.refreshPresenters();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The saved query lets onViewCreated reopen in results mode.
    outState.putString("key_search_query", viewModel.searchQuery);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
    handler.removeCallbacks(timeoutTask);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Retrieve saved search query from savedInstanceState
    String searchQuery = savedInstanceState != null ? savedInstanceState.getString("key_search_query") : "";
    viewModel.setMode(TextUtils.isEmpty(searchQuery) ?
        -1 : 1, searchQuery, false);

    viewModel.start(savedInstanceState != null, this);
    // The grid's column count comes from the view model. The span lookup attached next lets
    // full-width items take every column.
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
            viewModel.getColumnCount(getResources()), GridLayoutManager.VERTICAL, false));
    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    layoutManager.setSpanSizeLookup(spanLookup);
    refreshLandingBar();
    int browseIndex = viewModel.browseMode;
    AppUtils.bundleToMap(savedInstanceState).toString();
  }

  @Override
  public void onFocusChanged(boolean hasFocus) {
    int newMode;
    if (!hasFocus) {
      // Losing focus hides the keyboard at once.
      timeoutTask.run();
      // Without focus, browse unless there is a query
      newMode = TextUtils.isEmpty(viewModel.searchQuery) ? -1 : 1;
    } else {
      // With focus, an empty query means search without a query (0). Example: an empty query with
      // focus gained moves the mode from -1 to 0.
      newMode = !TextUtils.isEmpty(viewModel.searchQuery) ? 1 : 0;
    }
    // The mode is set only when it changes, so refocusing in the same mode does not trigger a
    // reload.
    if (newMode != viewModel.browseMode) {
      viewModel.setModeKeepQuery(newMode, true);
    }

    refreshLandingBar();
  }

  @Override
  public void onRowSelected(int rowPosition) {
    if (AppUtils.isFragmentAlive(this)) {
      uiPopulated = false;
    }

    // A LANDING_SEARCH link runs its parameter as a results search with api true, so the box shows
    // it. The link is then cleared so it runs only once.
    if (integrationLink != null
            && integrationLink.type == IntegrationActivity.LinkType.LANDING_SEARCH) {
      performSearch(integrationLink.param, 1, true);
      integrationLink = null;
    }
  }

  @Override
  public void onCardClick(final CachedModel model, final WidgetSpec spec, int position) {
    super.onCardClick(model, spec, position);
    // Only clicks in results mode record the title. It moves to the front of the per-user recent
    // list, which is capped at 15 entries. Example: with 15 other entries, the last one is dropped
    // and the title is inserted at index 0.
    if (model instanceof CatalogContent && viewModel.browseMode == 1) {
      FragmentActivity activity = getActivity();
      CatalogContent ci = (CatalogContent) model;
      String title = ci.title;
      List<String> list = AppPrefs.getStringList(activity,
              AppPrefs.buildUserKey("search.recent.list"), new ArrayList<String>(), null);
      list.remove(title);
      if (list.size() >= 15) {
        list.remove(list.size() - 1);
      }
      list.add(0, title);
      AppPrefs.putStringList(activity,
              AppPrefs.buildUserKey("search.recent.list"), list, null);

      // Set analytics
      AnalyticsHelper.getInstance().sendSearchClickEvent(ci, position, viewModel.searchQuery);
    }
  }

  @Override
  public void onTextChanged(CharSequence s) {
    String query = s.toString();
    // Searches run only for 2 to 49 trimmed characters. Shorter or longer text leaves the results,
    // going to mode 0 when the edit text has focus and to -1 otherwise.
    if (!TextUtils.isEmpty(query) && query.trim().length() > 1 && query.trim().length() < 50) {
      performSearch(query, 1, false);
    } else {
      viewModel.setMode(!searchView.searchEditText.isFocused() ? -1 : 0,
          null, true);
      refreshLandingBar();
    }
  }

  @Override
  public void onRowClicked(PageBlock block, List<? extends CachedModel> contentList, String pageKey, String rowKey) {
    AppUtils.hideKeyboard(getActivity());

    // The content list is replaced with null before the base class handles the row click.
    super.onRowClicked(block, null, pageKey, rowKey);
  }

  /**
   * Full-width items return the column count, a LabelItem returns its textResId, and everything
   * else takes one column. On phones, a category grid row and the first GridCardItem also span the
   * whole width.
   */
  public BaseViewModel.ItemVisitor spanSizeLookup =
      new BaseViewModel.ItemVisitor() {
        @Override
        public int visit(WidgetSpec item, int position) {
          // Full-width items span all columns
          if (item instanceof TextLabelItem
              || item instanceof PresenterRow
              || item instanceof StubItem
              || item instanceof RecentSearchItem
              || (!AppUtils.hasTabletFlag(getResources()) && (item instanceof CategoryRow) && ((PageBlock) ((CategoryRow) item).item).type == PageBlock.BlockType.Category_Grid)
              || (!AppUtils.hasTabletFlag(getResources()) && (item instanceof GridCardItem)
              && position == viewModel.indexOfItemClass(GridCardItem.class))) {
            return viewModel.getColumnCount(getResources());
          } else if (item instanceof LabelItem) {
            return ((LabelItem) item).textResId;
          }
          return 1;
        }
      };

  /**
   * Passes each position to the view model, which applies spanSizeLookup to the item at that
   * position.
   */
  public GridLayoutManager.SpanSizeLookup spanLookup =
      new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          return viewModel.visitItem(spanSizeLookup, position, SearchFragment.this);
        }
      };
}
