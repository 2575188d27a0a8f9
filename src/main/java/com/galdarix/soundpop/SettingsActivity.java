/*
 * Builds and runs the app's settings screen on the platform PreferenceActivity. It loads three
 * categories from an XML resource and adds checkbox, action and dialog preferences to them in
 * code. It mirrors stored preference changes into AppState and AppUtils through a
 * shared-preferences listener that is registered in onCreate and removed in onDestroy. It also
 * runs a folder picker whose result is checked, saved, and shown in pathPreference. Other actions
 * clear search history, clear the music database, delete or open the downloaded file, pick the
 * default list, and set ad consent.
 */
package com.galdarix.soundpop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Applies the requested style with force=true so its attributes override any already set on
     * the theme; super is not called, so this replaces the default theme application.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        theme.applyStyle(resid, true);
    }
    /**
     * Default shared preferences; registered in onCreate and unregistered in onDestroy, so it must
     * be set before onDestroy runs.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreate; its summary, icon and click behaviour are rewritten each time
     * updateDownloadPreference or onPathPicked runs.
     */
    private Preference pathPreference;
    private final ArrayList<String> selectedPaths = new ArrayList<String>();
    private int defaultIndex = AppState.selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applying the theme before super.onCreate lets the activity's views and the
        // onApplyThemeResource override use it from the start.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pointsawardedqafa);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        final PreferenceScreen rootScreen = getPreferenceScreen();
        // Items 0, 1 and 2 of the root adapter are cast to PreferenceCategory, so the XML must
        // start with three categories in this order; any other first item throws
        // ClassCastException.
        PreferenceCategory catGeneral = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(0);
        catGeneral.setTitle(StringResources.getLocalizedString(this,R.string.EasternManyReceivedLatvia));
        PreferenceCategory catFeatures = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(1);
        catFeatures.setTitle(StringResources.getLocalizedString(this,R.string.CompetitionsSouthernFinalhad));
        PreferenceCategory catTools = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(2);
        catTools.setTitle(StringResources.getLocalizedString(this,R.string.DroppedFreshLaterTracksAddition));

        // Each checkbox key is read from a string resource, and the same lookup is repeated in
        // onSharedPreferenceChanged, so a key changed here must be changed there too.
        // setDefaultValue applies only while no value is stored under that key.
        CheckBoxPreference chkPrefSuggestions = new CheckBoxPreference(this);
        chkPrefSuggestions.setTitle(StringResources.getLocalizedString(this,R.string.ScrutineerTheyGreatFutureLogo));
        chkPrefSuggestions.setSummary(StringResources.getLocalizedString(this,R.string.EnsuringStartingJudgesDelegationsBroken));
        chkPrefSuggestions.setKey(StringResources.getLocalizedString(this,R.string.NumberPassedRichards));
        chkPrefSuggestions.setDefaultValue(true);

        CheckBoxPreference chkPrefHdWifi = new CheckBoxPreference(this);
        chkPrefHdWifi.setTitle(StringResources.getLocalizedString(this,R.string.DiverseAlltimeSupervisors));
        chkPrefHdWifi.setSummary(StringResources.getLocalizedString(this,R.string.EveningIdentifiedVersionAllocatedVocalseach));
        chkPrefHdWifi.setKey(StringResources.getLocalizedString(this,R.string.SinceSequenceSanremoUniqueFollowing));
        chkPrefHdWifi.setDefaultValue(true);

        CheckBoxPreference chkPrefHdMobile = new CheckBoxPreference(this);
        chkPrefHdMobile.setTitle(StringResources.getLocalizedString(this,R.string.ComparedandPlaceUkrainianSupervisorsNor));
        chkPrefHdMobile.setSummary(StringResources.getLocalizedString(this,R.string.SponsorshipTryElaborate));
        chkPrefHdMobile.setKey(StringResources.getLocalizedString(this,R.string.PopularlyBackgroundfromRenarsDetermineWelcoming));
        chkPrefHdMobile.setDefaultValue(false);

        CheckBoxPreference chkPrefCoverArt = new CheckBoxPreference(this);
        chkPrefCoverArt.setTitle(StringResources.getLocalizedString(this,R.string.DesignationWellestablishedActs));
        chkPrefCoverArt.setSummary(StringResources.getLocalizedString(this,R.string.QualifiedThemeSlogan));
        chkPrefCoverArt.setKey(StringResources.getLocalizedString(this,R.string.ParticipateOnwardsBehind));
        chkPrefCoverArt.setDefaultValue(true);


        Preference pref = new Preference(this);
        pref.setTitle(StringResources.getLocalizedString(this,R.string.JournalistCountrieswhichStand));
        pref.setKey(StringResources.getLocalizedString(this,R.string.StateSublogoRevert));
        // Clicking builds a ListDialog for this activity, and returning true marks the click as
        // handled.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ListDialog d = new ListDialog(SettingsActivity.this);
                return true;
            }
        });


        pathPreference = new Preference(this);
        pathPreference.setTitle(StringResources.getLocalizedString(this,R.string.PowerTheseProducedFacility));
        // The summary starts as the current download folder; updateDownloadPreference then picks
        // the icon and click behaviour for that folder.
        pathPreference.setSummary(AppUtils.getDownloadFolder(this));
        updateDownloadPreference();

        CheckBoxPreference chkPrefCompactList = new CheckBoxPreference(this);
        chkPrefCompactList.setTitle(StringResources.getLocalizedString(this,R.string.CombinedTurkeyJournalist));
        chkPrefCompactList.setSummary(StringResources.getLocalizedString(this,R.string.ChansonHaventOctoberMixed));
        chkPrefCompactList.setKey(StringResources.getLocalizedString(this,R.string.CountPreviousJustWatched));

        Preference resetTopTracks = new Preference(this);
        resetTopTracks.setTitle(StringResources.getLocalizedString(this,R.string.StationCastleRehearsalTele));
        resetTopTracks.setKey(StringResources.getLocalizedString(this,R.string.DeadlinesAimedDenmarkAccepted));
        resetTopTracks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The authority string and mode must match the ones the suggestion provider was
                // built with, or clearHistory targets a different store.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SettingsActivity.this,
                        "com.galdarix.soundpop.SystemsCurrentBroadcastIntroducedSong", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();
                // Any exception from showing the snackbar is printed and swallowed, so history is
                // still cleared and the click still returns true.
                try {
                    AppUtils.showSnackbar(getListView(), StringResources.getLocalizedString(SettingsActivity.this,R.string.EachTelevisedReactionsHolds), -1, null, null);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                return true;
            }
        });

        Preference deleteAlbumArt = new Preference(this);
        deleteAlbumArt.setTitle(StringResources.getLocalizedString(this,R.string.CancelledYearRehearsalstheKingdom));
        deleteAlbumArt.setSummary(StringResources.getLocalizedString(this,R.string.SouthAlphabeticalRightsVictory));
        deleteAlbumArt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The database is cleared only when the positive button is tapped. The negative
                // button has no listener and just closes the dialog.
                AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(StringResources.getLocalizedString(SettingsActivity.this,R.string.CancelledYearRehearsalstheKingdom))
                        // Specifying a dialog message
                        .setMessage(StringResources.getLocalizedString(SettingsActivity.this,R.string.SouthAlphabeticalRightsVictory))
                        // Set the action buttons
                        .setPositiveButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.RepresentedSuchAssociate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MusicDatabase db = MusicDatabase.getInstance(SettingsActivity.this);
                                db.clearAll();
                                // After the clear, a boolean stored under a resource-named key is
                                // set to true. No branch in onSharedPreferenceChanged matches that
                                // key, so the write has no effect here.
                                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                                        .putBoolean(StringResources.getLocalizedString(SettingsActivity.this,R.string.TryIsraeliQualificationPrestige), true).apply();
                            }
                        })
                        .setNegativeButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.HiatusesRequiredHotel), null);
                // Showing a dialog while the activity is finishing can fail with a window token
                // error, so the dialog is skipped in that case.
                if (!isFinishing()) {
                    ad.show();
                }
                return true;
            }
        });

        Preference openFile = new Preference(this);
        openFile.setTitle(StringResources.getLocalizedString(this,R.string.FinalbecauseCarryChannelMeets));
        openFile.setSummary(StringResources.getLocalizedString(SettingsActivity.this,R.string.PositionExperimentReplacedHis));
        openFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the download path exists, deletion waits for confirmation. If it does not
                // exist, deleteDownloadedFile runs at once and the same snackbar is shown without
                // a prompt.
                File file = new File(AppUtils.getDownloadPath(SettingsActivity.this));
                if(file.exists()) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this);
                    ad.setTitle(StringResources.getLocalizedString(SettingsActivity.this,R.string.OfficersPresentedNationFairytaleCoverage));
                    ad.setMessage(StringResources.getLocalizedString(SettingsActivity.this,R.string.FridayCohostNationsRegularlyOther));
                    ad.setNegativeButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.DidntApolloRetransmitRussiaPerform), null);
                    ad.setPositiveButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.RepresentedSuchAssociate), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.deleteDownloadedFile(SettingsActivity.this);
                            AppUtils.showSnackbar(getListView(), StringResources.getLocalizedString(SettingsActivity.this,R.string.EliminatedBbcExpenseFourteenyearNominates), -1, null, null);

                        }
                    });
                    ad.show();
                } else {
                    AppUtils.deleteDownloadedFile(SettingsActivity.this);
                    AppUtils.showSnackbar(getListView(), StringResources.getLocalizedString(SettingsActivity.this,R.string.EliminatedBbcExpenseFourteenyearNominates), -1, null, null);
                }
                return true;
            }
        });

        Preference openDir = new Preference(this);
        openDir.setTitle(StringResources.getLocalizedString(this,R.string.GermanyLongestrunningRepeated));
        openDir.setSummary(StringResources.getLocalizedString(SettingsActivity.this,R.string.RequiredDelegationsPrixSoundsWidearea));
        openDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                File file = new File(AppUtils.getDownloadPath(SettingsActivity.this));
                // Opening needs the file at the download path; otherwise only a short toast is
                // shown.
                if(file.exists()) {
                    AppUtils.openDownloadedFile(SettingsActivity.this);
                } else {
                    Toast.makeText(SettingsActivity.this, StringResources.getLocalizedString(SettingsActivity.this,R.string.AfternoonSixteenManipulatedReceiving), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });


        CheckBoxPreference chkPrefBuiltinPlayer = new CheckBoxPreference(this);
        chkPrefBuiltinPlayer.setTitle(StringResources.getLocalizedString(this,R.string.StayChoiceIssueOnwards));
        chkPrefBuiltinPlayer.setKey(StringResources.getLocalizedString(this,R.string.SergioSouthItalyAreSpotlight));
        chkPrefBuiltinPlayer.setDefaultValue(false);

        // The listener runs before the new value is stored. It updates the summary and
        // AppState.builtinPlayerEnabled, and returning true lets the checkbox save the value.
        chkPrefBuiltinPlayer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Only Boolean values are acted on; any other type is still accepted because true
                // is returned.
                if(newValue instanceof Boolean){
                    Boolean value = (Boolean)newValue;

                    if (value) {
                        chkPrefBuiltinPlayer.setSummary(StringResources.getLocalizedString(SettingsActivity.this,R.string.LeadingAndorInternationallyTower));
                    } else {
                        chkPrefBuiltinPlayer.setSummary(StringResources.getLocalizedString(SettingsActivity.this,R.string.HadRespectivePresented));
                    }
                    AppState.builtinPlayerEnabled = value;
                }

                return true;
            }
        });

        // The first summary comes from AppState.builtinPlayerEnabled, not from the stored checkbox
        // value, so the two are assumed to match when the screen opens.
        if(AppState.builtinPlayerEnabled){

            chkPrefBuiltinPlayer.setSummary(StringResources.getLocalizedString(this,R.string.LeadingAndorInternationallyTower));
        } else{
            chkPrefBuiltinPlayer.setSummary(StringResources.getLocalizedString(this,R.string.HadRespectivePresented));

        }

        // Items appear within each category in the order they are added here.
        catGeneral.addPreference(chkPrefSuggestions);
        catFeatures.addPreference(pathPreference);
        catFeatures.addPreference(chkPrefBuiltinPlayer);
        catFeatures.addPreference(chkPrefHdWifi);
        catFeatures.addPreference(chkPrefHdMobile);
        catFeatures.addPreference(chkPrefCoverArt);
        catFeatures.addPreference(pref);
        catTools.addPreference(openFile);
        catTools.addPreference(openDir);
        catTools.addPreference(resetTopTracks);
        catTools.addPreference(deleteAlbumArt);

        Preference selectDefaultList = new Preference(this);
        selectDefaultList.setTitle(StringResources.getLocalizedString(this,R.string.FourthDelegateOneSemifinalsSixteen));
        // The summary shows the label for AppState.selectedIndex at creation time; nothing in this
        // listener refreshes it.
        selectDefaultList.setSummary(AppUtils.getIndexLabel(this, AppState.selectedIndex));
        selectDefaultList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LinearLayout layout = new LinearLayout(SettingsActivity.this);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                ListView lv = new ListView(SettingsActivity.this);
                lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // The dialog holds only a ListView backed by OptionsAdapter; the choice itself is
                // handled outside this listener.
                OptionsAdapter adapter = new OptionsAdapter(SettingsActivity.this);

                lv.setAdapter(adapter);
                AlertDialog ab = new AlertDialog.Builder(SettingsActivity.this).create();
                ab.setView(lv);
                ab.show();

                // Returning false leaves the click open to the preference's default handling after
                // the dialog is shown.
                return false;
            }
        });
        catTools.addPreference(selectDefaultList);

        Preference bannerPref = new Preference(this);
        bannerPref.setTitle(StringResources.getLocalizedString(this,R.string.WhereuponConstumesPolicy));
        // The summary takes a boolean: true only when the consent status is exactly PERSONALIZED,
        // false for every other status.
        bannerPref.setSummary(AppUtils.getPersonalizedLabel(this,ConsentInformation.getInstance(this).getConsentStatus().equals(ConsentStatus.PERSONALIZED)));
        bannerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder ab = new AlertDialog.Builder(SettingsActivity.this);
                ab.setTitle(StringResources.getLocalizedString(SettingsActivity.this,R.string.WhereuponConstumesPolicy));
                ab.setItems(new String[]{StringResources.getLocalizedString(SettingsActivity.this,R.string.DiverseCloselyIrrespectiveAutomaticallyProceed),
                        StringResources.getLocalizedString(SettingsActivity.this,R.string.BeatingConductorHereSublogoHeard)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Item 0 selects PERSONALIZED and item 1 selects NON_PERSONALIZED. Each
                        // status is written only if it differs from the current one, and the
                        // summary is then recomputed from the stored status.
                        switch (which) {
                            case 0:
                                if (!ConsentInformation.getInstance(SettingsActivity.this).getConsentStatus().equals((ConsentStatus.PERSONALIZED))) {
                                    ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                                }
                                break;
                            case 1:
                                if (!ConsentInformation.getInstance(SettingsActivity.this).getConsentStatus().equals((ConsentStatus.NON_PERSONALIZED))) {
                                    ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                }
                                break;
                        }
                        bannerPref.setSummary(AppUtils.getPersonalizedLabel(SettingsActivity.this,ConsentInformation.getInstance(SettingsActivity.this).getConsentStatus().equals(ConsentStatus.PERSONALIZED)));
                    }});
                ab.show();
                return false;
            }
        });
        catTools.addPreference(bannerPref);

        // Re-sets the root screen obtained at the start, now that all code-built preferences have
        // been added to its categories.
        setPreferenceScreen(rootScreen);

        // Resolves the theme attribute with white passed as its paired colour, and uses element 0
        // of the returned array as the list background.
        int backgroundColor = AppUtils.resolveColors(this, new int[]{R.attr.customAttrColorBackgrounds},
                new int[]{android.R.color.white})[0];
        getListView().setBackgroundColor(backgroundColor);

        // A parcelable stored in the intent extras under a resource-named key holds the list
        // state, and it is restored when present.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            final Parcelable menuListPrefState = bundle.getParcelable(StringResources.getLocalizedString(this,R.string.ShuttlebusTermOriginal));
            if (menuListPrefState != null) {
                // restore the list scroll position once the list is laid out
                getListView().post(new Runnable() {
                    public void run() {
                        getListView().onRestoreInstanceState(menuListPrefState);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate, so no preference callbacks reach this
        // activity after it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    /**
     * Starts the picker for a single selection, allows new directories, uses mode 1 and starts at
     * the current download folder. Request code 0 is the only code onActivityResult accepts.
     */
    private void openFilePicker() {
        Intent intent = new Intent(this, FilePickerActivity.class);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        intent.putExtra("nononsense.intent.MODE", 1);
        intent.putExtra("nononsense.intent.START_PATH", AppUtils.getDownloadFolder(this));
        startActivityForResult(intent, 0);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results not equal to RESULT_OK, are ignored;
        // super.onActivityResult is not called.
        if (requestCode != 0
                || resultCode != Activity.RESULT_OK)
            return;

        // With multiple selection, paths come from ClipData on Jelly Bean and later, or from the
        // string-list extra on older versions. Each path goes through onPathPicked separately, so
        // each is validated on its own.
        boolean allowMultiple = data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        if (allowMultiple) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final ClipData clip = data.getClipData();

                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        onPathPicked(clip.getItemAt(i).getUri().getPath());
                    }
                }
            } else {
                ArrayList<String> paths = data.getStringArrayListExtra
                        ("nononsense.intent.PATHS");
                if (paths != null) {
                    for (String path: paths) {
                        onPathPicked(Uri.parse(path).getPath());
                    }
                }
            }
        } else {
            // The single-selection case needs the result intent to carry a data Uri; its path is
            // what gets validated and saved.
            onPathPicked(data.getData().getPath());
        }
    }

    /**
     * Chooses click behaviour from the current download folder. A folder whose path contains the
     * package name, such as "/storage/emulated/0/Android/data/com.galdarix.soundpop/files", gets a
     * warning icon and a dialog before the picker. Any other folder clears the icon and opens the
     * picker directly.
     */
    private void updateDownloadPreference() {
        if (AppUtils.getDownloadFolder(this).contains("com.galdarix.soundpop")) {
            pathPreference.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The neutral button only closes the dialog; only the positive button opens
                    // the picker.
                    AlertDialog.Builder ad = new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(StringResources.getLocalizedString(SettingsActivity.this,R.string.AreaAzerbaijanRegarding))
                            .setMessage(StringResources.getLocalizedString(SettingsActivity.this,R.string.WayAwaySoldRaiIsrael))
                            .setNeutralButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.ThroughoutBeatingBroadcastsParticipantsCodes), null)
                            .setPositiveButton(StringResources.getLocalizedString(SettingsActivity.this,R.string.YetUkraineTohostPositionBooths), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFilePicker();
                                }
                            });
                    ad.show();

                    return true;
                }
            });
        } else {
            pathPreference.setIcon(null);
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openFilePicker();
                    return true;
                }
            });

        }
    }
    /**
     * Valid paths are saved, shown as the summary, and passed back to updateDownloadPreference so
     * the warning icon follows the new folder. Invalid paths show an error dialog and leave the
     * saved folder unchanged.
     */
    private void onPathPicked(String path) {
        if (AppUtils.isValidPath(this, path)) {
            AppUtils.savePath(this, path);
            pathPreference.setSummary(path);
            updateDownloadPreference();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringResources.getLocalizedString(this,R.string.TurnSuspenseSuccess));
            builder.setMessage(StringResources.getLocalizedString(this,R.string.DelayedEnschedeEuropeanTurkey));
            builder.setPositiveButton(StringResources.getLocalizedString(this, android.R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Runs for every write to the default preferences while registered, including writes made on
     * this screen. Each key is compared with a key read from resources, and keys that match no
     * branch are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(StringResources.getLocalizedString(this,R.string.NumberPassedRichards))) {
            // The fallback of true is used only when the key has no stored value, for example
            // after the value has been removed.
            AppState.suggestionsEnabled = sharedPreferences.getBoolean(key, true);

        } else if (key.equals(StringResources.getLocalizedString(this,R.string.SinceSequenceSanremoUniqueFollowing))) {
            AppUtils.setHdEnabled(this, sharedPreferences.getBoolean(key, true));

        } else if (key.equals(StringResources.getLocalizedString(this,R.string.PopularlyBackgroundfromRenarsDetermineWelcoming))) {
            // The fallback here is true, while the matching checkbox defaults to false. The
            // fallback applies only when nothing is stored under the key.
            AppUtils.setDashEnabled(this, sharedPreferences.getBoolean(key, true));

        } else if (key.equals(StringResources.getLocalizedString(this,R.string.ParticipateOnwardsBehind))) {
            AppUtils.setCoverArtEnabled(this, sharedPreferences.getBoolean(key, true));

        } else if (key.equals(StringResources.getLocalizedString(this,R.string.AlongLanguagesDionLanguagesSung))) {
            AppState.repeatEnabled = sharedPreferences.getBoolean(key, true);

        } else if (key.equals(StringResources.getLocalizedString(this,R.string.CountPreviousJustWatched))) {
            // Compact layout falls back to false, unlike the other branches, which fall back to
            // true.
            AppState.compactLayout = sharedPreferences.getBoolean(key, false);
        }

    }

    /**
     * Saves the chosen index, then bundles the list's current scroll state under the same key
     * onCreate reads from its intent extras, and passes that bundle to AppUtils.saveListState.
     */
    public void saveIndexAndListState(int indexId) {
        AppUtils.setSelectedIndex(this, indexId);
        Bundle bundle = new Bundle();
        bundle.putParcelable(StringResources.getLocalizedString(this,R.string.ShuttlebusTermOriginal), getListView().onSaveInstanceState());
        AppUtils.saveListState(this, bundle);
    }

}
