/*
 * Shared static helpers: theme selection from a fixed style table, colour and drawable building
 * from those styles, small view helpers, file locations for downloads and the update package, and
 * typed getters and setters over the default SharedPreferences. The theme helpers meet in
 * AppState.selectedIndex. setSelectedIndex writes it, and applyTheme and resolveColors read it, so
 * a theme change shows only once the activity is recreated, which saveListState does. Most
 * preference keys are resolved at run time from localized string resources. Each getter and its
 * setter must use the same resource, or reads and writes go to different keys.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class AppUtils {

    /**
     * Seventeen styles indexed by AppState.selectedIndex or an explicit theme number. An index
     * outside 0..16 throws ArrayIndexOutOfBoundsException in applyTheme and resolveColors.
     */
    private static final int[] THEMES = {R.style.SoundPop_Theme0, R.style.SoundPop_Theme1, R.style.SoundPop_Theme2,
            R.style.SoundPop_Theme3, R.style.SoundPop_Theme4, R.style.SoundPop_Theme5, R.style.SoundPop_Theme6,
            R.style.SoundPop_Theme7, R.style.SoundPop_Theme8, R.style.SoundPop_Theme9, R.style.SoundPop_Theme10,
            R.style.SoundPop_Theme11, R.style.SoundPop_Theme12, R.style.SoundPop_Theme13, R.style.SoundPop_Theme14,
            R.style.SoundPop_Theme15, R.style.SoundPop_Theme16};

    // The blacklist the remote config saves (nothing reads it yet)
    static Set<String> savedSet = new HashSet<>();

    static Context getAppContext() {
        return SoundPopApplication.appContext;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Callers run this before super.onCreate, as LauncherActivity and MainActivity do, so the
     * style is in place before any view is inflated.
     */
    static void applyTheme(Activity activity) {
        activity.setTheme(THEMES[AppState.selectedIndex]);
    }

    static int[] resolveColors(Context context, int[] attrs, int[] defaults) {
        return resolveColors(context, attrs, defaults, AppState.selectedIndex);
    }

    // Colours of the given theme attributes in theme number `theme`, the default colour resources where unset
    static int[] resolveColors(Context context, int[] attrs, int[] defaults, int theme) {
        // attrs and defaults are parallel arrays, and defaults needs at least attrs.length
        // entries. Index i of the TypedArray answers attrs[i], and the array is recycled once
        // every colour is copied out.
        TypedArray values = context.obtainStyledAttributes(THEMES[theme], attrs);
        int[] colors = new int[attrs.length];
        // When the theme leaves an attribute unset, getColor returns the colour of the matching
        // default resource instead.
        for (int i = 0; i < attrs.length; i++)
            colors[i] = values.getColor(i, ContextCompat.getColor(context, defaults[i]));
        values.recycle();
        return colors;
    }

    /**
     * The light colour is the full-width track and the dark colour sits on top inside a
     * ClipDrawable. That layer shows a share of its width from the start edge in proportion to its
     * level (0 to 10000), so level 2500 reveals the left quarter.
     */
    static Drawable getProgressDrawable(Context context, int theme) {
        int[] colors = resolveColors(context, new int[]{R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight}, new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight}, theme);
        return new LayerDrawable(new Drawable[]{new ColorDrawable(colors[1]), new ClipDrawable(new ColorDrawable(colors[0]), Gravity.START, ClipDrawable.HORIZONTAL)});
    }

    static Drawable createForeground(int color) {
        // The white ColorDrawable is the ripple mask only, which bounds the ripple to the view's
        // rectangle. With no content drawable, nothing is drawn outside a touch.
        return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE));
    }

    static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; for example 16 dp at density 2.75 is 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static void showSnackbar(View view, String text, int duration, String actionText, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // Material's Snackbar hides the action button when its listener is null, so a no-op
        // listener keeps the button visible whenever actionText is given.
        if (actionText != null)
            snackbar.setAction(actionText, listener != null ? listener : v -> { });
        snackbar.show();
    }

    /**
     * The context must be an Activity, since the cast otherwise throws. The decor view's window
     * token is used to target the current window.
     */
    static void hideKeyboard(Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    static void refreshItem(RecyclerView.Adapter<?> adapter, int position) {
        adapter.notifyItemChanged(position);
    }

    static void refreshAll(RecyclerView.Adapter<?> adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs an AppCompatActivity whose support action bar has been set, because
     * getSupportActionBar returns null otherwise.
     */
    static void setupActionBar(Activity activity) {
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider" and must match a declared
        // FileProvider, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    static String getDownloadFolder(Context context) {
        // A path stored by savePath under "download_path" wins; otherwise the default is the app's
        // own external Music folder.
        return prefs(context).getString("download_path", context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath());
    }

    static boolean isValidPath(Context context, String path) {
        // canWrite is false for a path that does not exist, so only an existing writable file or
        // folder passes.
        return new File(path).canWrite();
    }

    static void savePath(Context context, String path) {
        prefs(context).edit().putString("download_path", path).apply();
    }

    // The update file that UpdateDownloadService downloads
    static String getDownloadPath(Context context) {
        // A fixed file name in the root of the app's external files folder. openDownloadedFile and
        // deleteDownloadedFile both locate the package through this path.
        return new File(context.getExternalFilesDir(null), "update.apk").getAbsolutePath();
    }

    static void openDownloadedFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package is exposed as a content URI with read permission granted to the installer.
        // NEW_TASK lets a non-activity context start it.
        intent.setDataAndType(getUriForFile(context, new File(getDownloadPath(context))), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    static void deleteDownloadedFile(Context context) {
        new File(getDownloadPath(context)).delete();
    }

    // The three check boxes of the settings screen: HD video on Wi-Fi, HD video on mobile data, cover art
    static boolean isHdEnabled(Context context) {
        // Defaults differ: HD and cover art read as true until set, while the second flag reads as
        // false.
        return prefs(context).getBoolean(StringResources.getLocalizedString(context, R.string.SinceSequenceSanremoUniqueFollowing), true);
    }

    static boolean isDashEnabled(Context context) {
        return prefs(context).getBoolean(StringResources.getLocalizedString(context, R.string.PopularlyBackgroundfromRenarsDetermineWelcoming), false);
    }

    static boolean isCoverArtEnabled(Context context) {
        return prefs(context).getBoolean(StringResources.getLocalizedString(context, R.string.ParticipateOnwardsBehind), true);
    }

    static void setHdEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(StringResources.getLocalizedString(context, R.string.SinceSequenceSanremoUniqueFollowing), enabled).apply();
    }

    static void setDashEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(StringResources.getLocalizedString(context, R.string.PopularlyBackgroundfromRenarsDetermineWelcoming), enabled).apply();
    }

    static void setCoverArtEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(StringResources.getLocalizedString(context, R.string.ParticipateOnwardsBehind), enabled).apply();
    }

    static void setSelectedIndex(Context context, int index) {
        // The in-memory index is set first so applyTheme sees it at once; the stored
        // "selected_index" copy comes after.
        AppState.selectedIndex = index;
        prefs(context).edit().putInt("selected_index", index).apply();
    }

    // Restarts the activity in the new theme; the bundle (list scroll state) goes in as the intent extras
    static void saveListState(Activity activity, Bundle state) {
        // A new instance of the same activity class is started before this one finishes, so the
        // old one leaves the back stack behind the new one.
        activity.startActivity(new Intent(activity, activity.getClass()).putExtras(state));
        activity.finish();
    }

    static String getIndexLabel(Context context, int index) {
        return (String) new OptionsAdapter(context).getItem(index);
    }

    static String getPersonalizedLabel(Context context, boolean personalized) {
        return StringResources.getLocalizedString(context, personalized ? R.string.DiverseCloselyIrrespectiveAutomaticallyProceed : R.string.BeatingConductorHereSublogoHeard);
    }

    // One name per StreamResolver step
    static String[] getOptions(Context context) {
        // Six names, index-aligned with the default step ids 0..5 that getStepOrder falls back to.
        return new String[]{"Key server", "Converter (JSON)", "Converter (polling)", "Converter (search page)", "Page links (m4a)", "Converter (post)"};
    }

    // The order the steps run in (the remote config's list), and every step id
    static int[] getStepOrder(Context context) {
        // The stored list is split on a localized separator and each id is trimmed. With a comma
        // separator, "3, 0,1" becomes {3, 0, 1}. An empty or non-numeric entry throws
        // NumberFormatException.
        String[] ids = prefs(context).getString(StringResources.getLocalizedString(context, R.string.ElaborateSpecifyGpbSpecificMentioned), "0,1,2,3,4,5").split(StringResources.getLocalizedString(context, R.string.UseAroundKatrinaFifteen));
        int[] order = new int[ids.length];
        for (int i = 0; i < ids.length; i++)
            order[i] = Integer.parseInt(ids[i].trim());
        return order;
    }

    static ArrayList<Integer> getDisabledSteps(Context context) {
        ArrayList<Integer> steps = new ArrayList<>();
        // Ids are stored as a string set, so the list follows the set's iteration order rather
        // than numeric order.
        for (String id : prefs(context).getStringSet(StringResources.getLocalizedString(context, R.string.WellThroughoutDressAssociateSmallest), new HashSet<String>()))
            steps.add(Integer.valueOf(id));
        return steps;
    }

    static void setSourceFlag(Context context, int step, boolean disabled) {
        String key = StringResources.getLocalizedString(context, R.string.WellThroughoutDressAssociateSmallest);
        // The set from getStringSet is copied before editing because SharedPreferences forbids
        // changing the returned instance. Adding an id already present or removing an absent one
        // changes nothing.
        Set<String> steps = new HashSet<>(prefs(context).getStringSet(key, new HashSet<String>()));
        if (disabled)
            steps.add(String.valueOf(step));
        else
            steps.remove(String.valueOf(step));
        prefs(context).edit().putStringSet(key, steps).apply();
    }

    static void reloadSavedSet(Context context) {
        // When the key is absent the current savedSet is returned as the default, so the field
        // keeps its old contents.
        savedSet = prefs(context).getStringSet(StringResources.getLocalizedString(context, R.string.EverincreasingOrganisationPossible), savedSet);
    }

    static long secondsSince(long startTime) {
        // Integer division truncates, so 2,999 ms elapsed gives 1 if started 1,999 ms ago, and 2
        // at 2,999 ms.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    // URL-encodes a query; as a path segment, spaces become %20
    static String encodeQuery(String query, boolean pathSegment) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(query, "UTF-8");
        // URLEncoder writes spaces as "+" and a literal plus as %2B, so the replace touches only
        // spaces. "a b&c" gives "a+b%26c", or "a%20b%26c" as a path segment.
        return pathSegment ? encoded.replace("+", "%20") : encoded;
    }
}
