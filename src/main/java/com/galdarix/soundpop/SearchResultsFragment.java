/*
 * Shows search results as a scrolling list whose rows can play, resolve or download an item, and
 * keeps each row's look in step with progress reports. A search comes from the toolbar search
 * view, a shared-text intent or locked mode; StreamFetcher loads pages and reports back through
 * the TaskListener methods, which append rows to ResultAdapter and start a ParseTask on each
 * batch. Row buttons either fill PlayerService's static playlist and start that service, or send
 * the row's StreamResolver to DownloadQueueService with a numeric mode. The public mark, set and
 * clear methods find a row by its randomKey or query, change its flags and rebind it. Ads are
 * shown through MainActivity once enough searches or queued actions have been counted.
 */
package com.galdarix.soundpop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Owns the list, its adapter and the loader. The adapter and loader are only built when null, so a
 * view rebuilt for the same fragment instance shows the rows already loaded.
 */
public class SearchResultsFragment extends Fragment implements TaskListener {
    private RecyclerView recyclerView;
    private ResultAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Scroll snapshot, refreshed on each onScrolled call and compared to decide when the last row
     * is on screen.
     */
    private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;
    /**
     * Loader used both for a first search (load with a query and true) and for the next page (load
     * with null and false); it calls back into this fragment as its TaskListener.
     */
    private StreamFetcher loader;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Set from getActivity in onAttach and replaced by the context given to startSearch; most
     * calls below cast it to MainActivity, and a cast failure is either caught and printed or
     * thrown.
     */
    public Context context;
    SearchManager searchManager;
    /**
     * ParseTask started for the latest batch; startSearch cancels it so work on an older batch
     * stops before a new search fills the list.
     */
    private ParseTask searchTask;
    /**
     * Cancelled by cancelSelection when set; because it is static, every instance of this fragment
     * shares the same task.
     */
    private static AsyncTask<Void, Void, Boolean> currentTask;
    private String tag = SearchResultsFragment.class.getSimpleName();
    /**
     * Number of searches that makes refreshAdsIfDue show an ad.
     */
    private final int maxSearches = 3;
    /**
     * Posts the one-second ticks of the download prompt countdown; onDestroy removes whatever is
     * still queued.
     */
    private final Handler handler = new Handler();
    /**
     * Grey placeholders until onAttach replaces them with theme colors; index 0 and index 1 tint
     * the row buttons on platforms below Lollipop.
     */
    int[] colors = new int[]{0xffCCCCCC, 0xffCCCCCC, 0xffCCCCCC};
    /**
     * Background of a plain row; selected or finished rows use highlightColor instead. Both are
     * set again in onAttach from the theme.
     */
    int defaultColor = 0xffffffff;
    int highlightColor = 0xffffffff;
    /**
     * Adapter position of the row last started by playItem, or -1 when none; a second tap on the
     * same row and cancelSelection both reset it to -1.
     */
    int selectedPosition = -1;
    /**
     * Seconds left in a download prompt countdown; shared by both download paths, which set it to
     * 10 before each countdown starts.
     */
    private int countdownSeconds = 15;
    /**
     * Ad counters read by refreshAdsIfDue: searchCount grows with each startSearch, actionCount
     * with each queued audio or video, and each one resets only when it triggers an ad.
     */
    private int searchCount = 0;
    private int actionCount = 0;
    /**
     * Paging guard: cleared when a next page is requested and set again in onItemsLoaded, so
     * scrolling near the end asks for one page at a time.
     */
    private boolean canLoadMore = true;
    /**
     * Current search text; it becomes the toolbar title, with the app name shown instead when it
     * is empty.
     */
    String query = AppState.empty;
    int searchMode = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getActivity();
        // Each theme attribute in the first array is paired with the color resource at the same
        // index of the second array; the result replaces the grey placeholders in the same order.
        colors = AppUtils.resolveColors(this.context, new int[] { R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight }, new int[] { R.color.customColorPrimaryDark, R.color.customColorPrimaryLight });
        defaultColor = this.getResources().getColor(android.R.color.white);
        // Only the first entry is used: the light primary color from the theme, paired with white.
        highlightColor = AppUtils.resolveColors(this.context, new int[] { R.attr.customAttrColorPrimaryLight }, new int[] { android.R.color.white})[0];
    }//onAttach

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and no search view
        // or title is set up.
        setHasOptionsMenu(true);

        searchManager = (SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
        // Guarded by null so a loader this instance already holds is kept rather than replaced.
        if (loader == null) {
            loader = new StreamFetcher(this, context, Settings.getInstance(context).locked);
        }
    }//onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.allocationscompetedcelinenamehighestplaced, container, false);
        recyclerView = contentView.findViewById(R.id.contributorsbeganlineupjacobs);
        recyclerView.setHasFixedSize(false);
        // With no item animator, the frequent notifyItemChanged calls from progress updates redraw
        // rows in place instead of running change animations.
        recyclerView.setItemAnimator(null);
        if (adapter == null) {
            adapter = new ResultAdapter();
        }
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Requests the next page once the last row is on screen. Example: with 20 rows, first
        // visible at 12 and 8 on screen, 12 + 8 >= 20 and 20 > 10, so a page is requested; a list
        // of 10 rows or fewer never pages from here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();
                if (canLoadMore) {
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        if (totalItemCount > 10) {
                            // Cleared before calling the loader so the many scroll events that
                            // follow do not request the same page again; onItemsLoaded sets it
                            // back.
                            canLoadMore = false;
                            loader.load(null, false);
                        }
                    }
                }
            }
        });

        if (loader == null) {
            loader = new StreamFetcher(this, context, Settings.getInstance(context).locked);
        }

        // Called after the loader exists, because a shared-text intent goes straight into
        // startSearch and its loader.
        startSearchFromIntent(context);

        return contentView;
    }//onCreateView

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (Settings.getInstance(getContext()).locked) {
            startSearch(AppState.empty, getContext());
            return;
        }//if
        inflater.inflate(R.menu.approvedcontrastinstrumental, menu);
        // The title is only set when the host is MainActivity; an exception while setting it is
        // printed and ignored.
        if (context instanceof MainActivity) {
            try {
                if (StringUtils.isEmpty(this.query)) {
                    ((MainActivity) context).setTitle(StringResources.getLocalizedString(context, R.string.app_name));
                } else {
                    ((MainActivity) context).setTitle(this.query);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (searchManager == null) {
            searchManager = (SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
        }


        searchMenuItem = menu.findItem(R.id.prixdetailedlogossobral);
        // If the action view is missing or is not a SearchView, the catch sets searchView to null
        // and the fallback below is used.
        try {
            searchView = (SearchView)searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            // The searchable configuration is taken from MainActivity's component, so a submitted
            // query is sent to that activity as a search intent.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity)context).getComponentName()));
            searchView.setQueryRefinementEnabled(true);
            searchView.setQueryHint(StringResources.getLocalizedString(context, R.string.PreparationsReasonableCastleFormallyEdt));
            // Puts the current query back into the field when the menu is rebuilt, without
            // submitting it.
            searchView.setQuery(query, false);
        } catch (Exception e) {
            searchView = null;
            e.printStackTrace();
        }

        // Fallback when there is no SearchView: tapping the menu item opens the activity's own
        // search dialog.
        if (searchView == null) {
            try {
                searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return (((MainActivity) context).onSearchRequested());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On an empty list the search field is opened and focused so typing can start at once,
        // unless the activity came from a share intent, whose text startSearchFromIntent already
        // searches.
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                if (intent != null) {
                    // The condition reduces to the action not being ACTION_SEND; a null action
                    // counts as not a share.
                    if ((intent.getAction() == null) || (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND))) {
                        try {
                            if (searchView != null) {
                                searchView.setIconified(false);
                                searchView.requestFocusFromTouch();
                            } else {
                                ((MainActivity) context).onSearchRequested();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }//if
            }
        }

        if (Settings.getInstance(context).locked) {
            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(false);
            }//if
            startSearch(AppState.empty, context);
        }//if
    }//onCreateOptionsMenu

    /**
     * Starts a fresh search: stores the context and query, cancels the previous batch's ParseTask
     * and asks the loader for a first page with true. The counter grows before refreshAdsIfDue
     * reads it, so with no actions pending the third search shows an ad and resets the count,
     * unless locked.
     */
    public void startSearch(String query, Context context) {
        this.context = context;
        this.query = query;
        if (loader == null) {
            loader = new StreamFetcher(this, context, Settings.getInstance(context).locked);
        }
        if (loader != null) {
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            loader.load(query, true);
        }
        searchCount++;
        refreshAdsIfDue();
    }//startSearch

    /**
     * Only a share intent starts a search here, with its EXTRA_TEXT as the query. Any other
     * intent, no intent or a fragment without an activity leaves the list as it is.
     */
    public void startSearchFromIntent(Context context) {
        if (getActivity() == null) {
            return;
        }

        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            startSearch(intent.getStringExtra(Intent.EXTRA_TEXT), context);
        }
    }//startSearchFromIntent

    @Override
    public void onFinishedWithResult(boolean clearAdapter) {
        showProgress(searchView, context);
        if (context instanceof MainActivity) {
            try {
                if (StringUtils.isEmpty(query)) {
                    ((MainActivity)context).setTitle(StringResources.getLocalizedString(context, R.string.app_name));
                } else {
                    ((MainActivity)context).setTitle(query);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (clearAdapter) {
            if (adapter != null) {
                adapter.clearItems();
            }
            // The keyboard is hidden before the search view is collapsed and loses focus.
            AppUtils.hideKeyboard(context);
            if (searchView != null) {
                searchView.setIconified(true);
                searchView.setIconified(true);
                searchView.clearFocus();
                searchView.setQuery(query, false);
            }//if
        }
    }//onFinishedWithResult

    @Override
    public void onItemsLoaded(ArrayList<StreamResolver> readItems, String query) {
        hideProgress(searchView);
        if (adapter != null) {
            adapter.addItems(readItems);
        }
        searchTask = new ParseTask(query, this, adapter, readItems, new WeakReference<>(context));
        searchTask.execute();
        canLoadMore = true;
    }//onItemsLoaded

    @Override
    public void onStarted() {
        try {
            AppUtils.refreshAll(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//onStarted

    @Override
    public void onCancelled() {
        hideProgress(searchView);
    }//onCancelled

    /**
     * Both progress helpers look up the progress bar in MainActivity on each call. If the context
     * is not MainActivity or the bar is absent, the exception is printed and nothing else changes.
     */
    private void showProgress(SearchView searchView, Context context) {
        try {
            ProgressBar progressbar = (ProgressBar) ((MainActivity) this.context).findViewById(R.id.resultqualifiedoriginalnovember);
            progressbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//showProgress

    private void hideProgress(SearchView searchView) {
        try {
            ProgressBar progressbar = (ProgressBar)((MainActivity)(context)).findViewById(R.id.resultqualifiedoriginalnovember);
            progressbar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//hideProgress

    /**
     * The mark methods hand each event to the adapter, which finds the row whose randomKey matches
     * the given StreamResolver and rebinds it; before onCreateView has built the adapter, the
     * event is dropped.
     */
    public void markVideoDone(StreamResolver sound) {
        if (adapter != null) {
            adapter.markVideoDone(sound);
        }
    }//markVideoDone

    public void markAudioDone(StreamResolver sound) {
        if (adapter != null) {
            adapter.markAudioDone(sound);
        }
    }//markAudioDone

    public void markVideoStarted(StreamResolver sound) {
        if (adapter != null) {
            adapter.markVideoStarted(sound);
        }
    }//markVideoStarted

    public void markAudioStarted(StreamResolver sound) {
        if (adapter != null) {
            adapter.markAudioStarted(sound);
        }
    }//markAudioStarted

    public void markVideoCancelled(StreamResolver sound) {
        if (adapter != null) {
            adapter.markVideoCancelled(sound);
        }
    }//markVideoCancelled

    public void markAudioCancelled(StreamResolver sound) {
        if (adapter != null) {
            adapter.markAudioCancelled(sound);
        }
    }//markAudioCancelled

    public void markVideoFailed(StreamResolver sound) {
        if (adapter != null) {
            adapter.markVideoFailed(sound);
        }
    }//markVideoFailed

    public void markAudioFailed(StreamResolver sound) {
        if (adapter != null) {
            adapter.markAudioFailed(sound);
        }
    }//markAudioFailed

    /**
     * The key is matched against each row's randomKey; the percent is stored on that row and shown
     * in the play button label.
     */
    public void setVideoProgress(int randomKey, int percent) {
        if (adapter != null) {
            adapter.setVideoProgress(randomKey, percent);
        }
    }//setVideoProgress

    /**
     * Same as setVideoProgress, except that the percent is shown in the resolve button label.
     */
    public void setAudioProgress(int randomKey, int percent) {
        if (adapter != null) {
            adapter.setAudioProgress(randomKey, percent);
        }
    }//setAudioProgress

    /**
     * Queued actions count toward the ad threshold. The count is only checked on the next search
     * or download tap, not here.
     */
    public void markVideoQueued(StreamResolver sound) {
        if (adapter != null) {
            adapter.markVideoQueued(sound);
        }
        actionCount++;
    }//markVideoQueued

    public void markAudioQueued(StreamResolver sound) {
        if (adapter != null) {
            adapter.markAudioQueued(sound);
        }
        actionCount++;
    }//markAudioQueued

    /**
     * Shows at most one ad per call, through MainActivity. Actions win over searches: with
     * actionCount at 5 and searchCount at 3, only actionCount resets, and the search count still
     * at 3 triggers an ad on the next call. Locked mode or a missing context skips everything and
     * leaves both counters as they are.
     */
    private void refreshAdsIfDue() {
        if (context == null) {
            return;
        }

        if (Settings.getInstance(context).locked) {
            return;
        }

        if (actionCount > 0 && actionCount >= 5) {
            ((MainActivity)context).showAd();
            actionCount = 0;
        } else if (searchCount >= maxSearches ) {
            ((MainActivity)context).showAd();
            searchCount = 0;
        }//if
    }//refreshAdsIfDue

    /**
     * Unlike the mark methods, clearAudio and clearVideo find the row by its query string, not by
     * randomKey.
     */
    public void clearAudio(String id) {
        if (adapter != null) {
            adapter.clearAudio(id);
        }
    }//clearAudio

    public void clearVideo(String id) {
        if (adapter != null) {
            adapter.clearVideo(id);
        }
    }//clearVideo

    /**
     * Copies only the step and resolved fields onto the matching row; currentStep decides whether
     * the info area opens when the row is bound.
     */
    public void updateMeta(StreamResolver sound) {
        if (adapter != null) {
            adapter.updateMeta(sound);
        }
    }//updateMeta

    /**
     * Holds one row's views and wires every button once, when the holder is created. Handlers look
     * up the item through getLayoutPosition at click time, so a recycled holder acts on the row it
     * currently shows.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ConstraintLayout root;
        final ImageView thumbnail;
        final AppCompatButton videoButton;
        final AppCompatButton downloadButton;
        final AppCompatButton resolveButton;
        final AppCompatButton audioButton;
        final AppCompatButton playButton;
        final AppCompatButton promptDownloadButton;
        final AppCompatButton actionButton;
        final TextView nameText;
        final TextView titleText;
        final TextView subtitleText;
        final TextView infoText;
        final ProgressBar progressBar;
        final LinearLayout infoLayout;
        final ProgressBar loadingBar;
        /**
         * Context passed by the adapter at creation; most handlers use the fragment's context
         * field instead, read when they run.
         */
        final Context context;

        ResultViewHolder(View view, Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            super(view);
            this.context = context;

            this.root = (ConstraintLayout) view;
            // Row click and long click come from the adapter, which passes itself for both
            // listeners.
            root.setOnClickListener(clickListener);
            root.setOnLongClickListener(longClickListener);
            this.thumbnail = view.findViewById(R.id.tenetsrestrictinghabaelicitedfinland);
            downloadButton = view.findViewById(R.id.picturestraditionallyactuallyreleasedmeets);
            downloadButton.setClickable(true);
            downloadButton.setLongClickable(true);
            // The adapter's onLongClick tells buttons apart by view id and reads the row position
            // from the tag written in onBindViewHolder.
            downloadButton.setOnLongClickListener(longClickListener);
            resolveButton = view.findViewById(R.id.typicallytranscontinentalkirkvaag);
            audioButton = view.findViewById(R.id.preluderepresentativerespectiveguaranteed);
            promptDownloadButton = view.findViewById(R.id.lordisautomaticbecomeeurorepresentation);
            promptDownloadButton.setOnLongClickListener(longClickListener);
            playButton = view.findViewById(R.id.accountaloneaccidentinternalhaba);
            videoButton = view.findViewById(R.id.producedenmarktohostcoverageerased);
            actionButton = view.findViewById(R.id.accompaniedhandorchestradraw);
            loadingBar = view.findViewById(R.id.comehercommenced);
            actionButton.setClickable(true);
            actionButton.setLongClickable(true);
            // A View keeps only one long-click listener, so the listener set further down replaces
            // this one on actionButton.
            actionButton.setOnLongClickListener(longClickListener);

            // setAllCaps needs API 14; with it off, labels keep the case of the localized strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                downloadButton.setAllCaps(false);
                resolveButton.setAllCaps(false);
                audioButton.setAllCaps(false);
                promptDownloadButton.setAllCaps(false);
                playButton.setAllCaps(false);
                videoButton.setAllCaps(false);
                actionButton.setAllCaps(false);
            }
            downloadButton.setTypeface(AppState.typeface);
            resolveButton.setTypeface(AppState.typeface);
            audioButton.setTypeface(AppState.typeface);
            promptDownloadButton.setTypeface(AppState.typeface);
            playButton.setTypeface(AppState.typeface);
            videoButton.setTypeface(AppState.typeface);
            actionButton.setTypeface(AppState.typeface);

            // Below Lollipop the tints are applied through ViewCompat; colors[0] goes on most
            // buttons and colors[1] on resolve and play.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                androidx.core.view.ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(colors[0]));
                androidx.core.view.ViewCompat.setBackgroundTintList(downloadButton, ColorStateList.valueOf(colors[0]));
                androidx.core.view.ViewCompat.setBackgroundTintList(resolveButton, ColorStateList.valueOf(colors[1]));
                androidx.core.view.ViewCompat.setBackgroundTintList(audioButton, ColorStateList.valueOf(colors[0]));
                androidx.core.view.ViewCompat.setBackgroundTintList(promptDownloadButton, ColorStateList.valueOf(colors[0]));
                androidx.core.view.ViewCompat.setBackgroundTintList(playButton, ColorStateList.valueOf(colors[1]));
                androidx.core.view.ViewCompat.setBackgroundTintList(videoButton, ColorStateList.valueOf(colors[0]));
            }//if

            // Two-part labels are joined from localized strings with two AppState.space values
            // between the parts.
            audioButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.FulfilAnnouncedFewVladimirContrasting)+ AppState.space+AppState.space+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.DestinationGuaranteedExceptTennis));
            videoButton.setText(
                String.valueOf(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.CompetedFutureResponsible)+ AppState.space+AppState.space+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.DestinationGuaranteedExceptTennis))
            );
            resolveButton.setText(
                    String.valueOf(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead))
            );
            playButton.setText(
                    String.valueOf(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead))
            );
            downloadButton.setText(String.valueOf(
                    StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.FulfilAnnouncedFewVladimirContrasting)
            ));

            promptDownloadButton.setText(String.valueOf(
                    StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.CompetedFutureResponsible)
            ));

            // Locked mode hides the download, prompt-download and action buttons. Because view is
            // the root, the click listener set here replaces the adapter's row listener with one
            // that calls openSearch.
            if (Settings.getInstance(this.context).locked) {
                downloadButton.setVisibility(View.GONE);
                promptDownloadButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openSearch(getLayoutPosition());
                    }//onClick
                });
            }//if

            // Plays the row through PlayerService in audio mode as a one-track playlist. The entry
            // is a new StreamResolver built from the row's query, with only the name and mime
            // carried over. A second extra with the value 0 is sent beside the mode.
            audioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    StreamResolver sound = adapter.getItem(getLayoutPosition());
                    StreamResolver selectedSound = new StreamResolver(sound.query);
                    selectedSound.displayName = sound.displayName;
                    selectedSound.mime = sound.mime;
                    // The playlist, the streaming flag and the index are static fields on
                    // PlayerService, so they are set before the service is started.
                    PlayerService.streaming = false;
                    PlayerService.tracks = new ArrayList<StreamResolver>();
                    PlayerService.tracks.add(selectedSound);
                    if (MainActivity.titleView != null) {
                        MainActivity.titleView.setText(selectedSound.displayName);
                    }//if
                    PlayerService.currentIndex = 0;
                    Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    intent.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeAudioAction);
                    intent.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.LongerCostumesInvitedThoughArchive), 0);
                    SearchResultsFragment.this.context.startService(intent);
                }
            });

            // Resolve and play both go to DownloadQueueService, with modes 9 and 10; see
            // startResolveService and startPlaybackService.
            resolveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startResolveService(getLayoutPosition(), SearchResultsFragment.this.context);
                }//onClick
            });

            // The ad check runs before the download request and uses the counters left by earlier
            // searches and queued actions.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    refreshAdsIfDue();
                    startDownload(getLayoutPosition(), SearchResultsFragment.this.context);
                }//onClick
            });

            // Same as the audio button, but the new entry carries extra instead of mime, the video
            // mode is sent and there is no second extra.
            videoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StreamResolver video = adapter.getItem(getLayoutPosition());
                    StreamResolver selectedVideo = new StreamResolver(video.query);
                    selectedVideo.displayName = video.displayName;
                    selectedVideo.extra = video.extra;
                    PlayerService.streaming = false;
                    PlayerService.tracks = new ArrayList<StreamResolver>();
                    PlayerService.tracks.add(selectedVideo);
                    if (MainActivity.titleView != null) {
                        MainActivity.titleView.setText(selectedVideo.displayName);
                    }//if
                    PlayerService.currentIndex = 0;
                    Intent intent = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    intent.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeVideoAction);
                    SearchResultsFragment.this.context.startService(intent);
                }//onClick
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startPlaybackService(getLayoutPosition(), SearchResultsFragment.this.context);
                }//onClick
            });

            promptDownloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    refreshAdsIfDue();
                    startDownloadWithPrompt(getLayoutPosition(), SearchResultsFragment.this.context);
                }//onClick
            });

            // A tap prefers audio and the long press below prefers video; an exception is printed
            // so that a failed start does not end the click handling.
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        playItem(getLayoutPosition(), context, true); 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }//onClick
            });

            // Writes 11 to the tap counter before playing. playItem shows its tip only when it
            // reads exactly 10, so once the counter is at 11 the tip does not appear. In locked
            // mode it returns false without playing, which leaves the long press unconsumed.
            actionButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        if (Settings.getInstance(v.getContext()).locked) {
                            return false;
                        }//if
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit().putInt(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.PuppetChosenCentraliseAnniversaryDiscontent), 11).apply();
                        playItem(getLayoutPosition(), context, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            // A tap on the thumbnail sends the row's display name to MainActivity's search field
            // through openSearch.
            thumbnail.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                openSearch(getLayoutPosition());
              }//onClick
            });

            infoText = view.findViewById(R.id.recentlogotapewithheldhighestplaced);
            nameText = view.findViewById(R.id.aftershowpresentingsumrepresentation);
            progressBar = view.findViewById(R.id.internationalsimilarlibanvaryingdaybus);
            // The progress drawable depends on AppState.selectedIndex.
            progressBar.setProgressDrawable(
                AppUtils.getProgressDrawable(this.context, AppState.selectedIndex)
            );
            subtitleText = view.findViewById(R.id.attendnonsportingandorintroducedprocedure);
            titleText = view.findViewById(R.id.intendedreplicatedrelegationskippingbooing);
            infoLayout = view.findViewById(R.id.slogantextbosniaexperimenteddates);
        }//ResultViewHolder

        /**
         * Plays one row, or clears the selection when that row is already selected. The row's item
         * is set to cancelled true and finished false, which onBindViewHolder draws as a
         * highlighted row. PlayerService then gets a streaming playlist holding that same item and
         * the audio or video mode. If a step throws, both flags go back to false and the row is
         * redrawn plain.
         */
        void playItem(final int pos, Context context, boolean preferAudio) {
            // A second tap on the selected row calls setBusy(true) and clears the selection;
            // nothing new is started.
            if (selectedPosition == pos) {
                if (SearchResultsFragment.this.context instanceof MainActivity) {
                    ((MainActivity)SearchResultsFragment.this.context).setBusy(true);
                }//if
                selectedPosition = -1;
                return;
            }//if
            // Switching from another selected row also calls setBusy(true) before the new row
            // starts.
            if (selectedPosition > -1) {
                if (SearchResultsFragment.this.context instanceof MainActivity) {
                    ((MainActivity)SearchResultsFragment.this.context).setBusy(true);
                }//if
            }
            // A tip counter kept in default shared preferences, counted only for audio taps
            // outside locked mode. The value read is the one before this tap: the tap that reads
            // 10 writes 11 and shows a 10000 ms snackbar, so the tip appears on the eleventh audio
            // tap, and later reads stay above 10 unless the value is reset.
            if (!Settings.getInstance(SearchResultsFragment.this.context).locked) {
                int tapCount = 0;
                tapCount = androidx.preference.PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).getInt(
                    StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.PuppetChosenCentraliseAnniversaryDiscontent), 0);
                if (preferAudio) {
                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit().putInt(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.PuppetChosenCentraliseAnniversaryDiscontent), tapCount + 1).apply();
                    if (tapCount == 10) {
                        AppUtils.showSnackbar(
                            SearchResultsFragment.this.getView(),
                            String.format(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.LogoEndedWins), StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.OutsideFinalisedCohostDetermine)),
                            10000,
                            StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.TenCountingTranslatedEuropean),
                            null
                        );
                    }//if
                }
            }//if
            // The selection is recorded before the item is read, so cancelSelection can reset this
            // row even if the start below fails.
            selectedPosition = pos;
            StreamResolver sound = adapter.getItem(pos);

            if (preferAudio) {
                try {
                    // cancelled true with finished false picks the highlighted look in
                    // onBindViewHolder, with no loading bar.
                    sound.cancelled = true;
                    sound.finished = false;
                    AppUtils.refreshItem(adapter, pos);
                    // Unlike the audio and video buttons, this path puts the row's own item in the
                    // playlist, not a new StreamResolver.
                    PlayerService.streaming = true;
                    PlayerService.tracks = new ArrayList<StreamResolver>();
                    PlayerService.tracks.add(sound);
                    PlayerService.currentIndex = 0;
                    if (MainActivity.titleView != null) {
                        MainActivity.titleView.setText(sound.displayName);
                    }//if

                    Intent audioService = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    audioService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeAudioAction);
                    SearchResultsFragment.this.context.startService(audioService);
                } catch (Exception e) {
                    e.printStackTrace();
                    sound.finished = false;
                    sound.cancelled = false;
                    AppUtils.refreshItem(adapter, pos);
                }
            } else {
                try {
                    sound.cancelled = true;
                    sound.finished = false;
                    AppUtils.refreshItem(adapter, pos);
                    PlayerService.streaming = true;
                    PlayerService.tracks = new ArrayList<StreamResolver>();
                    PlayerService.tracks.add(sound);
                    PlayerService.currentIndex = 0;
                    if (MainActivity.titleView != null) {
                        MainActivity.titleView.setText(sound.displayName);
                    }//if

                    Intent videoService = new Intent(SearchResultsFragment.this.context, PlayerService.class);
                    videoService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeVideoAction);
                    SearchResultsFragment.this.context.startService(videoService);
                } catch (Exception e) {
                    e.printStackTrace();
                    sound.finished = false;
                    sound.cancelled = false;
                    AppUtils.refreshItem(adapter, pos);
                }
            }//if
        }//playItem

        /**
         * Puts the row's display name into MainActivity's search query; it does nothing without a
         * context or in locked mode.
         */
        private void openSearch(int position) {
            if (SearchResultsFragment.this.context == null) {
                return;
            }

            if (Settings.getInstance(SearchResultsFragment.this.context).locked) {
                return;
            }
            ((MainActivity)context).setQuery(adapter.getItem(position).displayName);
        }//openSearch

        @Override
        public void onClick(View view) {
        }//onClick

        @Override
        public boolean onLongClick(View view) {
            return false;
        }//onLongClick

    }//ResultViewHolder

    /**
     * Keeps the result rows in one list and finds rows by a linear scan. The adapter is also the
     * click and long-click listener given to every holder; its long presses open the download
     * choice dialogs.
     */
    class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        private final ArrayList<StreamResolver> items = new ArrayList<>();

        ResultAdapter() {
            // Without stable ids, rows are known only by position, which is why each bind writes
            // the position into the button tags.
            this.setHasStableIds(false);
        }//ResultAdapter

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.duringexceptionfall, parent, false);
            return new ResultViewHolder(itemView, SearchResultsFragment.this.context, this, this);
        }//onCreateViewHolder

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(final ResultViewHolder holder, int position) {
            StreamResolver sound = getItem(position);
            // getItem returns null past the end of the list; the holder is then left as it was.
            if (sound == null) {
               return;
            }

            // Each tag holds the position, so onLongClick can find the row from the pressed view
            // alone.
            holder.root.setTag(position);
            holder.downloadButton.setTag(position);
            holder.promptDownloadButton.setTag(position);
            holder.actionButton.setTag(position);

            holder.nameText.setText(sound.displayName);
            
            // The duration is cast to int for the bar; zero makes the bar INVISIBLE, so it keeps
            // its space in the layout.
            holder.progressBar.setProgress((int) sound.duration);
            if (sound.duration == 0) {
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }//if
            
            // The subtitle shows coverUrl and the title shows title; the thumbnail below loads
            // from album.
            holder.subtitleText.setText(sound.coverUrl);
            holder.titleText.setText(sound.title);

            // Falls back to the activity when the fragment's context is not set, since Settings
            // and the string lookups below need one.
            if (context == null) {
                context = getActivity();
            }
            // Picasso loads album into the thumbnail and shows the warning icon on error; a null
            // or empty album shows the icon straight away.
            if (sound.album != null && !sound.album.isEmpty()) {
                Picasso.get().load(sound.album).error(android.R.drawable.stat_sys_warning).into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }

            holder.actionButton.setVisibility(View.VISIBLE);
            // cancelled true is the state playItem gives the chosen row: highlighted background,
            // the action label, loading bar hidden and, outside locked mode, an info text.
            if (sound.cancelled) {
                holder.root.setBackgroundColor(SearchResultsFragment.this.highlightColor);
                holder.actionButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.IntersectionDrawSpainsGive));
                holder.loadingBar.setVisibility(View.GONE);
                if (!Settings.getInstance(context).locked) {
                    holder.infoText.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.OptionalRecordAllegedRequirement));
                }//if
            } else {

                // The info area is only made visible here and no code in this file hides it. It
                // opens for a row whose resolution has not begun (currentStep -1 and both step
                // lists empty), or for any row when the compact layout is off.
                if (holder.infoLayout.getVisibility() != View.VISIBLE) {
                    if (((sound.currentStep == -1) && (sound.succeededSteps.size() == 0) && (sound.failedSteps.size() == 0)) || !AppState.compactLayout) {
                        holder.infoLayout.setVisibility(View.VISIBLE);
                        holder.infoText.setText(sound.quality);
                    }
                }//if
                // finished true keeps the highlight and brings the loading bar in front of the
                // row's other views.
                if (sound.finished) {
                    holder.root.setBackgroundColor(SearchResultsFragment.this.highlightColor);
                    holder.actionButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead));
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.loadingBar.bringToFront();
                    if (!Settings.getInstance(context).locked) {
                        holder.infoText.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.OptionalRecordAllegedRequirement));
                    }//if
                } else {
                    // Plain row: default background, quality as the info text and the standard
                    // action label.
                    holder.root.setBackgroundColor(SearchResultsFragment.this.defaultColor);
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.infoText.setText(sound.quality);
                    holder.actionButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.DestinationGuaranteedExceptTennis));
                }//if

            }//if

            // Locked mode shows the name in lower case with one localized string removed, then
            // picks the first group's button as below, with no space before the percent.
            if (Settings.getInstance(SearchResultsFragment.this.context).locked) {
                holder.nameText.setText(
                    sound.displayName.toLowerCase()
                        .replace(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.TrendWhereverTransmissionRussias), AppState.empty)
                );

                // The first group (download, resolve, audio) follows the audio flags set by the
                // mark methods: isVideo after markAudioDone shows the audio button; failed after
                // markAudioQueued shows resolve with a fixed label; isLive after markAudioStarted
                // shows resolve with the width percent; no flag shows the download button.
                if (sound.isVideo) {
                    showAudioGroup(holder);
                } else if (sound.failed) {
                    showResolveGroup(holder);
                    holder.resolveButton.setText(String.valueOf(
                            StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead)
                    ));
                } else if (sound.isLive) {
                    // Visibility is switched only when resolve is not already showing, so a
                    // progress update just changes the label.
                    if (holder.resolveButton.getVisibility() != View.VISIBLE) {
                        showResolveGroup(holder);
                    }//if
                    // Example: with width 42 the label is the first localized string, then 42,
                    // then the second string.
                    holder.resolveButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AppreciateNorthPlay) + String.valueOf(sound.width) + StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.TechnologyVenueEveryTennisCourse));
                } else {
                    showDefaultLayout(holder);
                }//if
            } else {
                // Same first-group choice as the locked branch, except that a space separates the
                // label from the percent.
                if (sound.isVideo) {
                    showAudioGroup(holder);
                } else if (sound.failed) {
                    showResolveGroup(holder);
                    holder.resolveButton.setText(String.valueOf(
                            StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead)
                    ));
                } else if (sound.isLive) {
                    if (holder.resolveButton.getVisibility() != View.VISIBLE) {
                        showResolveGroup(holder);
                    }//if
                    holder.resolveButton.setText(
                        StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AppreciateNorthPlay) + AppState.space + String.valueOf(sound.width) + StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.TechnologyVenueEveryTennisCourse)
                    );
                } else {
                    showDefaultLayout(holder);
                }//if

                // The second group (prompt download, play, video) is only drawn when
                // AppState.vibrateEnabled is set. useProxy after markVideoDone shows the video
                // button; resolving after markVideoQueued shows play with a fixed label; checked
                // after markVideoStarted shows play with the height percent; otherwise the prompt
                // download button shows.
                if (AppState.vibrateEnabled) {
                    if (sound.useProxy) {
                        showVideoGroup(holder);
                    } else if (sound.resolving) {
                            showPlayGroup(holder);
                            holder.playButton.setText(String.valueOf(
                                    StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MentionedSemifinalThanGlamHead)
                            ));
                    } else if (sound.checked) {
                            if (holder.playButton.getVisibility() != View.VISIBLE) {
                                showPlayGroup(holder);
                            }//if
                            holder.playButton.setText(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AppreciateNorthPlay)
                                + AppState.space + String.valueOf(sound.height) + StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.TechnologyVenueEveryTennisCourse)
                            );
                    } else {
                        showPromptDownloadGroup(holder);
                    }
                }//if
            }

        }//onBindViewHolder

        /**
         * Each show method makes one button of its group visible and hides the other two. The
         * first three methods cover download, resolve and audio, the last three cover prompt
         * download, play and video, so one group never changes the other.
         */
        private void showDefaultLayout(ResultViewHolder holder) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.resolveButton.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.GONE);
        }//showDefaultLayout

        private void showResolveGroup(ResultViewHolder holder) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.resolveButton.setVisibility(View.VISIBLE);
            holder.audioButton.setVisibility(View.GONE);
        }//showResolveGroup

        private void showAudioGroup(ResultViewHolder holder) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.resolveButton.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.VISIBLE);
        }//showAudioGroup

        private void showPromptDownloadGroup(ResultViewHolder holder) {
            holder.promptDownloadButton.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.GONE);
        }//showPromptDownloadGroup

        private void showPlayGroup(ResultViewHolder holder) {
            holder.promptDownloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.videoButton.setVisibility(View.GONE);
        }//showPlayGroup

        private void showVideoGroup(ResultViewHolder holder) {
            holder.promptDownloadButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.VISIBLE);
        }//showVideoGroup

        @Override
        public int getItemCount() {
            return this.items.size();
        }//getItemCount

        /**
         * Returns null for a position at or past the end. A negative position such as
         * RecyclerView.NO_POSITION passes the check and makes ArrayList.get throw.
         */
        StreamResolver getItem(int pos) {
            if (this.items.size() > pos) {
                return (StreamResolver)this.items.get(pos);
            }
            return null;
        }//getItem

        /**
         * Returns the first item whose query equals id, or null when none does.
         */
        StreamResolver findById(String id) {
            for(Object o : this.items) {
                StreamResolver s = ((StreamResolver)o);
                if(s.query.equals(id)) {
                    return s;
                }
            }
            return null;
        }//findById

        /**
         * Empties the list and redraws every row.
         */
        void clearItems() {
            this.items.clear();
            this.notifyDataSetChanged();
        }//clearItems

        /**
         * Appends a batch after the existing rows; on an empty list index 0 is also the end, so
         * both branches append. The list holds the batch's own objects, which the mark methods
         * below then change in place.
         */
        void addItems(ArrayList<StreamResolver> addedItems) {
            int count = this.items.size();
            if (count == 0) {
                this.items.addAll(0, addedItems);
            } else {
                this.items.addAll(this.items.size(), addedItems);
            }
            this.notifyDataSetChanged();
        }//addItems

        /**
         * The mark, progress and clear methods share one pattern: walk the list keeping a running
         * index, skip entries that do not match, change the first match, notify that index and
         * stop. The index grows on every skipped entry so it stays equal to the list position. The
         * outer loop makes at most one pass, and with no match nothing changes. Here failed is
         * set, which shows the resolve button with a fixed label.
         */
        void markAudioQueued(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).failed = true;
                    ((StreamResolver) item).isVideo = false;
                    ((StreamResolver) item).isLive = false;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markAudioQueued

        /**
         * Sets resolving, which is drawn as the play button with a fixed label.
         */
        void markVideoQueued(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).resolving = true;
                    ((StreamResolver) item).useProxy = false;
                    ((StreamResolver) item).checked = false;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markVideoQueued

        /**
         * Sets isLive so the row shows audio progress, and copies the result and step fields from
         * the update onto the row's item. The step lists are assigned, not copied, so the row and
         * the update share the same list objects.
         */
        void markAudioStarted(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).isLive = true;
                    ((StreamResolver) item).failed = false;
                    ((StreamResolver) item).isVideo = false;
                    ((StreamResolver) item).mime = sound.mime;
                    ((StreamResolver) item).streamUrl = sound.streamUrl;
                    ((StreamResolver) item).lastCheckedAt = sound.lastCheckedAt;
                    ((StreamResolver) item).currentStep = sound.currentStep;
                    ((StreamResolver) item).succeededSteps = sound.succeededSteps;
                    ((StreamResolver) item).failedSteps = sound.failedSteps;
                    ((StreamResolver) item).resolved = sound.resolved;
                    ((StreamResolver) item).lastSuccessStep = sound.lastSuccessStep;
                    ((StreamResolver) item).forcedStep = sound.forcedStep;
                    ((StreamResolver) item).latency = sound.latency;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markAudioStarted

        /**
         * checked makes the row show the play button with the height percent; extra is taken from
         * the update.
         */
        void markVideoStarted(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).useProxy = false;
                    ((StreamResolver) item).resolving = false;
                    ((StreamResolver) item).checked = true;
                    ((StreamResolver) item).extra = sound.extra;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markVideoStarted

        /**
         * Audio progress is kept in width and appears in the resolve button label; the percent is
         * stored as given, with no range check.
         */
        void setAudioProgress(int key, int percent) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != key) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).width = percent;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//setAudioProgress

        /**
         * Video progress is kept in height and appears in the play button label.
         */
        void setVideoProgress(int key, int percent) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != key) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).height = percent;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//setVideoProgress

        /**
         * Clears the audio flags so the row returns to the download button, and sets preferred
         * when some progress (width above 0) had been made. mime and currentStep come from the
         * update.
         */
        void markAudioFailed(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(iterator.hasNext()) {
                Object item = iterator.next();
                if (((StreamResolver) item).randomKey == sound.randomKey) {
                    if (((StreamResolver) item).width > 0) {
                        ((StreamResolver) item).preferred = true;
                    }//if
                    ((StreamResolver) item).isVideo = false;
                    ((StreamResolver) item).isLive = false;
                    ((StreamResolver) item).failed = false;
                    ((StreamResolver) item).mime = sound.mime;
                    ((StreamResolver) item).currentStep = sound.currentStep;
                    notifyItemChanged(count);
                    break;
                }//if
                count++;
            }

        }//markAudioFailed

        /**
         * Same as markAudioFailed for video, with height as the progress test; the row returns to
         * the prompt download button.
         */
        void markVideoFailed(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(iterator.hasNext()) {
                Object item = iterator.next();
                if (((StreamResolver) item).randomKey == sound.randomKey) {
                    if (((StreamResolver) item).height > 0) {
                        ((StreamResolver) item).preferred = true;
                    }//if
                    ((StreamResolver) item).checked = false;
                    ((StreamResolver) item).useProxy = false;
                    ((StreamResolver) item).resolving = false;
                    ((StreamResolver) item).extra = sound.extra;
                    notifyItemChanged(count);
                    break;
                }//if
                count++;
            }
        }//markVideoFailed


        /**
         * Sets the audio progress back to 0 and clears the flags, so the download button shows
         * again; mime and step come from the update.
         */
        void markAudioCancelled(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).width = 0;
                    ((StreamResolver) item).isVideo = false;
                    ((StreamResolver) item).isLive = false;
                    ((StreamResolver) item).failed = false;
                    ((StreamResolver) item).mime = sound.mime;
                    ((StreamResolver) item).currentStep = sound.currentStep;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }

        /**
         * Sets the video progress back to 0 and clears the flags, so the prompt download button
         * shows again; extra comes from the update.
         */
        void markVideoCancelled(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).height = 0;
                    ((StreamResolver) item).checked = false;
                    ((StreamResolver) item).useProxy = false;
                    ((StreamResolver) item).resolving = false;
                    ((StreamResolver) item).extra = sound.extra;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markVideoCancelled

        /**
         * Sets width to 100 and isVideo, which onBindViewHolder draws as the audio button that
         * plays the item.
         */
        void markAudioDone(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).width = 100;
                    ((StreamResolver) item).isLive = false;
                    ((StreamResolver) item).isVideo = true;
                    ((StreamResolver) item).failed = false;
                    ((StreamResolver) item).mime = sound.mime;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markAudioDone

        /**
         * Sets height to 100 and useProxy, which shows the video button.
         */
        void markVideoDone(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).height = 100;
                    ((StreamResolver) item).checked = false;
                    ((StreamResolver) item).useProxy = true;
                    ((StreamResolver) item).resolving = false;
                    ((StreamResolver) item).extra = sound.extra;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//markVideoDone

        /**
         * Found by query. Besides the flags and progress it sets mime to null, which the audio
         * button copies into its playlist entry.
         */
        void clearAudio(String id) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(!((StreamResolver)item).query.equals(id)) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).width = 0;
                    ((StreamResolver) item).isLive = false;
                    ((StreamResolver) item).isVideo = false;
                    ((StreamResolver) item).failed = false;
                    ((StreamResolver) item).mime = null;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//clearAudio

        /**
         * Found by query. It also sets extra to null, which the video button copies into its
         * playlist entry.
         */
        void clearVideo(String id) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(!((StreamResolver)item).query.equals(id)) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).height = 0;
                    ((StreamResolver) item).checked = false;
                    ((StreamResolver) item).useProxy = false;
                    ((StreamResolver) item).resolving = false;
                    ((StreamResolver) item).extra = null;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//clearVideo

        void updateMeta(StreamResolver sound) {
            int count = 0;
            Iterator iterator = this.items.iterator();
            while(true) {
                if(iterator.hasNext()) {
                    Object item = iterator.next();
                    if(!(item instanceof StreamResolver)) {
                        ++count;
                        continue;
                    }
                    if(((StreamResolver)item).randomKey != sound.randomKey) {
                        ++count;
                        continue;
                    }
                    ((StreamResolver) item).currentStep = sound.currentStep;
                    ((StreamResolver) item).resolved = sound.resolved;
                    notifyItemChanged(count);
                    break;
                }
                break;
            }
        }//updateMeta

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                boolean isPosition = v.getTag() instanceof Integer;
            }
        }//onClick

        @Override
        public boolean onLongClick(View v) {
            if (Settings.getInstance(v.getContext()).locked) {
                return false;
            }//if
            int id = v.getId();
            if (id == R.id.picturestraditionallyactuallyreleasedmeets) {
                // The position comes from the tag written in onBindViewHolder. A row already in an
                // audio state (done, live or queued) takes the press without opening a dialog.
                if (v.getTag() != null && v.getTag() instanceof Integer) {
                    int pos = ((Integer) v.getTag());
                    final StreamResolver s = adapter.getItem(pos);
                    if (s.isVideo || s.isLive || s.failed) {
                        return true;
                    }
                    // One option per entry of AppUtils.getOptions. Each label is built from
                    // localized pieces around the index, and index 4 gets a different middle
                    // piece; at i = 2 the label is the first piece, a space, 2, a space, then the
                    // remaining pieces.
                    final String[] availableOptions = AppUtils.getOptions(v.getContext());
                    String[] options = new String[availableOptions.length];
                    for (int i = 0; i < options.length; i++) {
                        String newOption = StringResources.getLocalizedString(v.getContext(), R.string.DanmarksGrandprixFrequentlyHost)+AppState.space+String.valueOf(i)+AppState.space+StringResources.getLocalizedString(v.getContext(), R.string.BandBreachNinethe)+(i == 4 ? StringResources.getLocalizedString(v.getContext(), R.string.NovemberToiFactEdinburgh) : StringResources.getLocalizedString(v.getContext(), R.string.SmsIssuesUse))+StringResources.getLocalizedString(v.getContext(), R.string.AsiaHereStoresPhysical);
                        options[i] = newOption;
                    }//for
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(v.getContext())
                        .setTitle(s.displayName)
                        .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index goes to DownloadQueueService with the item and mode
                            // 1, the same mode the plain download path sends.
                            Intent startDownload = new Intent(SearchResultsFragment.this.context, DownloadQueueService.class);
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AustraliaBiasOrganisationsWar), s);
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.MinoritiesCenturyAwardingRevealing), which);
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), 1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                SearchResultsFragment.this.context.startService(startDownload);
                            } else {
                                SearchResultsFragment.this.context.startService(startDownload);
                            }//if
                        }//onClick
                    })
                    .setCancelable(true)
                    .create();

                    // show can throw when the window is no longer usable; the exception is printed
                    // and the press still counts as handled.
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }//if
            }//if
            else if (id == R.id.lordisautomaticbecomeeurorepresentation) {
                int pos = (Integer) v.getTag();
                final StreamResolver s = adapter.getItem(pos);

                // Three choices, which are sent as 1080, 720 or 1 for indexes 0, 1 and 2, with
                // mode 2 like the prompt download path.
                final String[] options = {
                    StringResources.getLocalizedString(v.getContext(), R.string.ZealandCommercialEurovisionthemedDanmarksNotably),
                    StringResources.getLocalizedString(v.getContext(), R.string.QualifiersallLithuaniaSemifinal),
                    StringResources.getLocalizedString(v.getContext(), R.string.JoinMethodCompetitorAnswers)
                };

                final androidx.appcompat.app.AlertDialog d = new androidx.appcompat.app.AlertDialog.Builder(v.getContext())
                    .setTitle(s.displayName)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent startDownload = new Intent(SearchResultsFragment.this.context, DownloadQueueService.class);
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AustraliaBiasOrganisationsWar), s);
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.SangBstFlowersSeparatelyWeeks),
                                which == 0 ? 1080 : (which == 1 ? 720 : 1)
                            );
                            startDownload.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), 2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                SearchResultsFragment.this.context.startService(startDownload);
                            } else {
                                SearchResultsFragment.this.context.startService(startDownload);
                            }
                        }//onClick
                    })
                    .setCancelable(true)
                    .create();

                    try {
                        d.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                return true;
            }

            return false;
        }//onLongClick
    }//ResultAdapter

    /**
     * Sends the row's item to DownloadQueueService with mode 9, under the same item and mode keys
     * the download paths use.
     */
    private void startResolveService(int position, Context context) {
        Intent resolveService = new Intent(context, DownloadQueueService.class);
        resolveService.putExtra(StringResources.getLocalizedString(this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
        resolveService.putExtra(StringResources.getLocalizedString(this.context, R.string.InterventionGivenRestrictingAffectedThem), 9);
        context.startService(resolveService);
    }//startResolveService

    /**
     * Same as startResolveService with mode 10.
     */
    private void startPlaybackService(int position, Context context) {
        Intent playService = new Intent(context, DownloadQueueService.class);
        playService.putExtra(StringResources.getLocalizedString(this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
        playService.putExtra(StringResources.getLocalizedString(this.context, R.string.InterventionGivenRestrictingAffectedThem), 10);
        context.startService(playService);
    }//startPlaybackService

    /**
     * Three outcomes. A name containing a given localized string gets an information dialog and no
     * download; a denied storage permission triggers a request with code 3 and no download from
     * this call; otherwise the download starts with mode 2, after a countdown dialog when
     * MainActivity.promptEnabled is set.
     */
    private void startDownloadWithPrompt(int position, Context context) {
        if (adapter.getItem(position).displayName.contains(StringResources.getLocalizedString(context, R.string.PopularlyNecessityEnded))) {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
            alertBuilder.setTitle(StringResources.getLocalizedString(context, R.string.AreaAzerbaijanRegarding));
            alertBuilder.setMessage(StringResources.getLocalizedString(context, R.string.BasedConceivedTend));
            alertBuilder.setPositiveButton(StringResources.getLocalizedString(context, android.R.string.ok), null);
            alertBuilder.show();
        } else {
            if (androidx.core.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                androidx.core.app.ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else {
                if (((MainActivity)context).promptEnabled) {
                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);

                    // The download is started from the dismiss listener, and the item is looked up
                    // by position at that moment, not when the button was tapped. The dialog
                    // cannot be cancelled and its OK button stays disabled, so the countdown
                    // reaching 0 is what dismisses it.
                    alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent downloadService = new Intent(context, DownloadQueueService.class);
                            downloadService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
                            downloadService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), 2);
                            context.startService(downloadService);
                        }//onDismiss
                    });

                    alertBuilder.setCancelable(false);
                    alertBuilder.setTitle(StringResources.getLocalizedString(context, R.string.AreaAzerbaijanRegarding));
                    alertBuilder.setMessage(StringResources.getLocalizedString(context, R.string.AchieveOfficialOptional));
                    alertBuilder.setPositiveButton(StringResources.getLocalizedString(context, android.R.string.ok), null);
                    final androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();

                    // Each tick writes the seconds left into the OK label, decrements and reposts
                    // itself one second later; at 0 it dismisses. Trace: the count is set to 10,
                    // the tick at 1 s shows 10, the tick at 10 s shows 1, and the tick at 11 s
                    // dismisses, so the download starts about 11 s after the dialog opens.
                    final Runnable checkTimer = new Runnable() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void run() {
                            if (countdownSeconds <= 0) {
                                dialog.dismiss();
                            } else {
                                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setText(StringResources.getLocalizedString(context, android.R.string.ok)+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.BandBreachNinethe)+String.valueOf(countdownSeconds)+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AsiaHereStoresPhysical));
                                countdownSeconds--;
                                handler.postDelayed(this, 1000);
                            }//if
                        }//run
                    };

                    dialog.show();
                    // AlertDialog creates its buttons during show, so the button can only be
                    // disabled after that call.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    // Reset before each prompt because the field is shared and the previous
                    // countdown left it at 0.
                    countdownSeconds = 10;
                    handler.postDelayed(checkTimer, 1000);
                } else {
                    // With prompts off the download starts at once with mode 2.
                    Intent download = new Intent(context, DownloadQueueService.class);
                    download.putExtra(StringResources.getLocalizedString(this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
                    download.putExtra(StringResources.getLocalizedString(this.context, R.string.InterventionGivenRestrictingAffectedThem), 2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startService(download);
                    } else {
                        context.startService(download);
                    }
                }//if
            }//if
        }//if
    }//startDownloadWithPrompt

    /**
     * Same flow as startDownloadWithPrompt, but it sends mode 1, and the immediate path first
     * checks that the position still holds an item.
     */
    private void startDownload(int position, Context context) {
        if (adapter.getItem(position).displayName.contains(StringResources.getLocalizedString(context, R.string.PopularlyNecessityEnded))) {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
            alertBuilder.setTitle(StringResources.getLocalizedString(context, R.string.AreaAzerbaijanRegarding));
            alertBuilder.setMessage(StringResources.getLocalizedString(context, R.string.BasedConceivedTend));
            alertBuilder.setPositiveButton(StringResources.getLocalizedString(context, android.R.string.ok), null);
            alertBuilder.show();
        } else {
            if (androidx.core.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                androidx.core.app.ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else {
                if (((MainActivity)context).promptEnabled) {
                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);

                    alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent downloadService = new Intent(context, DownloadQueueService.class);
                            downloadService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
                            downloadService.putExtra(StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.InterventionGivenRestrictingAffectedThem), 1);
                            context.startService(downloadService);
                        }//onDismiss
                    });

                    alertBuilder.setCancelable(false);
                    alertBuilder.setTitle(StringResources.getLocalizedString(context, R.string.AreaAzerbaijanRegarding));
                    alertBuilder.setMessage(StringResources.getLocalizedString(context, R.string.AchieveOfficialOptional));
                    alertBuilder.setPositiveButton(StringResources.getLocalizedString(context, android.R.string.ok), null);
                    final androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();

                    final Runnable checkTimer = new Runnable() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void run() {
                            if (countdownSeconds <= 0) {
                                dialog.dismiss();
                            } else {
                                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setText(StringResources.getLocalizedString(context, android.R.string.ok)+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.BandBreachNinethe)+String.valueOf(countdownSeconds)+StringResources.getLocalizedString(SearchResultsFragment.this.context, R.string.AsiaHereStoresPhysical));
                                countdownSeconds--;
                                handler.postDelayed(this, 1000);
                            }//if
                        }//run
                    };

                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    countdownSeconds = 10;
                    handler.postDelayed(checkTimer, 1000);
                } else {
                    if (adapter.getItem(position) != null) {
                        Intent download = new Intent(context, DownloadQueueService.class);
                        download.putExtra(StringResources.getLocalizedString(this.context, R.string.AustraliaBiasOrganisationsWar), adapter.getItem(position));
                        download.putExtra(StringResources.getLocalizedString(this.context, R.string.InterventionGivenRestrictingAffectedThem), 1);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startService(download);
                        } else {
                            context.startService(download);
                        }
                    }
                }//if
            }//if
        }//if
    }//startDownload

    private void cancelPendingWork() {
    }

    /**
     * Undoes the selection playItem made: cancels the static task when it is set, resets the
     * selected row's flags and step counters, redraws it and sets selectedPosition to -1. Returns
     * true when there was a selection to undo and false when none was set, so a caller can tell
     * whether anything changed.
     */
    public boolean cancelSelection() {
        if (this.selectedPosition >= 0) {
            cancelPendingWork();
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            if (this.adapter != null) {
                StreamResolver sound = this.adapter.getItem(selectedPosition);
                if (sound != null) {
                    // With both flags false, onBindViewHolder draws the row in its plain look
                    // again.
                    sound.finished = false;
                    sound.cancelled = false;
                    sound.stepIndex = 0;
                    sound.lastStep = 0;
                    AppUtils.refreshItem(this.adapter, selectedPosition);
                }//if
            }//if
            selectedPosition = -1;
            return true;
        }//if
        return false;
    }//cancelSelection

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingWork();
        // the download prompt's countdown reposts itself: it ends with the screen
        handler.removeCallbacksAndMessages(null);
    }

}
