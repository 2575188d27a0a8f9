/*
 * Shows a list of download rows and keeps it in step with download events: unfinished rows have a
 * progress bar and a cancel or stop button, and finished rows can be opened, shared or deleted.
 * The inner ItemAdapter owns the only list of StreamResolver rows. reload fills that list from two
 * MusicDatabase queries on a worker thread and installs them on the main thread, and the public
 * methods then change single rows in place. Rows are matched by randomKey, and each Negative
 * method looks for the negated key and works with extra rather than mime. The width field acts as
 * a percentage, so a row counts as finished at 100.
 */
package com.galdarix.soundpop;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DownloadListFragment extends Fragment
{
    /**
     * Host activity captured in onAttach, and the context for most resource lookups, service
     * starts and dialogs here; it is null until the fragment is attached.
     */
    public Context activity;
    
    /**
     * Defaults used only until onAttach resolves the themed colours; each ItemViewHolder reads
     * these fields when its row is created.
     */
    int btnDeleteColor = Color.GRAY;
    int btnDeleteTextColor = Color.BLACK;
    int btnNormalColor = Color.GRAY;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses getActivity() rather than the context argument, and the colours below are resolved
        // against it.
        activity = getActivity();
    
        // Each call resolves one colour from the given theme attribute and colour resource and
        // keeps the first element of the returned array.
        btnDeleteColor = AppUtils.resolveColors(activity, new int[]{R.attr.customAttrBtnDeleteColor}, new int[]{R.color.customColorBtnDelete})[0];
        btnDeleteTextColor = AppUtils.resolveColors(activity, new int[]{R.attr.customAttrBtnDeleteTextColor}, new int[]{R.color.customColorTextPrimaryWhite})[0];
        btnNormalColor = AppUtils.resolveColors(activity, new int[]{R.attr.colorPrimaryDark}, new int[]{R.color.customColorBtnNormal})[0];
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            // Passes null instead of savedInstanceState, so nothing in the saved bundle reaches
            // the superclass; an exception from it is printed and creation continues.
            super.onCreate(null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Builds the adapter and starts the first database read before any view exists, so
        // onCreateView can attach an adapter whose rows arrive shortly after.
        reload(false);
    }
    
    /**
     * One adapter for the fragment's lifetime; it outlives view recreation because onCreateView
     * reuses it instead of building a new one.
     */
    private DownloadListFragment.ItemAdapter adapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.expandedchoosingballadsbeatingtotalled, container, false);
        
        // Covers a view created without the adapter in place; reload creates the adapter
        // synchronously even though its data arrives later.
        if(adapter == null)
            reload(false);
        
        RecyclerView recyclerView = view.findViewById(R.id.geographicoccasionallytownhardjacobs);
    
        // Stopping the scroll as soon as it starts settling cancels every fling, so the list moves
        // only while it is dragged.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener ()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING){
                    recyclerView.stopScroll();
                }
            }
        });
        // No item animator, so the frequent notifyItemChanged calls from progress updates redraw
        // rows without change animations.
        recyclerView.setItemAnimator(null);
        // Declares that the RecyclerView's own size does not depend on its contents, so inserts
        // and removals need not relayout the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment checks whether a refresh was requested while it was away.
        checkPendingRefresh();
    }
    
    void checkPendingRefresh() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        // The flag lives in the default shared preferences under a localized key; a missing entry
        // reads as false.
        boolean pending = prefs.getBoolean(StringResources.getLocalizedString(activity, R.string.TryIsraeliQualificationPrestige), false);
        
        if (pending) {
            // A forced reload keeps unfinished rows and re-reads the rest, and removing the flag
            // afterwards means one request causes exactly one forced reload.
            reload(true);
            prefs.edit().remove(StringResources.getLocalizedString(activity, R.string.TryIsraeliQualificationPrestige)).apply();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Action bar and title are set up each time the menu is built; a failure while setting the
        // title is printed and ignored.
        AppUtils.setupActionBar(getActivity());
        
        if (activity instanceof MainActivity)
        {
            try
            {
                ((MainActivity)activity).setTitle(StringResources.getLocalizedString(activity, R.string.app_name));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Rows from MusicDatabase.getPlaylistItems; null when called before onAttach has set activity.
     */
    private ArrayList<StreamResolver> getPrimaryList()
    {
        if(activity != null)
            return MusicDatabase.getInstance(activity).getPlaylistItems();
        return null;
    }
    
    /**
     * Rows from MusicDatabase.getHistoryItems, with the same null result before attachment.
     */
    private ArrayList<StreamResolver> getSecondaryList()
    {
        if(activity != null)
            return MusicDatabase.getInstance(activity).getHistoryItems();
        return null;
    }
    
    /**
     * Marks the row keyed by the negated key as finished and returns how many finished rows come
     * before it; returns 0 while there is no adapter.
     */
    public int countCompletedBeforeNegative(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            return 0;
        return adapter.getCompletedCountNegative(audioRequest, context);
    }
    
    /**
     * Positive-key counterpart: marks the row with the same key finished and returns the count of
     * finished rows above it, or 0 without an adapter.
     */
    public int countCompletedBefore(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            return 0;
        return adapter.getCompletedCount(audioRequest, context);
    }
    
    /**
     * Resets the status text of the negated-key row and clears its preferred flag.
     */
    public void resetNegativeStatus(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            return;
        adapter.setNegativeStatusText(audioRequest, context);
    }
    
    /**
     * Resets the status text of the same-key row and clears its preferred flag.
     */
    public void resetStatus(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            return;
        adapter.setStatusText(audioRequest, context);
    }
    
    /**
     * Drops the row whose key is the negated key of the request.
     */
    public void removeNegativeEntry(StreamResolver audioRequest)
    {
        if (adapter == null)
            return;
        adapter.removeNegativeItem(audioRequest);
    }
    
    /**
     * Drops the first row with the request's key.
     */
    public void removeEntry(StreamResolver audioRequest)
    {
        if (adapter == null)
            return;
        adapter.removeItem(audioRequest);
    }
    
    /**
     * Ends the negated-key row: it is removed or kept with its extra path, depending on its
     * progress and the request's lastError.
     */
    public void finishNegativeEntry(StreamResolver audioRequest)
    {
        if (adapter == null)
            return;
        adapter.markNegativeDone(audioRequest);
    }
    
    /**
     * Ends the same-key row: it is removed or kept with its mime path, depending on its progress
     * and the request's lastError.
     */
    public void finishEntry(StreamResolver audioRequest)
    {
        if (adapter == null)
            return;
        adapter.markDone(audioRequest);
    }
    
    /**
     * Updates the progress of the row keyed -entryType, or adds a new row at the top.
     */
    public void upsertNegativeEntry(String entryId, String entryName, int entryType, int progress, String description, Context context)
    {
        if (adapter == null)
            return;
        adapter.upsertNegativeItem(entryId, entryName, entryType, progress, description, context);
    }
    
    /**
     * Updates the progress of the row keyed entryType, or adds a new row at the top.
     */
    public void upsertEntry(String entryId, String entryName, int entryType, int progress, String description, Context context)
    {
        if (adapter == null)
            return;
        adapter.upsertItem(entryId, entryName, entryType, progress, description, context);
    }
    
    /**
     * Unlike the other wrappers, this creates the adapter through reload when needed, so the copy
     * always has a list to go into.
     */
    public void addNegativeEntry(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            this.reload(false);
        this.adapter.insertNegativeCopy(audioRequest, context);
    }
    
    /**
     * Same adapter creation as addNegativeEntry, then a positive-key copy is inserted at the top.
     */
    public void addEntry(StreamResolver audioRequest, Context context)
    {
        if (adapter == null)
            reload(false);
        adapter.insertCopy(audioRequest, context);
    }
    
    /**
     * Copies the retry count onto the matching row; the adapter ignores counts of zero or less.
     */
    public void updateRepeatCount(StreamResolver audioRequest)
    {
        if (adapter != null)
            adapter.updateRepeatCount(audioRequest);
    }
    
    /**
     * Creates the adapter if it is missing, then reads the database only when the list is empty or
     * an update is forced; otherwise it returns without touching any row.
     */
    public void reload(final boolean forceUpdate)
    {
        if (adapter == null) {
            adapter = new DownloadListFragment.ItemAdapter();
        }
    
        if(adapter.getItemCount() == 0 || forceUpdate)
        {
            // 在后台线程读取数据库
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Both queries run on this worker thread, and each returns null if activity is
                    // not set.
                    final ArrayList<StreamResolver> primaryList = getPrimaryList(), secondaryList = getSecondaryList();
                    // 列表在主线程替换, 界面也在主线程读取它
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // forceUpdate is passed through so that setItems2 decides between
                            // keeping unfinished rows and adding the history rows.
                            adapter.setItems2(primaryList, secondaryList, forceUpdate);
                        }
                    });
                }
            }).start();
        }
    }
    
    /**
     * Adapter over a single list of StreamResolver rows. Each mutator scans the list by randomKey,
     * changes the first match and notifies only that position, except setItems2, which replaces
     * the list and notifies the whole data set.
     */
    public class ItemAdapter
            extends RecyclerView.Adapter
    {
        /**
         * Backing list. setItems2 swaps in the primary list object, and every other change is an
         * in-place add, remove or field update followed by a notify call.
         */
        private ArrayList <StreamResolver> items = new ArrayList <> ();
        
        
        @SuppressLint ("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every holder this adapter creates is an ItemViewHolder, so the cast holds.
            bindItem((DownloadListFragment.ItemAdapter.ItemViewHolder)holder, position);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateItemView(parent, viewType);
        }
        
        /**
         * Row holder. The constructor styles the row once and sends clicks from the row and from
         * both buttons to onClick, which tells them apart by the clicked view.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            
            public final TextView title;
            final TextView subtitle;
            final ProgressBar progressBar;
            final Button primaryButton;
            final AppCompatButton secondaryButton;
            final TextView percentLabel;
            
            ItemViewHolder(View itemView)
            {
                super(itemView);
                title = itemView.findViewById(R.id.aftershowpresentingsumrepresentation);
                subtitle = itemView.findViewById(R.id.wartornarcfrancophonetranslatedcome);
                progressBar = itemView.findViewById(R.id.accompaniedexistingcareer);
                // The progress drawable is chosen from AppState.selectedIndex when the holder is
                // built, so a recycled row keeps the drawable it was created with.
                progressBar.setProgressDrawable(AppUtils.getProgressDrawable(activity, AppState.selectedIndex));
    
                primaryButton = itemView.findViewById(R.id.conjunctiondefinedfinalsagainstworldwide);
                secondaryButton = itemView.findViewById(R.id.drinkinvitedentertainmentmasse);
                percentLabel = itemView.findViewById(R.id.tenetsrestrictinghabaelicitedfinland);
                
                percentLabel.setTypeface(AppState.typeface);
                percentLabel.setTextSize(30);
                
                primaryButton.setTypeface(AppState.typeface);
                secondaryButton.setTypeface(AppState.typeface);
                
                // Colours come from onAttach; both buttons use the delete text colour.
                ViewCompat.setBackgroundTintList(primaryButton, ColorStateList.valueOf(btnDeleteColor));
                primaryButton.setTextColor(btnDeleteTextColor);
                ViewCompat.setBackgroundTintList(secondaryButton, ColorStateList.valueOf(btnNormalColor));
                secondaryButton.setTextColor(btnDeleteTextColor);
                
                primaryButton.setOnClickListener(this);
                primaryButton.setClickable(true);
                secondaryButton.setOnClickListener(this);
                secondaryButton.setClickable(true);
                
                // The row itself handles a plain click, which opens the file, and a long click,
                // which opens the share menu.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            
            
            @Override
            public void onClick(View view)
            {
                // getLayoutPosition can be -1 for a row that is not laid out; getItemAt then
                // returns null and the click is ignored.
                final StreamResolver audioRequest = adapter.getItemAt(getLayoutPosition());
                if (audioRequest == null)
                    return;

                // The secondary button is visible only on unfinished rows that have preferred set
                // (see bindItem).
                if(view == secondaryButton)
                {
                    final Intent intent = new Intent(view.getContext(), DownloadQueueService.class);
                    // The service receives a separate object, so negating the copy's key leaves
                    // the listed row unchanged.
                    final StreamResolver origRequest = new StreamResolver(audioRequest);
                    // A non-empty mime sends action code 1 with the key unchanged. Otherwise the
                    // copy's key is negated and code 2 is sent, so a row stored as -7 reaches the
                    // service as 7.
                    if(StringUtils.isNotEmpty(audioRequest.mime))
                    {
                        intent.putExtra(StringResources.getLocalizedString(activity, R.string.InterventionGivenRestrictingAffectedThem), 1);
                    }
                    else
                    {
                        origRequest.randomKey *= -1;
                        intent.putExtra(StringResources.getLocalizedString(activity, R.string.InterventionGivenRestrictingAffectedThem), 2);
                    }
                    intent.putExtra(StringResources.getLocalizedString(activity, R.string.AustraliaBiasOrganisationsWar), origRequest);
                    view.getContext().startService(intent);
                    
                    // Clearing preferred at once makes bindItem hide the secondary button and
                    // label the primary one with the platform cancel string, without waiting for
                    // the service.
                    audioRequest.preferred = false;
                    AppUtils.refreshItem(adapter, getLayoutPosition());
                }
                else if( view == primaryButton)
                {
                    // An unfinished row without preferred sends the service code 9 for a
                    // non-negative key or 10 for a negative one, always with the key's absolute
                    // value.
                    if(audioRequest.width < 100 && !audioRequest.preferred)
                    {
                        final StreamResolver origRequest = new StreamResolver(audioRequest);
                        
                        Intent intent = new Intent(activity, DownloadQueueService.class);
                        intent.putExtra(StringResources.getLocalizedString(activity, R.string.InterventionGivenRestrictingAffectedThem), origRequest.randomKey >= 0 ? 9 : 10);
                        if(origRequest.randomKey < 0)
                        {
                            origRequest.randomKey *= -1;
                        }
                        intent.putExtra(StringResources.getLocalizedString(activity, R.string.AustraliaBiasOrganisationsWar), origRequest);
                        activity.startService(intent);
                    }
                    else
                    {
                        // Otherwise the row is finished or has preferred set, and the primary
                        // button deletes it. The first row with this key is looked up again, and a
                        // toast ends the action when none is found or it has no path in mime or
                        // extra.
                        final StreamResolver other = adapter.findItemById(audioRequest.randomKey);
                        if (other == null)
                        {
                            Toast.makeText(activity, StringResources.getLocalizedString(activity, R.string.WinninginTownPlacedSeven), Toast.LENGTH_SHORT).show();
                            return;
                        }
    
                        if (other.mime == null && other.extra == null)
                        {
                            Toast.makeText(activity, StringResources.getLocalizedString(activity, R.string.WinninginTownPlacedSeven), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // mime is used only when the key is positive; every other row deletes the
                        // path held in extra.
                        final boolean audioMode = other.mime != null && other.randomKey > 0;
    
                        if (activity instanceof MainActivity) {
                            // No dialog is built while the activity is finishing, because showing
                            // a window for it would fail.
                            if(((MainActivity)activity).isFinishing()) return;
                        }
                        
                        // The message appends the path that will be deleted, taken from mime or
                        // extra depending on audioMode.
                        new androidx.appcompat.app.AlertDialog.Builder(activity)
                                .setTitle(StringResources.getLocalizedString(activity, R.string.PrintedEverythingSystemsSpotlightTerritory))
                                .setMessage(StringResources.getLocalizedString(activity, R.string.ReportedTwiceExtendedComplimentaryEastern) + AppState.newline + (audioMode ? other.mime : other.extra))
                                .setNegativeButton(StringResources.getLocalizedString(activity, R.string.DidntApolloRetransmitRussiaPerform), null)
                                .setPositiveButton(StringResources.getLocalizedString(activity, R.string.RepresentedSuchAssociate), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        File file;
                                        // The library entry and the list row are removed on the
                                        // main thread before the file work starts, so the row
                                        // disappears at once; library errors are printed and
                                        // ignored.
                                        if (audioMode) {
                                            file = new File(other.mime);
                                            try
                                            {
                                                ((MainActivity)activity).getLibrary().clearAudio(other.query);
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            if (adapter != null)
                                                adapter.removeLocalItem(other.randomKey);
                                        }
                                        else {
                                            file = new File(other.extra);
                                            try
                                            {
                                                ((MainActivity)activity).getLibrary().clearVideo(other.query);
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            if (adapter != null)
                                                adapter.removeRemoteItem(other.randomKey);
                                        }
    
                                        AppUtils.refreshAll(adapter);
    
                                        final File targetFile = file;
                                        // File, database and MediaStore deletion run on a plain
                                        // background thread. The database record is cleared by
                                        // query through clearArtist or clearAlbum, matching
                                        // audioMode.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                targetFile.delete();
    
                                                if (audioMode) {
                                                    MusicDatabase.getInstance(activity).clearArtist(other.query);
                                                } else {
                                                    MusicDatabase.getInstance(activity).clearAlbum(other.query);
                                                }
                                                deleteMediaFile(activity, targetFile.getAbsolutePath());
    
                                                // Only rows that still have preferred set when this
                                                // thread runs also remove their song record.
                                                if (audioRequest.preferred)
                                                    MusicDatabase.getInstance(activity).deleteSong(audioRequest);
                                            }
                                        }.start();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                else
                {
                    // Plain row clicks act only on finished rows (width at least 100) and only
                    // while attached.
                    if(audioRequest == null) return;
                    if(audioRequest.width < 100) return;
                    if(activity == null) return;
    
                    boolean audioMode = true;
                    File file;
                    
                    // Picks the path by the same rule as the delete branch: mime when the key is
                    // positive, otherwise extra.
                    if (audioRequest.mime != null && audioRequest.randomKey > 0)
                        file = new File(audioRequest.mime);
                    else
                    {
                        file = new File(audioRequest.extra);
                        audioMode = false;
                    }
    
                    final boolean finalizedMode = audioMode;
                    
                    if (file != null)
                    {
                        // A missing file removes the stale entry instead of opening it. The
                        // library and list entries are cleared only if the database reported a
                        // removal, and nothing is played in either case.
                        if (!file.exists())
                        {
                            if (finalizedMode)
                            {
                                if (MusicDatabase.getInstance(activity).clearArtist(audioRequest.query))
                                {
                                    ((MainActivity)activity).getLibrary().clearAudio(audioRequest.query);
                                    adapter.removeLocalItem(audioRequest.randomKey);
                                }
                            }
                            else
                            {
                                if (MusicDatabase.getInstance(activity).clearAlbum(audioRequest.query))
                                {
                                    ((MainActivity)activity).getLibrary().clearVideo(audioRequest.query);
                                    adapter.removeRemoteItem(audioRequest.randomKey);
                                }
                            }
    
                            return;
                        }
                    }

                    // With the built-in player enabled the row goes straight to startPlayback;
                    // otherwise another app is asked to view a content URI for the file.
                    if(AppState.builtinPlayerEnabled)
                        DownloadListFragment.ItemAdapter.this.startPlayback(audioRequest);
                    else
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the activity start from this context, and the read grant
                        // lets the receiving app open the URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    
                        Uri uri;
                        if(finalizedMode)
                        {
                            try
                            {
                                // Any failure building the URI or finding an app shows a toast,
                                // and the audio path stops there.
                                uri = AppUtils.getUriForFile(activity, file);
                                intent.setDataAndType(uri, StringResources.getLocalizedString(activity, R.string.OriginalLatviasLoveOthersProcedure));
                                activity.startActivity(intent);
                            }
                            catch(Exception e)
                            {
                                Toast.makeText(activity, StringResources.getLocalizedString(activity, R.string.EdinburghFallProfessionalRarelyRemained), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                // The non-audio path uses its own MIME type resource but builds
                                // the URI the same way.
                                uri = AppUtils.getUriForFile(activity, file);
                                intent.setDataAndType(uri, StringResources.getLocalizedString(activity, R.string.ChangedTiedUkrainetheSingle));
    
                                activity.startActivity(intent);
                            }
                            catch (Exception ex)
                            {
                                // This path shows a toast and then falls back to the built-in
                                // player.
                                Toast.makeText(activity, StringResources.getLocalizedString(activity, R.string.ParticipatedeachMakingDeadlineOccasions), Toast.LENGTH_SHORT).show();
                                DownloadListFragment.ItemAdapter.this.startPlayback(audioRequest);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View view)
            {
                final StreamResolver audioRequest = adapter.getItemAt(getLayoutPosition());
                if (audioRequest == null)
                    return false;

                // Only finished rows offer the menu; returning false leaves the long press
                // unconsumed.
                if(audioRequest.width < 100)
                    return false;
                
                if (activity instanceof MainActivity) {
                    if(((MainActivity)activity).isFinishing()) return false;
                }
    
    
                // The menu holds a single entry, which shares the row's file.
                String[] items = new String[]{StringResources.getLocalizedString(activity, R.string.PreviousShowAdoptedWill)};
                
                new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(audioRequest.displayName).setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                Uri fileUri;
                                // Here mime alone decides the path and MIME type, without checking
                                // the key's sign as the click handlers do.
                                if (audioRequest.mime != null) {
                                    fileUri = AppUtils.getUriForFile(activity, new File(audioRequest.mime));
                                    shareIntent.setType(StringResources.getLocalizedString(activity, R.string.OriginalLatviasLoveOthersProcedure));
                                } else {
                                    fileUri = AppUtils.getUriForFile(activity, new File(audioRequest.extra));
                                    shareIntent.setType(StringResources.getLocalizedString(activity, R.string.ChangedTiedUkrainetheSingle));
                                }

                                // Nothing is started when getUriForFile returns null.
                                if(fileUri != null)
                                {
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The chooser lets the user pick the receiving app, and the
                                    // read grant goes with the stream URI.
                                    activity.startActivity(Intent.createChooser(shareIntent, StringResources.getLocalizedString(activity, R.string.AscendingReplacedApres)));
                                }

                                break;
                            case 1:
                                try
                                {
                                    if(audioRequest.mime != null)
                                    {
                                        audioRequest.mime.isEmpty();
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                new FileScanner(activity, new File(AppUtils.getDownloadPath(getContext())));
                                break;
                            case 3:
                                AppUtils.refreshAll(adapter);
                                break;
                        }
                    }
                }).create().show();
    
                // Returning true consumes the long press, so a plain click does not also fire.
                return true;
            }
        }
        
        
        ItemAdapter()
        {
    
        }
        
        /**
         * Linear scan that returns the first row with exactly this key, or null. Keys are compared
         * with their sign, so 5 and -5 never match.
         */
        StreamResolver findItemById(int itemId)
        {
            for(StreamResolver memoryResource : items)
            {
                if(memoryResource.randomKey == itemId)
                    return memoryResource;
            }
            return null;
        }
        

        /**
         * Installs the rows just read. With forceUpdate and an unfinished first row, every
         * unfinished row is kept in its current order ahead of the primary list, and the secondary
         * list is dropped. In every other case the secondary rows are pushed to the front one at a
         * time, which reverses their order.
         */
        void setItems2(ArrayList<StreamResolver> primaryList, ArrayList<StreamResolver> secondaryList, boolean forceUpdate)
        {

            ArrayList<StreamResolver> pendingList = null;
            ArrayList<StreamResolver> mergedLocal = null;
            // For example, items [A at 40, B at 100, C at 10] with primary [P, Q] become [A, C, P,
            // Q]; outside that case, secondary [S, T] with primary [P, Q] gives [T, S, P, Q].
            if (forceUpdate && items != null && items.size() > 0 && items.get(0).width < 100)
            {
                mergedLocal = new ArrayList <> ();
                // 保留尚未下载完成的条目
                for(int i = 0; i < items.size(); i++)
                {
                    if(items.get(i).width < 100)
                    {
                        mergedLocal.add(items.get(i));
                    }
                }
            }
            else
            {
                pendingList = secondaryList;
            }
            
            // The primary list object itself becomes the backing list, so later adds and removes
            // change that object.
            items = primaryList;
            if (mergedLocal != null)
            {
                for (int i = 0 ; i < mergedLocal.size(); i++)
                {
                    items.add(i, mergedLocal.get(i)); // 添加到成功完成那些歌曲的前面, 顺序一致
                }
            }
            
            if (pendingList != null)
            {
                for(StreamResolver track : pendingList)
                    items.add(0, track); // 把下载提示放到前面显示
            }
                    
            // 刷新也是通过主线程
            Handler handler = new Handler(Looper.getMainLooper());
            // notifyDataSetChanged is posted rather than called, so it runs in a later main-thread
            // message after this swap.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
        
        
        /**
         * Removes the first row that has this key, a non-null mime and a positive key, and
         * notifies its index. Breaking right after the remove keeps the for-each loop from going
         * on over the changed list, which would throw ConcurrentModificationException.
         */
        void removeLocalItem(int storedId)
        {
            int idx = 0;
            for(StreamResolver entry : items)
            {
                if(entry.randomKey == storedId && entry.mime != null && entry.randomKey > 0)
                {
                    items.remove(entry);
                    notifyItemRemoved(idx);
                    break;
                }
                idx ++;
            }
        }
        
        /**
         * Counterpart for extra rows: the key must match, and either extra is set or the key is
         * negative.
         */
        void removeRemoteItem(int storedId)
        {
            int idx = 0;
            for(StreamResolver entry : items)
            {
                if(entry.randomKey == storedId && (entry.extra != null || entry.randomKey < 0))
                {
                    items.remove(entry);
                    notifyItemRemoved(idx);
                    break;
                }
                idx ++;
            }
        }
        

        @Override
        public int getItemCount()
        {
            return items.size();
        }
        
        /**
         * Fills a row from its entry. Each branch sets the visibility of the progress bar and the
         * secondary button, so a recycled row never keeps them from its previous entry.
         */
        @SuppressLint ("SetTextI18n") 
        public void bindItem(DownloadListFragment.ItemAdapter.ItemViewHolder vh, int position)
        {
            StreamResolver entry = items.get(position);
            
            vh.title.setText(entry.displayName);
            
            vh.progressBar.setProgress(entry.width);
            vh.subtitle.setText(entry.artist); 
            
            // A positive attempts count replaces the artist text with a retry label and the count.
            if(entry.attempts > 0)
            {
                vh.subtitle.setText(StringResources.getLocalizedString(activity, R.string.EitherSingleArc) + StringResources.getLocalizedString(activity, R.string.NinthMetalCalledContinue) + AppState.space + entry.attempts);
            }
            
            // Finished rows drop the progress bar and the secondary button and show a single
            // primary label.
            if (entry.width >= 100)
            {
                vh.progressBar.setVisibility(View.GONE);
                vh.primaryButton.setText(StringResources.getLocalizedString(activity, R.string.ThemtoHighlightedEntertainmentQualifiedCompletely) + AppState.space + StringResources.getLocalizedString(activity, R.string.RiskReferBothChanson));
                vh.secondaryButton.setVisibility(View.GONE);
            }
            else
            {
                vh.progressBar.setVisibility(View.VISIBLE);
                // Unfinished rows with preferred set show both buttons; other unfinished rows show
                // only the primary button, labelled with the platform cancel string.
                if(entry.preferred)
                {
                    vh.primaryButton.setText(StringResources.getLocalizedString(activity, R.string.LjubljanaOnwardsCaused) + AppState.space + StringResources.getLocalizedString(activity, R.string.RiskReferBothChanson));

                    vh.secondaryButton.setVisibility(View.VISIBLE);
                    vh.secondaryButton.setText(StringResources.getLocalizedString(activity, R.string.DestinationGuaranteedExceptTennis) + AppState.space + StringResources.getLocalizedString(activity, R.string.ErasedAbruptlyAllocateCancelled));
                }
                else
                {
                    vh.primaryButton.setText(StringResources.getLocalizedString(activity, R.string.LjubljanaOnwardsCaused) + AppState.space + StringResources.getLocalizedString(activity, android.R.string.cancel));
                    vh.secondaryButton.setVisibility(View.GONE);
                }
            }

            // The large label depends only on the key's sign, with zero counted as non-negative.
            if(entry.randomKey >= 0)
            {
                vh.percentLabel.setText(StringResources.getLocalizedString(activity, R.string.FulfilAnnouncedFewVladimirContrasting));
            }
            else
            {
                vh.percentLabel.setText(StringResources.getLocalizedString(activity, R.string.CompetedFutureResponsible));
            }
        }

        public ItemViewHolder inflateItemView(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alreadyappreciateunique, parent, false);
            
            return new ItemViewHolder(itemView);
        }
        /**
         * Returns null instead of throwing for a position outside the list, including -1.
         */
        StreamResolver getItemAt(int position)
        {
            try
            {
                return items.get(position);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        

        /**
         * Adds a fresh row at the top unless the request already has preferred set. The copy
         * starts at 0 percent, with extra cleared and a status string as artist.
         */
        void insertCopy(StreamResolver audioRequest, Context context)
        {
    
            try
            {
                if(!audioRequest.preferred)
                {
                    final StreamResolver origRequest = new StreamResolver(audioRequest);
                    origRequest.extra = null;
                    origRequest.artist = StringResources.getLocalizedString(context, R.string.PrerecordedWillWartornReasonable);
                    origRequest.width = 0;
                    
                    items.add(0, origRequest);
                    notifyItemInserted(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace(); 
            }

        }
        
        /**
         * Same as insertCopy, but the copy gets the negated key and a cleared mime, so a request
         * keyed 5 is listed as -5 and later found by the Negative methods through -item.randomKey.
         */
        void insertNegativeCopy(StreamResolver audioRequest, Context context)
        {
            try
            {
                if(!audioRequest.preferred)
                {
                    final StreamResolver origRequest = new StreamResolver(audioRequest);
                    origRequest.randomKey *= -1;
                    origRequest.mime = null;
                    origRequest.artist = StringResources.getLocalizedString(context, R.string.PrerecordedWillWartornReasonable);
                    origRequest.width = 0;
    
                    items.add(0, origRequest);
                    notifyItemInserted(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Matches the row whose randomKey equals entryType and updates its progress and status
         * text in place. With no match it builds a new row from entryName, with entryId as
         * displayName and entryType as key, and inserts it at the top.
         */
        void upsertItem(String entryId, String entryName, int entryType, int progress, String description, Context context)
        {
    
            try
            {
                int idx = 0;
                for(StreamResolver track : items)
                {
                    if (track.randomKey == entryType)
                    {
                        track.width = progress;
                        track.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + AppState.space + description;
                        notifyItemChanged(idx);
                        return;
                    }
                    idx ++;
                }
                
                StreamResolver objSong = new StreamResolver(entryName);
                objSong.displayName = entryId;
                objSong.randomKey = entryType;
                objSong.width = progress;
                objSong.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + AppState.space + description;

                items.add(0, objSong);
                notifyItemInserted(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Negative counterpart that looks for the key -itemType, so itemType 5 updates or creates
         * the row keyed -5.
         */
        void upsertNegativeItem(String itemId, String collectionId, int itemType, int progress, String description, Context context)
        {
            try
            {
                int idx = 0;
                for(StreamResolver track : items)
                {
                    if (track.randomKey == -itemType)
                    {
                        track.width = progress;
                        track.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + AppState.space + description;
                        notifyItemChanged(idx);
                        return;
                    }
                    idx ++;
                }
                
                StreamResolver objSong = new StreamResolver(collectionId);
                objSong.displayName = itemId;
                objSong.randomKey = -itemType;
                objSong.width = progress;
                objSong.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + AppState.space + description;
                
                items.add(0, objSong);
                notifyItemInserted(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        

        /**
         * Removes the first row with the same key and notifies its index; break stops the loop
         * right after the list changes.
         */
        void removeItem(StreamResolver item)
        {
            
            try
            {
                int i = 0;
                for(StreamResolver track : items)
                {
                    if(track.randomKey == item.randomKey)
                    {
                        items.remove(track);
                        notifyItemRemoved(i);
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Same removal for the row whose key is the negated key of the request.
         */
        void removeNegativeItem(StreamResolver item)
        {
            try
            {
                int i = 0;
                for (StreamResolver track : items) {
                    if (track.randomKey == -item.randomKey) {
                        items.remove(track);
                        notifyItemRemoved(i);
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * A match still at 0 progress and with no lastError is removed outright. Otherwise the row
         * stays, is flagged preferred and takes the request's artist and mime, so bindItem shows
         * both buttons while width stays below 100.
         */
        void markDone(StreamResolver item)
        {
            try
            {
                int i = 0;
                for(StreamResolver track : items)
                {
                    if(track.randomKey == item.randomKey)
                    {
                        if(track.width == 0 && item.lastError == null)
                        {
                            items.remove(track);
                            notifyItemRemoved(i);
                        }
                        else
                        {
                            track.preferred = true;
                            track.artist = item.artist;
                            track.mime = item.mime;
                            notifyItemChanged(i);
                        }
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Negative variant: it copies extra instead of mime and leaves the row's artist unchanged.
         */
        void markNegativeDone(StreamResolver item)
        {
            try
            {
               
                int i = 0;
                for (StreamResolver track : items) {

                    if (track.randomKey == -item.randomKey) {
                        if(track.width == 0 && item.lastError == null)
                        {
                            items.remove(track);
                            notifyItemRemoved(i);
                        }
                        else
                        {
                            track.preferred = true;
                            track.extra = item.extra;
                            notifyItemChanged(i);
                        }
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Rewrites the status text, adding the request's sourceId and a suffix only when sourceId
         * is non-empty, and clears preferred so the secondary button is hidden again.
         */
        void setStatusText(StreamResolver item, Context context)
        {
            try
            {
                int i = 0;
                for (StreamResolver track : items)
                {
                    if (track.randomKey == item.randomKey)
                    {
                        track.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + (item.sourceId != null && !item.sourceId.isEmpty() ? AppState.space + item.sourceId + AppState.space + StringResources.getLocalizedString(context, R.string.GreatestSaveCentreMakeCommentators) : AppState.empty);
                        track.preferred = false;
                        notifyItemChanged(i);
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Same status reset for the row keyed by the negated key.
         */
        void setNegativeStatusText(StreamResolver item, Context context)
        {
            try
            {
                int i = 0;
                for (StreamResolver track : items) {

                    if (track.randomKey == -item.randomKey) {
                        track.artist = StringResources.getLocalizedString(context, R.string.PlacesEuroCareersChanson) + (item.sourceId != null && !item.sourceId.isEmpty() ? AppState.space + item.sourceId + AppState.space + StringResources.getLocalizedString(context, R.string.GreatestSaveCentreMakeCommentators) : AppState.empty);
                        track.preferred = false;
                        notifyItemChanged(i);
                        break;
                    }
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Marks the matching row finished (width 100, isVideo set, mime and a status string
         * copied) and returns how many rows above it have width or height equal to 100. For [X at
         * 100, Y at 30, Z matching] it returns 1; with no match, every row is counted.
         */
        int getCompletedCount(StreamResolver item, Context context)
        {
            int n = 0;
            try
            {
                int i = 0;
                for(StreamResolver track : items)
                {
                    if( track.randomKey == item.randomKey)
                    {
                        track.isVideo = true;
                        track.width = 100;
                        track.mime = item.mime;
                        track.artist = StringResources.getLocalizedString(context, R.string.EasierExamplesEarly);
                        notifyItemChanged(i);
                        break;
                    }
                    if( track.width == 100 || track.height == 100)
                        n ++;
                    i++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return n;
        }

        /**
         * Negative variant: it matches the negated key, sets useProxy and copies extra instead of
         * mime.
         */
        int getCompletedCountNegative(StreamResolver item, Context context)
        {
            int n = 0;
            try
            {
                int i = 0;
                for (StreamResolver track : items) {
                    if (track.randomKey == -item.randomKey) {
                        track.useProxy = true;
                        track.width = 100;
                        track.extra = item.extra;
                        track.artist = StringResources.getLocalizedString(context, R.string.EasierExamplesEarly);
                        notifyItemChanged(i);
                        break;
                    }
                    if( track.width == 100 || track.height == 100)
                        n ++;
                    i++;
                }
 
            }
            catch (Exception e)
            {
                e.printStackTrace(); 
            }
            return n;
        }
        
        void updateRepeatCount(StreamResolver item)
        {
            // Counts of zero or less are ignored, so this method never sets a row's count to zero
            // or below.
            if(item.attempts <= 0) return;
            try
            {
                int i = 0;
                for(StreamResolver track : items)
                {
                    if( track.randomKey == item.randomKey)
                    {
                        track.attempts = item.attempts;
                        notifyItemChanged(i);
                        break;
                    }
                    
                    i ++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace(); 
            }
        }
        
        /**
         * Replaces PlayerService's static playlist and starts the service. A row with mime builds
         * a playlist from finished rows whose file still exists, in list order, and passes the
         * clicked row's index within it: for [A finished, B at 30, C finished but its file gone, D
         * finished and clicked] the list is [A, D] and the index is 1.
         */
        private void startPlayback(StreamResolver startFrom)
        {

            PlayerService.streaming = false;
            PlayerService.tracks = new ArrayList <StreamResolver> ();

            if (startFrom.mime != null)
            {
                int idx = -1;
                int n = -1;
                
                for(StreamResolver t : items)
                {
                    // 文件已不存在的不放进列表, 序号才和播放列表一致
                    if(t.width >= 100 && t.mime != null && new File(t.mime).exists())
                    {
                        n ++;
                        if(t.randomKey == startFrom.randomKey)
                        {
                            idx = n;
                            // The static title view on MainActivity may be null, so it is updated
                            // only when present.
                            if(MainActivity.titleView != null)
                            {
                                MainActivity.titleView.setText(t.displayName);
                            }
                        }
                        // Playlist entries are new objects that carry only query, displayName and
                        // mime.
                        StreamResolver objSong = new StreamResolver(t.query);
                        objSong.displayName = t.displayName;
                        objSong.mime = t.mime;
                        PlayerService.tracks.add(objSong);
                    }
                }
                
                // Stays -1 when the clicked row is unfinished or its file no longer exists.
                PlayerService.currentIndex = idx;

                final Intent intent = new Intent(activity, PlayerService.class);
                intent.putExtra(StringResources.getLocalizedString(activity, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeAudioAction);
                intent.putExtra(StringResources.getLocalizedString(activity, R.string.LongerCostumesInvitedThoughArchive), idx);

                activity.startService(intent);
            }
            else
            {

                // Without mime, the player gets a one-entry list at index 0 built from extra and
                // is started with the video action.
                StreamResolver objSong = new StreamResolver(startFrom.query);
                objSong.displayName = startFrom.displayName;
                objSong.extra = startFrom.extra;

                PlayerService.streaming = false;
                PlayerService.tracks = new ArrayList <StreamResolver> ();
                PlayerService.tracks.add(objSong);
                PlayerService.currentIndex = 0;
                if(MainActivity.titleView != null)
                {
                    MainActivity.titleView.setText(objSong.displayName);
                }

                final Intent intent = new Intent(activity, PlayerService.class);
                intent.putExtra(StringResources.getLocalizedString(activity, R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeVideoAction);

                activity.startService(intent);
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
    }
    
    /**
     * Deletes the MediaStore audio row whose _data column matches the path. getContentUriForPath
     * picks the content URI, and the selection is completed from two string resources with the
     * path as its only argument. When nothing is deleted, the file goes to a new FileScanner, and
     * exceptions are printed and swallowed.
     */
    private void deleteMediaFile(Context context, String file_url) {
        try {
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file_url);
            ContentResolver resolver = context.getContentResolver();
            int delete = resolver.delete(contentUri, "_data" + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[] {
                    file_url
            });
            // delete returns the number of rows removed, so a value below 1 means MediaStore had
            // no matching entry.
            if (delete < 1) {
                File file = new File(file_url);
                new FileScanner(context, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
