/*
 * Fetches a remote configuration in the background at most once per calendar day, caches it in the
 * default SharedPreferences, and applies it on the main thread. doInBackground takes one of three
 * paths. It returns a localized string when Settings marks the app disabled. It returns the cached
 * response when a fetch already happened today under the same AesHelper key. Otherwise it posts an
 * encrypted JSON request and re-encrypts the checked reply. onPostExecute passes the result to
 * handleResponse, which decrypts it, updates Settings, AppState and preference keys, reports a
 * status to the ResultListener, and may show a dialog or call MainActivity. The allowCache field
 * carries the cache-hit decision from the worker thread to handleResponse.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteConfigTask extends AsyncTask<Integer, Void, String> {
  /**
   * Held weakly so the pending task does not keep the Context reachable; every use calls get()
   * again.
   */
  private final WeakReference<Context> contextRef;
  /**
   * Set to 1 by the only constructor and sent in the request JSON under the
   * AustraliaBiasOrganisationsWar key.
   */
  private final int requestType;
  private final SharedPreferences prefs;
  /**
   * Set to false when doInBackground reuses the cached response, so handleResponse neither
   * rewrites the cache entries nor runs the block that stores the other settings; stays true for a
   * fresh network result.
   */
  private boolean allowCache = true;
  /**
   * May be null; every call on it is guarded.
   */
  private ResultListener callback;

  RemoteConfigTask(Context context, ResultListener callback) {
    this.contextRef = new WeakReference<>(context);
    this.callback = callback;
    this.requestType = 1;
    // One SharedPreferences instance is shared by the worker step and the main-thread step.
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
    // Runs on the main thread before doInBackground starts.
    if (callback != null) callback.onStart();
  }

  /**
   * 连接服务器，获取配置数据
   *
   * @param voids 无参数
   * @return Json字符串
   */
  @Override protected String doInBackground(Integer... voids) {
    // With Settings already disabled, both the cache and the network are skipped and the localized
    // R.string.EntryStaySerbiaSuitable text becomes the result.
    if (Settings.getInstance(this.contextRef.get()).disabled)
      return
          StringResources.getLocalizedString(this.contextRef.get(), R.string.EntryStaySerbiaSuitable);
    Calendar calendarNow = Calendar.getInstance();
    Calendar calendarDisabledStamp = Calendar.getInstance();
    // The last fetch time is stored in milliseconds; a missing value gives 0, which falls in 1970
    // and so never matches the current year, forcing a network request.
    calendarDisabledStamp.setTimeInMillis(prefs.getLong(
        StringResources.getLocalizedString(this.contextRef.get(),
            R.string.CitedVoicesStudyTuesday), 0));
    // 检查今天是否已请求过且密钥未变
    AesHelper cipher = new AesHelper();
    // A cache hit needs the same year and day of year as now, plus a stored key equal to the
    // current AesHelper key. For example, fetches at 23:59 and at 00:01 the next day differ in
    // DAY_OF_YEAR, so the second goes to the network. A changed key also forces a refetch.
    if ((calendarNow.get(Calendar.YEAR) == calendarDisabledStamp.get(Calendar.YEAR)) && (
        calendarNow.get(Calendar.DAY_OF_YEAR)
            == calendarDisabledStamp.get(Calendar.DAY_OF_YEAR))
        && prefs.getString(StringResources.getLocalizedString(this.contextRef.get(),
        R.string.SeptemberReduceHaving), AppState.empty)
        .equals(cipher.getKey())) {
      // 使用保存的缓存
      this.allowCache = false;
      // The cached value is still hex ciphertext and is decrypted later like a fresh one; if it is
      // missing, null is returned and handleResponse reports a failed request.
      return prefs.getString(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.SemifinalistsSanLargerAfternoonFew), null);
    }
    Map<String, String> params = new HashMap<>();
    // Every request field goes into this JSON, which is encrypted as a whole and sent as a single
    // hex form parameter.
    JSONObject json = new JSONObject();
    try {
      json.put(
          StringResources.getLocalizedString(this.contextRef.get(),
              R.string.AustraliaBiasOrganisationsWar), String.valueOf(this.requestType));
      json.put(StringResources.getLocalizedString(this.contextRef.get(), R.string.PolicyStatedHighlighted),
          String.valueOf(145));
      json.put(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.ExistingPrimarilyProblemAgreements), Locale.getDefault().getLanguage());
      // With reset true, the per-index counters are zeroed as soon as they are read, so each
      // request reports only counts gathered since the previous request was built.
      json.put(
          StringResources.getLocalizedString(this.contextRef.get(), R.string.MinoritiesCenturyAwardingRevealing),
          this.serializeCounters(this.prefs, true));
      // readCounters also removes its two source keys after copying them.
      json.put(StringResources.getLocalizedString(this.contextRef.get(), R.string.ShuttlebusTermOriginal),
          this.readCounters(this.prefs, true));
      json.put(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.OftenLocatedDontArabicMatter), "release");
      // The value is the hex form of the AES ciphertext of the whole JSON; a second, plain
      // parameter follows under the ShuttlebusTermOriginal key.
      params.put(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.PromptedSixVisitorsCaused), AesHelper.toHexString(
          cipher.encrypt(json.toString())));
      params.put(StringResources.getLocalizedString(this.contextRef.get(), R.string.ShuttlebusTermOriginal),
          "com.example.soundpop");
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    String result;
    try {
      // 发送请求到服务器
      result = NetworkHelper.postForm(
          StringResources.getLocalizedString(this.contextRef.get(),
              R.string.PrimeNeverthelessVillageDedicatedBig)
              + StringResources.getLocalizedString(this.contextRef.get(),
              R.string.ExcludedWarTelevotersEbubased), params, null);
    } catch (InterruptedIOException e) {
      // Returning null makes handleResponse call onStatus(null) on the listener.
      e.printStackTrace();
      return null;
    }
    // Records whether the reply was ciphertext; if decryption fails, the raw reply is kept and is
    // not re-encrypted at the end.
    boolean decryptSuccess = true;
    try {
      result = new String(cipher.decrypt(result));
    } catch (Exception ee) {
      ee.printStackTrace();
      decryptSuccess = false;
    }
    try {
      // The reply is rewritten only when it has the AustraliaBiasOrganisationsWar,
      // TenMindPositional and ShuttlebusTermOriginal keys, the TenMindPositional flag is true and
      // NetworkHelper.isOkResponse rejects the ShuttlebusTermOriginal value. In that case the flag
      // becomes false and the value is replaced by the localized R.string.VoicedOfficersReasonably
      // text.
      JSONObject responseJson = new JSONObject(result); // 服务器返回数据合法性检查
      if (responseJson.has(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.AustraliaBiasOrganisationsWar)) && responseJson.has(
          StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional))
          && responseJson.has(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.ShuttlebusTermOriginal))
          && responseJson.getBoolean(
          StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional))
          && !NetworkHelper.isOkResponse(
          responseJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.ShuttlebusTermOriginal)))) {
        responseJson.remove(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional));
        responseJson.put(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional),
            false);
        responseJson.remove(StringResources.getLocalizedString(this.contextRef.get(),
            R.string.ShuttlebusTermOriginal));
        responseJson.put(StringResources.getLocalizedString(this.contextRef.get(),
            R.string.ShuttlebusTermOriginal),
            StringResources.getLocalizedString(this.contextRef.get(), R.string.VoicedOfficersReasonably));
      }
      result = responseJson.toString();
    } catch (Exception e) {
      // A reply that is not JSON is logged and passed on unchanged.
      e.printStackTrace();
    }
    try {
      // Re-encrypting gives the same hex ciphertext form that the cache path returns, so
      // handleResponse can treat both alike.
      if (decryptSuccess) result = AesHelper.toHexString(cipher.encrypt(result));
    } catch (Exception e2) {
      e2.printStackTrace();
    }
    return result;
  }

  /**
   * 序列化累计计数数据
   *
   * @param prefs 应用配置
   * @param reset 是否重置累计数据
   * @return 字符串格式的累计数据
   */
  private String serializeCounters(SharedPreferences prefs, boolean reset) {
    // Builds two runs of entries, first for the ListedLessDutch prefix and then for the
    // MinoritiesCenturyAwardingRevealing prefix. Each entry is prefix + index +
    // NinthMetalCalledContinue text + stored int + UseAroundKatrinaFifteen text. For example, with
    // two steps and stored values 3 and 0, the first run holds prefix0 with 3 and then prefix1
    // with 0.
    String result = AppState.empty;
    // Only the array length is used, as the number of indexed counters.
    int[] counts = AppUtils.getStepOrder(this.contextRef.get());
    int i;
    for (i = 0; i < counts.length; i++)
      result +=
          StringResources.getLocalizedString(this.contextRef.get(), R.string.ListedLessDutch)
              + String.valueOf(i) + StringResources.getLocalizedString(this.contextRef.get(),
              R.string.NinthMetalCalledContinue) + prefs.getInt(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.ListedLessDutch)
                  + String.valueOf(i), 0) + StringResources.getLocalizedString(this.contextRef.get(),
              R.string.UseAroundKatrinaFifteen);
    for (i = 0; i < counts.length; i++)
      result +=
          StringResources.getLocalizedString(this.contextRef.get(), R.string.MinoritiesCenturyAwardingRevealing)
              + String.valueOf(i) + StringResources.getLocalizedString(this.contextRef.get(),
              R.string.NinthMetalCalledContinue) + prefs.getInt(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.MinoritiesCenturyAwardingRevealing)
                  + String.valueOf(i), 0) + StringResources.getLocalizedString(this.contextRef.get(),
              R.string.UseAroundKatrinaFifteen);
    // Each counter is reset to 0 after being read, with one apply per key.
    if (reset) {
      for (i = 0; i < counts.length; i++) {
        prefs.edit().putInt(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.ListedLessDutch)
                + String.valueOf(i), 0).apply();
      }
      for (i = 0; i < counts.length; i++) {
        prefs.edit().putInt(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.MinoritiesCenturyAwardingRevealing)
                + String.valueOf(i), 0).apply();
      }
    }
    return result;
  }

  /**
   * 读取计数数据
   *
   * @param prefs 应用配置
   * @param reset 是否重置累计数据
   * @return Json格式计数数据
   */
  private JSONObject readCounters(SharedPreferences prefs, boolean reset) {
    // Copies two stored ints under different JSON names: MuchSuitableEventSwitzerlandConditions
    // goes to AwardsNameIntendedTonci and TracksSameAbsenceJoin goes to ListedLessDutch; missing
    // values give 0.
    JSONObject json = new JSONObject();
    try {
      json.put(StringResources.getLocalizedString(this.contextRef.get(), R.string.AwardsNameIntendedTonci),
          prefs.getInt(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.MuchSuitableEventSwitzerlandConditions), 0));
      json.put(StringResources.getLocalizedString(this.contextRef.get(), R.string.ListedLessDutch),
          prefs.getInt(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.TracksSameAbsenceJoin),
              0));
      // Removing the keys instead of writing 0 makes later reads fall back to the default 0.
      if (reset) prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
          R.string.MuchSuitableEventSwitzerlandConditions)).remove(
          StringResources.getLocalizedString(this.contextRef.get(),
              R.string.TracksSameAbsenceJoin)).apply();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override protected void onPostExecute(String result) {
    // onPostExecute runs on the main thread, so the dialogs and MainActivity calls in
    // handleResponse happen on the UI thread.
    this.handleResponse(result);
  }

  protected void handleResponse(String result) {
    // Any exception after this null check lands in the outer catch, which clears the fetch
    // timestamp and reports onStatus(null).
    if (result == null) {
      // 请求失败
      if (callback != null) {
        callback.onStatus(null);
      }
    } else {
      try {
        AesHelper cipher = new AesHelper();
        if (this.allowCache) { // 保存服务器返回数据
          // These three values are stored together: the response, the current key and the current
          // time. The next doInBackground compares against them for the once-per-day cache.
          this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.SemifinalistsSanLargerAfternoonFew), result).apply();
          this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.SeptemberReduceHaving), cipher.getKey()).apply();
          this.prefs.edit().putLong(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.CitedVoicesStudyTuesday), System.currentTimeMillis()).apply();
        }
        try {
          // A decrypt failure keeps the string as it is, so a plain JSON reply (one that already
          // failed decryption in doInBackground) can still parse below.
          result = new String(cipher.decrypt(result));
        } catch (Exception e) {
          e.printStackTrace();
        }
        JSONObject resultJson = new JSONObject(result);
        // This field is required; if it is missing, getInt throws and the whole response is
        // handled as failed.
        int responseOption =
            resultJson.getInt(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.AustraliaBiasOrganisationsWar));
        // 停用功能部分
        if (resultJson.has(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.MayRehearseExampleLjubljanaBulgaria))
            && resultJson.getInt(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.MayRehearseExampleLjubljanaBulgaria))
            > 0) {
          // A positive MayRehearseExampleLjubljanaBulgaria value locks and disables Settings, sets
          // AppState.vibrateEnabled to false, and clears the timestamp so the next run skips the
          // cache.
          Settings.getInstance(this.contextRef.get()).locked = true;
          Settings.getInstance(this.contextRef.get()).disabled = true;
          AppState.vibrateEnabled = false;
          this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.CitedVoicesStudyTuesday)).apply();
        }
        // 保存其他配置
        if (this.allowCache) {
          // Runs only for fresh responses. Each optional field below sits in its own try, so one
          // bad field does not stop the rest.
          try {
            if (resultJson.has(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.CharacterisedAlexanderArenaAndin))) {
              String src = resultJson.getString(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.CharacterisedAlexanderArenaAndin));
              // The field is Base64 text. It is turned into bytes with the charset named by
              // R.string.PrimarilyEncouragedCertain, decoded without line wrapping, and stored
              // under FireworksWereAwardsAlongDetermined.
              byte[] srcByte = src.getBytes(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.PrimarilyEncouragedCertain));
              String deBase64 = new String(Base64.decode(srcByte, Base64.NO_WRAP));
              this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.FireworksWereAwardsAlongDetermined), deBase64).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.FinalsEnteredCountrysParticipating))) {
              // Copied unchanged under the same key name.
              String stat = resultJson.getString(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.FinalsEnteredCountrysParticipating));
              this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.FinalsEnteredCountrysParticipating), stat).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.ReasonableRhythmsShawCouncil))) {
              String uri = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.ReasonableRhythmsShawCouncil));
              this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.ReasonableRhythmsShawCouncil), uri).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.CentraliseLightPressFourVotes))) {
              String token = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.CentraliseLightPressFourVotes));
              // An empty string removes the stored value instead of saving it; the next three
              // fields follow the same rule.
              if (token.length() > 0) this.prefs.edit().putString(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.CentraliseLightPressFourVotes),
                  token).apply();
              else this.prefs.edit().remove(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.CentraliseLightPressFourVotes))
                  .apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.RowAwardsOriginallyForm))) {
              String token = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.RowAwardsOriginallyForm));
              if (token.length() > 0) this.prefs.edit().putString(StringResources.getLocalizedString(
                  this.contextRef.get(), R.string.RowAwardsOriginallyForm), token).apply();
              else this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.RowAwardsOriginallyForm)).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.CountryNotablePointbecauseEbus))) {
              String token = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.CountryNotablePointbecauseEbus));
              if (token.length() > 0) this.prefs.edit().putString(StringResources.getLocalizedString(
                  this.contextRef.get(), R.string.CountryNotablePointbecauseEbus), token).apply();
              else this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.CountryNotablePointbecauseEbus)).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.AppliesInternationalsimilarBoundariesAnnouncementSearch))) {
              String text = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.AppliesInternationalsimilarBoundariesAnnouncementSearch));
              if (text.length() > 0) this.prefs.edit().putString(StringResources.getLocalizedString(
                  this.contextRef.get(),
                  R.string.AppliesInternationalsimilarBoundariesAnnouncementSearch), text).apply();
              else this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.AppliesInternationalsimilarBoundariesAnnouncementSearch)).apply();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.PointbecauseBosniaherzegovinaSubsequentlyJohnnyPer))) {
            // Unlike the fields above, this one has no try of its own, so a failure here goes to
            // the outer catch and skips everything after it.
            String blacklist = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.PointbecauseBosniaherzegovinaSubsequentlyJohnnyPer));
            if (blacklist != null) {
              // split treats the separator text as a regular expression. Only pieces longer than 3
              // characters are kept; pieces of length 2 and 5 keep just the second. The new set
              // replaces the stored one, and AppUtils.reloadSavedSet runs after saving.
              String[] blacklistArray = blacklist.split(
                  StringResources.getLocalizedString(this.contextRef.get(),
                      R.string.UseAroundKatrinaFifteen));
              Set<String> blacklistSet = new HashSet<>();
              for (String value : blacklistArray) {
                if (value.length() > 3) blacklistSet.add(value);
              }
              this.prefs.edit().putStringSet(
                  StringResources.getLocalizedString(this.contextRef.get(),
                      R.string.EverincreasingOrganisationPossible), blacklistSet).apply();
              AppUtils.reloadSavedSet(this.contextRef.get());
            }
          }
          // 只保留新列表中已存在于当前列表的项
          if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.ThemPastInvitationAustria))) {
            // Entries are kept in launch order, and only when their trimmed text matches a trimmed
            // entry of the stored list. Launch a,b,c against a stored c,a gives a,c. Duplicates in
            // launch are kept.
            String launch = resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.ThemPastInvitationAustria));
            String[] launchArray = launch.split(
                StringResources.getLocalizedString(this.contextRef.get(),
                    R.string.UseAroundKatrinaFifteen));
            String current = this.prefs.getString(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.ElaborateSpecifyGpbSpecificMentioned), null);
            StringBuilder sb = new StringBuilder();
            if (current != null) {
              String[] currentArray = current.split(
                  StringResources.getLocalizedString(this.contextRef.get(),
                      R.string.UseAroundKatrinaFifteen));
              for (int i = 0; i < launchArray.length; i++) {
                for (int j = 0; j < currentArray.length; j++) {
                  if (currentArray[j].trim().equals(launchArray[i].trim())) {
                    sb.append(launchArray[i]).append(
                        StringResources.getLocalizedString(this.contextRef.get(),
                            R.string.UseAroundKatrinaFifteen));
                    break;
                  }
                }
              }
              // Cuts the last character to drop the separator appended after the final kept entry.
              if (sb.length() > 0) sb.setLength(sb.length() - 1);
              this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.ElaborateSpecifyGpbSpecificMentioned), sb.toString()).apply();
            } else {
              // With no stored list, the new list is saved as it is.
              this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.ElaborateSpecifyGpbSpecificMentioned), launch).apply();
            }
          }
          // Cleared on every fresh response, whether or not other fields are present.
          this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.WellThroughoutDressAssociateSmallest)).apply();
          if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.ThroughoutMadridAffectedMedetheMan))) {
            try {
              // Each numeric id gets AppUtils.setSourceFlag(..., true), and non-numeric pieces are
              // skipped. An id too large for int throws NumberFormatException, which ends the loop
              // for the remaining ids.
              String[] ids = resultJson.getString(
                  StringResources.getLocalizedString(this.contextRef.get(), R.string.ThroughoutMadridAffectedMedetheMan))
                  .split(
                      StringResources.getLocalizedString(this.contextRef.get(),
                          R.string.UseAroundKatrinaFifteen));
              for (String id : ids) {
                if (StringUtils.isNumeric(id)) {
                  AppUtils.setSourceFlag(this.contextRef.get(), Integer.parseInt(id), true);
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            } catch (NumberFormatException e2) {
              e2.printStackTrace();
            }
          }
          if (resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.AchievingHerInstead)) && resultJson.has(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.MaximumChanceReceived))
              && resultJson.has(StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional))
              && resultJson.has(StringResources.getLocalizedString(this.contextRef.get(),
              R.string.ShuttlebusTermOriginal))
              && resultJson.getInt(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.AchievingHerInstead))
              > 145 && (this.contextRef.get() instanceof MainActivity)) {
            // This branch needs all four fields, an AchievingHerInstead value above 145 (the
            // number sent under PolicyStatedHighlighted) and a MainActivity context. The
            // TenMindPositional flag it saves and passes may already have been forced to false in
            // doInBackground.
            this.prefs.edit().putBoolean(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.RightsMeantCoincide), true).apply();
            this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.FrontRelationshipPlaceTeamYour), resultJson.getString(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.ShuttlebusTermOriginal)))
                .apply();
            this.prefs.edit().putBoolean(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.OpposedRepresentedHasEnsuringMonth), resultJson.getBoolean(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional)))
                .apply();
            this.prefs.edit().putInt(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.ScarceHocManyRequirement),
                resultJson.getInt(StringResources.getLocalizedString(this.contextRef.get(),
                    R.string.AchievingHerInstead))).apply();
            this.prefs.edit().putString(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.AllocationsConsequentlySpecifyDispensation), resultJson.getString(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.MaximumChanceReceived)))
                .apply();
            ((MainActivity) this.contextRef.get()).showUpdate(resultJson.getString(
                StringResources.getLocalizedString(this.contextRef.get(), R.string.ShuttlebusTermOriginal)),
                resultJson.getBoolean(
                    StringResources.getLocalizedString(this.contextRef.get(), R.string.TenMindPositional)));
          }
        }
        if (resultJson.has(
            StringResources.getLocalizedString(this.contextRef.get(), R.string.HoweverTryStatus))) {
          // The value -1 disables Settings, sets AppState.vibrateEnabled to false and clears the
          // timestamp; any other value sets it to true. The listener hears a status only when this
          // field is present.
          int serverStatus = resultJson.getInt(
              StringResources.getLocalizedString(this.contextRef.get(), R.string.HoweverTryStatus));
          if (serverStatus == -1) {
            Settings.getInstance(this.contextRef.get()).disabled = true;
            AppState.vibrateEnabled = false;
            this.prefs.edit().remove(
                StringResources.getLocalizedString(this.contextRef.get(),
                    R.string.CitedVoicesStudyTuesday)).apply();
          } else {
            AppState.vibrateEnabled = true;
          }
          if (callback != null) callback.onStatus(serverStatus);
        }
        // Option 0, and any value other than 1 or 2, does nothing further.
        switch (responseOption) {
          case 0:
            break;
          case 1: // 显示提示对话框
            int identify = resultJson.getInt(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.LongerCostumesInvitedThoughArchive));
            // Dialogs are tracked per id. Once the negative button has stored true under the
            // RevealingEspritLithuaniaBand prefix plus, for example, 7, the dialog with id 7 is
            // never shown again.
            if (this.prefs.getBoolean(StringResources.getLocalizedString(this.contextRef.get(),
                R.string.RevealingEspritLithuaniaBand) + identify, false)) return;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.contextRef.get());
            dialog.setTitle(
                resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                    R.string.ParticipatedeachWannaExpressionHallTracks)))
                .setMessage(
                    resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                        R.string.BroadcastersEvaluatingLimitBus)))
                .setCancelable(false)
                .setPositiveButton(
                    resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                        R.string.SawGpbPress)), new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    try {
                      dialog.dismiss();
                      // The link is read only when the button is clicked and opened with
                      // ACTION_VIEW; a missing field or no matching activity is caught and logged.
                      String uri =
                          resultJson.getString(StringResources.getLocalizedString(contextRef.get(),
                              R.string.ShuttlebusTermOriginal));
                      Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.setData(Uri.parse(uri));
                      contextRef.get().startActivity(intent);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                })
                .setNeutralButton(resultJson.getString(
                    StringResources.getLocalizedString(this.contextRef.get(),
                        R.string.DelegationProgrammeFallTransmit)), new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
                .setNegativeButton(resultJson.getString(
                    StringResources.getLocalizedString(this.contextRef.get(),
                        R.string.ComplimentaryAppliedRegularlyConcept)), new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    // Records the per-id flag that suppresses this dialog from now on.
                    prefs.edit().putBoolean(StringResources.getLocalizedString(contextRef.get(),
                        R.string.RevealingEspritLithuaniaBand) + identify, true).apply();
                    dialog.dismiss();
                  }
                });
            dialog.create().show();
            break;
          case 2:
            try {
              // If this field equals the app's own package name, nothing happens. Otherwise,
              // including when the field is missing, the whole response goes to
              // MainActivity.handleConfig. A Context that is not a MainActivity makes the cast
              // throw into the outer catch.
              if (resultJson.getString(StringResources.getLocalizedString(this.contextRef.get(),
                  R.string.PutinThirteenFormatsJuries)).equals(this.contextRef.get().getPackageName()))
                return;
            } catch (Exception e2) {
              e2.printStackTrace();
            }
            ((MainActivity) this.contextRef.get()).handleConfig(resultJson);
            break;
        }
      } catch (Exception ee) {
        ee.printStackTrace();
        // Clearing the timestamp makes the next run fetch again instead of reusing a response that
        // failed to apply.
        this.prefs.edit().remove(StringResources.getLocalizedString(this.contextRef.get(),
            R.string.CitedVoicesStudyTuesday)).apply();
        if (callback != null) callback.onStatus(null);
      }
    }
  }
}
