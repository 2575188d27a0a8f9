/*
 * Main screen hosting the search results fragment, the download list fragment, a toolbar and a
 * now-playing title bar. A local broadcast receiver turns status events, selected by an integer
 * action extra, into calls on both fragments and, for the 73xx codes, on the update progress bar.
 * onCreate registers that receiver and starts the remote config and version check tasks, and
 * onDestroy unregisters it. Search text arrives as ACTION_SEARCH or as shared text and goes
 * through setQuery, which saves it as a recent suggestion before starting the search.
 */
package com.galdarix.soundpop;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so that reset and setVideoMode can reach it without an instance. It holds the view of
     * the last created activity, and both methods check it for null.
     */
    static TextView titleView;
    // the wait prompt before a download goes with the ads, which are not rebuilt
    boolean promptEnabled;
    private SearchResultsFragment library;
    private DownloadListFragment downloads;
    private AlertDialog updateDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so events reach only a live activity.
     * It relies on both fragments having been found first.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StreamResolver task = (StreamResolver) intent.getSerializableExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar));
            String name = intent.getStringExtra(StringResources.getLocalizedString(context, R.string.WhatsBelgiumSemifinalHosting));
            String id = intent.getStringExtra(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes));
            int key = intent.getIntExtra(StringResources.getLocalizedString(context, R.string.PlacedAnnounceThisApresFollowing), 0);
            int percent = intent.getIntExtra(StringResources.getLocalizedString(context, R.string.ReachRefusedExpanded), 0);
            String size = intent.getStringExtra(StringResources.getLocalizedString(context, R.string.AnotherFollowingWaves));
            // A missing action extra reads as 0, which matches no case, so the broadcast is
            // ignored.
            switch (intent.getIntExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), 0)) {
                // Codes 1 to 12 come in pairs. Odd codes (1, 3, 5, 7, 9, 11) update the audio
                // state in the results and the plain entries in the download list; even codes
                // update the video state and the Negative entries.
                case 1:
                    library.markAudioQueued(task);
                    downloads.addEntry(task, MainActivity.this);
                    break;
                case 2:
                    library.markVideoQueued(task);
                    downloads.addNegativeEntry(task, MainActivity.this);
                    break;
                case 11:
                    library.markAudioStarted(task);
                    downloads.resetStatus(task, MainActivity.this);
                    break;
                case 12:
                    library.markVideoStarted(task);
                    downloads.resetNegativeStatus(task, MainActivity.this);
                    break;
                case 3:
                    library.setAudioProgress(key, percent);
                    downloads.upsertEntry(name, id, key, percent, size, MainActivity.this);
                    break;
                case 4:
                    library.setVideoProgress(key, percent);
                    downloads.upsertNegativeEntry(name, id, key, percent, size, MainActivity.this);
                    break;
                case 5:
                    library.markAudioDone(task);
                    downloads.countCompletedBefore(task, MainActivity.this);
                    break;
                case 6:
                    library.markVideoDone(task);
                    downloads.countCompletedBeforeNegative(task, MainActivity.this);
                    break;
                case 7:
                    library.markAudioFailed(task);
                    downloads.finishEntry(task);
                    break;
                case 8:
                    library.markVideoFailed(task);
                    downloads.finishNegativeEntry(task);
                    break;
                case 9:
                    library.markAudioCancelled(task);
                    downloads.removeEntry(task);
                    break;
                case 10:
                    library.markVideoCancelled(task);
                    downloads.removeNegativeEntry(task);
                    break;
                case 13:
                    library.updateMeta(task);
                    break;
                case 14:
                    downloads.updateRepeatCount(task);
                    break;
                // 7366 shows the update progress bar, which stays indeterminate until a progress
                // code arrives.
                case 7366:
                    findViewById(R.id.resultqualifiedoriginalnovember).setVisibility(View.VISIBLE);
                    break;
                case 7344:
                // Both codes switch the bar to determinate and set it to the percent extra, 0 when
                // absent.
                case 7322:
                    ((ProgressBar) findViewById(R.id.resultqualifiedoriginalnovember)).setIndeterminate(false);
                    ((ProgressBar) findViewById(R.id.resultqualifiedoriginalnovember)).setProgress(percent);
                    break;
                // Hides the bar and opens the package at AppUtils.getDownloadPath for
                // installation.
                case 7361:
                    findViewById(R.id.resultqualifiedoriginalnovember).setVisibility(View.GONE);
                    AppUtils.openDownloadedFile(MainActivity.this);
                    break;
                // Hides the bar and reports the failed update with a long toast.
                case 7333:
                    findViewById(R.id.resultqualifiedoriginalnovember).setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.main_update_failed, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so every inflated view uses the selected
        // style.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.main_toolbar));

        // Both fragments are declared in the layout, so they exist once setContentView returns.
        library = (SearchResultsFragment) getSupportFragmentManager().findFragmentById(R.id.main_search);
        downloads = (DownloadListFragment) getSupportFragmentManager().findFragmentById(R.id.main_downloads);

        titleView = findViewById(R.id.main_now_playing);
        // Tapping the bar opens a bottom sheet and passes it the current title text as an
        // argument.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString(StringResources.getLocalizedString(MainActivity.this, R.string.WhatsBelgiumSemifinalHosting), titleView.getText().toString());
                BottomSheetFragment lyricsSheet = new BottomSheetFragment();
                lyricsSheet.setArguments(args);
                lyricsSheet.show(getSupportFragmentManager(), null);
            }
        });

        IntentFilter filter = new IntentFilter(StringResources.getLocalizedString(this, R.string.AbruptlyRepublicsRuleThatTraditional));
        filter.addAction(StringResources.getLocalizedString(this, R.string.PopWebsiteInfluenceEnjoy));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The progress bar is visible while the remote config loads and hidden on any status it
        // reports.
        new RemoteConfigTask(this, new ResultListener() {
            @Override
            public void onStart() {
                findViewById(R.id.resultqualifiedoriginalnovember).setVisibility(View.VISIBLE);
            }

            @Override
            public void onStatus(Integer status) {
                findViewById(R.id.resultqualifiedoriginalnovember).setVisibility(View.GONE);
            }
        }).execute();

        // When an update is required, a cancellable update dialog opens with the localized string
        // as its fallback message.
        new VersionCheckTask(this, new VersionCheckTask.VersionCheckListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean requiresUpdate) {
                if (requiresUpdate) {
                    showUpdate(StringResources.getLocalizedString(MainActivity.this, R.string.GainFrequentlyConfusedHotelsMusic), false);
                }
            }
        }).execute();

        // Only the launching intent is handled here; later search and share intents arrive through
        // onNewIntent.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            setQuery(getIntent().getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the original one.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setQuery(intent.getStringExtra(SearchManager.QUERY));
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // Shared plain text, such as a link from another app, becomes the search query.
            setQuery(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.main_feedback) {
            new FeedbackDialog().show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    SearchResultsFragment getLibrary() {
        return library;
    }

    void setQuery(String query) {
        // The query is stored under this suggestion authority before the search starts, so it
        // appears among recent suggestions even if the search fails.
        new SearchRecentSuggestions(this, "com.galdarix.soundpop.SystemsCurrentBroadcastIntroducedSong", SearchSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
        library.startSearch(query, this);
    }

    /**
     * Ends the selection in the result list; with stop, also pauses the player and hides the now-playing bar
     */
    void setBusy(boolean stop) {
        library.cancelSelection();
        if (stop) {
            // The player is a static field on PlayerService and may be null, hence the check
            // before pausing.
            if (PlayerService.player != null) {
                PlayerService.player.setPlayWhenReady(false);
            }
            reset();
        }
    }

    void showAd() {
        // ads are not rebuilt
    }

    void showUpdate(String uri, boolean force) {
        // A dialog already on screen is kept and the new request dropped, so at most one update
        // dialog shows at a time.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        // The message comes from preferences under a localized key and falls back to the uri
        // argument. With force, the dialog cannot be cancelled and has no cancel button, so only
        // OK closes it, and OK starts UpdateDownloadService.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.main_update)
                .setMessage(PreferenceManager.getDefaultSharedPreferences(this).getString(StringResources.getLocalizedString(this, R.string.AllocationsConsequentlySpecifyDispensation), uri))
                .setCancelable(!force)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startService(new Intent(MainActivity.this, UpdateDownloadService.class));
                    }
                });
        if (!force) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        updateDialog = builder.show();
    }

    void handleConfig(JSONObject json) {
        try {
            // The object must hold all four localized keys as strings. Any missing key throws
            // JSONException, which is logged, and no dialog appears.
            final String uri = json.getString(StringResources.getLocalizedString(this, R.string.ShuttlebusTermOriginal));
            new AlertDialog.Builder(this)
                    .setTitle(json.getString(StringResources.getLocalizedString(this, R.string.ParticipatedeachWannaExpressionHallTracks)))
                    .setMessage(json.getString(StringResources.getLocalizedString(this, R.string.BroadcastersEvaluatingLimitBus)))
                    .setPositiveButton(json.getString(StringResources.getLocalizedString(this, R.string.SawGpbPress)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        }
                    })
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can be called without an activity reference. It does nothing until an activity
     * has set titleView.
     */
    static void reset() {
        if (titleView != null) {
            titleView.setText(AppState.empty);
            titleView.setVisibility(View.GONE);
        }
    }

    static void setVideoMode(boolean video) {
        // audio and video share the one now-playing bar
        if (titleView != null) {
            // Shows the bar for either value of video.
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
