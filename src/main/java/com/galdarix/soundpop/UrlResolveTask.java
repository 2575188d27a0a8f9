/*
 * Resolves a song link into lyrics and a singer-and-title line on a background thread, then
 * reports to a Callback on the main thread. resolveUrl first fetches a page from three localized
 * strings plus the encoded link and pulls an id, song name and singer from it with a regex. It
 * then posts to a second address built with that id and collects the lyric lines. notifyResult
 * turns the array, or null, into onResult or onFailure.
 */
package com.galdarix.soundpop;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UrlResolveTask extends AsyncTask<String, Void, String[]> {
  private final Callback listener;

  UrlResolveTask(Callback listener) {
    this.listener = listener;
  }

  @Override protected void onPreExecute() {
    // The listener must be non-null; it is called before the background step starts.
    listener.onStart();
    super.onPreExecute();
  }

  @Override protected String[] doInBackground(String... strings) {
    return this.resolveUrl(strings);
  }

  /**
   * 请求歌曲页面并解析歌词、歌手、歌名
   *
   * @param src 第一个元素为输入链接
   * @return [歌词, 歌手与歌名], nullable
   */
  protected String[] resolveUrl(String... src) {
    try {
      String link = AppUtils.encodeQuery(src[0], true);
      // 获取歌曲页面源码
      String html = NetworkHelper.fetchContent(
          StringResources.getLocalizedString(AppUtils.getAppContext(),
              R.string.YearsWhoSinceMacedonia)
              + StringResources.getLocalizedString(AppUtils.getAppContext(),
              R.string.BroadcastingCharpentiersDiverseTryReceives)
              + StringResources.getLocalizedString(AppUtils.getAppContext(),
              R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + link);
      if (html != null) {
        Pattern pat = Pattern.compile(StringResources.getLocalizedString(AppUtils.getAppContext(),
            R.string.TransmissionItalyArchiveReleased));
        Matcher mat = pat.matcher(html);
        if (mat.find()) {
          // [id, songName, singer]
          String id = mat.group(1);
          String songName = mat.group(2);
          String singer = mat.group(3);
          html = NetworkHelper.postForm(
              StringResources.getLocalizedString(AppUtils.getAppContext(),
                  R.string.YearsWhoSinceMacedonia) + id, null, null);
          // A null or empty second reply ends resolution with null, which becomes onFailure.
          if (html == null || html.equals(AppState.empty)) return null;
          else {
            // 歌词整理
            String lyric = AppState.empty;
            while (html.contains(StringResources.getLocalizedString(AppUtils.getAppContext(),
                R.string.ExampleGermanAffectedOppositionPlacings))) {
              String temp = html.substring(html.indexOf(
                  StringResources.getLocalizedString(AppUtils.getAppContext(),
                      R.string.ExampleGermanAffectedOppositionPlacings)));
              // Each pass jumps to the next marker and skips past the first lyricsTextStart after
              // it, then takes text up to lyricsTextEnd, so html shrinks every pass. A missing end
              // marker throws, and the catch returns null.
              html = temp.substring(temp.indexOf(AppState.lyricsTextStart) + 1);
              lyric += html.substring(0, html.indexOf(AppState.lyricsTextEnd)) + AppState.newline;
            }
            // Two extra newlines are always appended, so the lyric is never empty here even when
            // no lines were found.
            lyric += AppState.newline + AppState.newline;
            return new String[] { lyric,
                singer + AppState.space + StringResources.getLocalizedString(
                    AppUtils.getAppContext(), R.string.SaturdayVocalsVotingBasic)
                    + AppState.space + songName };
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override protected void onPostExecute(String[] result) {
    this.notifyResult(result);
  }

  protected void notifyResult(String[] result) {
    // Null covers every failure in resolveUrl, because its exceptions are caught and turned into
    // null.
    if (result == null || (result.length == 2 && result[0].length() == 0)) {
      this.listener.onFailure();
    } else {
      this.listener.onResult(result[0], result[1]);
    }
    super.onPostExecute(result);
  }

  interface Callback {
    void onStart();

    void onResult(String lyric, String meta);

    void onFailure();
  }
}
