/*
 * Downloads one media stream to a file in the app's download folder, showing progress as a system
 * notification and reporting each state change through local broadcasts. run() executes on the
 * worker thread. It puts FileDownloader's service in the foreground and picks a URL from a saved
 * partial entry, the task's direct stream URL or the StreamResolver's resolution steps. It then
 * builds the output file, starts a FileDownloader task and polls the volatile downloading flag
 * every 100 ms until a listener callback clears it. Completion and error callbacks post
 * notifications and hand the task back to DownloadQueueService. Finished audio files then get tags
 * and optional cover art before a media scan.
 */
package com.galdarix.soundpop;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * One worker per requested download; the same StreamResolver instance is read and written by
 * run(), the listener callbacks and every broadcast, which carry it as an extra.
 */
public class DownloadWorker implements Runnable {
	public final StreamResolver task;
	/**
	 * Chooses the file extension, the broadcast code pair, the database type (1 or 0) and the sign
	 * of the notification id.
	 */
	public final boolean isAudio;
	private final Context context;
	private final NotificationManagerCompat notificationManager;
	private final DownloadQueueService service;
	public final int requestId;
	String downloadUrl;
	/**
	 * Last total reported by the progress callback, or task.latency when the library reports -1;
	 * saved with the partial entry on final failure.
	 */
	long totalBytes;
	long downloadedBytes = 0;
	/**
	 * Formatted total size, computed once on the first progress callback and reused in every later
	 * update.
	 */
	String sizeText;
	OutputStream outputStream = null;
	boolean errorShown = false;
	/**
	 * Created at the start of run(); progress callbacks format with it, so it must exist before
	 * the download starts.
	 */
	DecimalFormat sizeFormat;
	/**
	 * Built lazily by the first progress callback and then reused, so each update replaces the
	 * same notification instead of creating a new one.
	 */
	NotificationCompat.Builder progressBuilder = null;
	private File outputFile;
	/**
	 * Volatile because the listener callbacks clear it while the polling loop in run() reads it on
	 * the worker thread.
	 */
	private volatile boolean downloading = false;
	/**
	 * Set only by the final error callback; a non-null value after the polling loop makes run()
	 * skip saving and tagging.
	 */
	private Exception lastError = null;
	private boolean cancelled = false;
	/**
	 * Set at the start of run() and cleared in its finally block; cancel() interrupts it.
	 */
	private Thread workerThread;
	/**
	 * Timestamp of the last notification update, used to limit notification refreshes to one per
	 * second.
	 */
	private long lastProgressTime = 0;
	/**
	 * Counts automatic restarts in the error callback; at most 3 happen before the failure is
	 * reported.
	 */
	private int retryCount = 0;
	/**
	 * Stays -1 until FileDownloader returns an id for the started task.
	 */
	public int downloadId = -1;

	/**
	 * Only stores references; nothing is shown or downloaded until markQueued() or run() is
	 * called.
	 */
	DownloadWorker(StreamResolver task, boolean isAudio, Context context, DownloadQueueService service, int requestId) {
		this.task = task;
		this.isAudio = isAudio;
		this.context = context;
		this.notificationManager = NotificationManagerCompat.from(context);
		this.service = service;
		this.requestId = requestId;
	}

	// Picks a free file name in the download folder, appending a counter on collisions
	private File buildOutputFile(String base, String extension) {
		String folder = AppUtils.getDownloadFolder(context);
		// Removes every run of characters outside the allowed set, appends two resource strings
		// and the extension, then replaces a second set of characters (pipes, quotes, brackets,
		// slashes and others) with another resource string.
		String safeName = (base.replaceAll("[^\\w\\s.-\\[\\]()]+", AppState.empty)
				+ StringResources.getLocalizedString(context, R.string.ResultedSpecialisedBrotherhoodMaximum) + extension)
				.replaceAll("[|?*<\":>+\\[\\]/'\\\\]", StringResources.getLocalizedString(context, R.string.SynthesisedCareerInclusionAustraliain));
		File f = new File(folder + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + safeName);
		// Counter appended on collisions; it rises 1, 2, 3… until a name that does not exist yet
		// is found.
		int n = 0;
		while (f.exists()) {
			n++;
			// Drops the last four characters of safeName, inserts n between two resource strings,
			// then re-adds the separator and extension, so each retry differs from the base name
			// only by the counter.
			f = new File(folder + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited)
					+ safeName.substring(0, safeName.length() - 4) + StringResources.getLocalizedString(context, R.string.BandBreachNinethe)
					+ n + StringResources.getLocalizedString(context, R.string.AsiaHereStoresPhysical) + StringResources.getLocalizedString(context, R.string.ResultedSpecialisedBrotherhoodMaximum) + extension);
		}
		// Missing parent folders are created here; a failure is only printed and the file is still
		// returned.
		File parent = f.getParentFile();
		try {
			if (!parent.exists())
				parent.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Files whose name ends with one resource-defined extension go through TagWriter; all others
	 * go through jaudiotagger. Every Exception and Error is printed, not thrown, and the finally
	 * block always creates a FileScanner, so the file is scanned even when tagging fails.
	 */
	public void writeMetadata(Context appContext, File audioFile, StreamResolver task, Bitmap coverArt, SongInfo songInfo) {
		try {
			if (audioFile.getName().endsWith(StringResources.getLocalizedString(appContext, R.string.NovemberToiFactEdinburgh))) {
				saveWithTagWriter(audioFile, task, coverArt, songInfo);
			} else {
				writeId3Tags(appContext, audioFile, task, coverArt, songInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			new FileScanner(appContext.getApplicationContext(), audioFile);
		}
	}

	/**
	 * Cover, title, album and artist are handed to TagWriter with the file's absolute path; a null
	 * cover passes null bytes.
	 */
	public void saveWithTagWriter(File targetFile, StreamResolver task, Bitmap cover, SongInfo songInfo) throws IOException {
		byte[] coverBytes = null;
		if (cover != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			cover.compress(Bitmap.CompressFormat.PNG, 100, bos);
			coverBytes = bos.toByteArray();
		}
		// Without usable song info, the display name is written as title, album and artist alike.
		if (songInfo != null && songInfo.hasInfo()) {
			new TagWriter(context).writeTags(targetFile.getAbsolutePath(), songInfo.getTitle(), songInfo.getAlbum(), songInfo.getArtist(), coverBytes, AppState.empty);
		} else {
			new TagWriter(context).writeTags(targetFile.getAbsolutePath(), task.displayName, task.displayName, task.displayName, coverBytes, AppState.empty);
		}
	}

	/**
	 * Reads the file with jaudiotagger, replaces the artwork, sets text fields, commits the tag to
	 * disk and then broadcasts code 14 with the task. All library failures propagate to the
	 * caller, which in this class is writeMetadata.
	 */
	public static void writeId3Tags(Context appContext, File audioFile, StreamResolver task, Bitmap coverArt, SongInfo songInfo) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
		// Tells jaudiotagger it runs on Android before any file is read.
		TagOptionSingleton.getInstance().setAndroid(true);
		AudioFile f = AudioFileIO.read(audioFile);
		// Returns the existing tag converted to the default format or a new one; the ID3v2.4 tag
		// is a fallback for a null result.
		Tag tag = f.getTagAndConvertOrCreateAndSetDefault();
		if (tag == null)
			tag = new ID3v24Tag();
		Iterator<TagField> iterator = tag.getFields();
		List<TagField> toBeUpdated = new ArrayList<>();
		while (iterator.hasNext())
			toBeUpdated.add(iterator.next());
		for (int i = 0; i < toBeUpdated.size(); i++) {
			tag.getFields(toBeUpdated.get(i).getId());
		}
		String fileName = audioFile.getName();
		// Fallback title is the file name without its last four characters, so for "song.mp3" it
		// becomes "song".
		String title = fileName.substring(0, fileName.length() - 4);
		if (coverArt != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			coverArt.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] coverBytes = bos.toByteArray();
			// The artwork object is created from the audio file, then its data and MIME type are
			// overwritten with the PNG cover; deleting the old artwork field first leaves exactly
			// one picture.
			Artwork artwork = ArtworkFactory.createArtworkFromFile(audioFile);
			artwork.setBinaryData(coverBytes);
			artwork.setMimeType(StringResources.getLocalizedString(appContext, R.string.EuropeanSpiritRunningPicturesHave));
			tag.deleteArtworkField();
			tag.setField(artwork);
		}
		if (songInfo != null && songInfo.hasInfo()) {
			tag.setField(FieldKey.TITLE, songInfo.getTitle());
			tag.setField(FieldKey.ALBUM, songInfo.getAlbum());
			tag.setField(FieldKey.ARTIST, songInfo.getArtist());
		} else {
			tag.setField(FieldKey.TITLE, title);
			tag.setField(FieldKey.ALBUM, title);
			tag.setField(FieldKey.ARTIST, title);
		}
		// The media type is written as the comment field only when it is non-empty.
		if (task.mediaType != null && !task.mediaType.isEmpty()) {
			tag.setField(FieldKey.COMMENT, task.mediaType);
		}
		tag.setField(FieldKey.BPM, f.getAudioHeader().getBitRate());
		// Value is duration × 2.55 rounded and capped at 255: duration 50 gives 127.5 and rounds
		// to 128, 100 gives 255, 200 gives 510 and is capped at 255.
		if (task.duration > 0) {
			int ratingValue = Math.round(task.duration * 2.55f);
			if (ratingValue > 255)
				ratingValue = 255;
			tag.setField(FieldKey.RATING, String.valueOf(ratingValue));
		}
		Iterator<TagField> iterator1 = tag.getFields();
		while (iterator1.hasNext()) {
			TagField field = iterator1.next();
		}
		// commit() writes the modified tag back into the file on disk.
		f.setTag(tag);
		f.commit();
		task.attempts = (int) f.getAudioHeader().getBitRateAsNumber();
		Intent localIntent = new Intent(StringResources.getLocalizedString(appContext, R.string.AbruptlyRepublicsRuleThatTraditional));
		localIntent.putExtra(StringResources.getLocalizedString(appContext, R.string.AustraliaBiasOrganisationsWar), task);
		localIntent.putExtra(StringResources.getLocalizedString(appContext, R.string.InterventionGivenRestrictingAffectedThem), 14);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);
	}

	/**
	 * Shown for a task that is waiting to run; broadcasts code 1 for audio and 2 otherwise.
	 */
	private void showQueuedNotification() {
		PendingIntent emptyIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
			.setContentTitle(task.displayName)
			.setContentText(StringResources.getLocalizedString(context, R.string.PrerecordedWillWartornReasonable))
			.setContentIntent(emptyIntent)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(false)
			.setPriority(NotificationCompat.PRIORITY_HIGH);
		// Audio uses randomKey as the notification id and other media uses its negative, so both
		// kinds for the same key stay apart; key 42 gives 42 or -42.
		notificationManager.notify(isAudio ? task.randomKey : -task.randomKey, builder.build());
		// Notify listeners via local broadcast
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 1 : 2);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Called twice by run(): at start and again once a URL is known; broadcasts code 11 for audio
	 * and 12 otherwise.
	 */
	private void showDownloadingNotification() {
		PendingIntent emptyIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
			.setContentTitle(task.displayName)
			.setContentText(StringResources.getLocalizedString(context, R.string.ParticipantsaExamplesPart))
			.setContentIntent(emptyIntent)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(false)
			.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationManager.notify(isAudio ? task.randomKey : -task.randomKey, builder.build());
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 11 : 12);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Removes the progress notification, broadcasts code 9 or 10 and deletes the partial file. It
	 * can run more than once for one download (cancel(), the paused callback, the interrupted
	 * path); deleting a file already gone just returns false.
	 */
	private void showCancelledNotification() {
		notificationManager.cancel(isAudio ? task.randomKey : -task.randomKey);
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 9 : 10);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		// Delete partial output file on cancellation
		if (outputFile != null) {
			try {
				outputFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts an error notification that opens ErrorActivity with the message, broadcasts code 7 or
	 * 8 with the message, and sends the task back to DownloadQueueService with the same code.
	 */
	private void showErrorNotification(String error) {
		errorShown = true;
		Intent errorIntent = new Intent(context, ErrorActivity.class);
		errorIntent.putExtra(StringResources.getLocalizedString(context, R.string.OnwardsHammersmithArabicProposed), error);
		// A random request code gives each error its own PendingIntent; with a fixed code, Android
		// would reuse an earlier matching PendingIntent and keep its old message extra.
		PendingIntent errorPi = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), errorIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
			.setContentTitle(task.displayName)
			.setContentText(StringResources.getLocalizedString(context, R.string.MillstreetUntilEnsureAdvantage)
				+ StringResources.getLocalizedString(context, R.string.NinthMetalCalledContinue)
				+ AppState.space + error)
			.setContentIntent(errorPi)
			.setSmallIcon(android.R.drawable.stat_sys_warning)
			.setOngoing(false)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(StringResources.getLocalizedString(context, R.string.MillstreetUntilEnsureAdvantage)
					+ StringResources.getLocalizedString(context, R.string.NinthMetalCalledContinue)
					+ AppState.space + error))
			.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationManager.notify(isAudio ? task.randomKey : -task.randomKey, builder.build());
		task.artist = StringResources.getLocalizedString(context, R.string.OnwardsHammersmithArabicProposed);
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 7 : 8);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.OnwardsHammersmithArabicProposed), error);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		// Hand the task back to the service
		task.connectionRef = null;
		Intent serviceIntent = new Intent(context, DownloadQueueService.class);
		serviceIntent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		serviceIntent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 7 : 8);
		// startService can throw, for example when the app may not start services from the
		// background; the exception is only printed.
		try {
			context.startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The notification is refreshed at most once per 1000 ms, but the broadcast with name, query,
	 * key, percent and size text is sent on every call. For example, 5,242,880 downloaded bytes
	 * format as 5 MB against the total text in size.
	 */
	private void updateProgress(NotificationCompat.Builder builder, int percent, StreamResolver task, int total, long downloaded, String size) {
		if (System.currentTimeMillis() - lastProgressTime > 1000) {
			lastProgressTime = System.currentTimeMillis();
			builder.setProgress(100, percent, false)
				.setContentText(sizeFormat.format(downloaded / 1024f / 1024f) + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited)
				+ size + AppState.space + StringResources.getLocalizedString(context, R.string.BandBreachNinethe) + percent
				+ StringResources.getLocalizedString(context, R.string.TechnologyVenueEveryTennisCourse)
				+ StringResources.getLocalizedString(context, R.string.AsiaHereStoresPhysical)).setOngoing(false)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(sizeFormat.format(downloaded / 1024f / 1024f) + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited)
						+ size + AppState.space + StringResources.getLocalizedString(context, R.string.BandBreachNinethe)
						+ percent + StringResources.getLocalizedString(context, R.string.TechnologyVenueEveryTennisCourse)
						+ StringResources.getLocalizedString(context, R.string.AsiaHereStoresPhysical)))
				.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationManager.notify(isAudio ? task.randomKey : -task.randomKey, builder.build());
		}
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.WhatsBelgiumSemifinalHosting), task.displayName);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes), task.query);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.PlacedAnnounceThisApresFollowing), task.randomKey);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.ReachRefusedExpanded), percent);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AnotherFollowingWaves), sizeFormat.format(downloaded / 1024f / 1024f) + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + size);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 3 : 4);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Replaces the progress notification with an auto-cancelling one whose tap opens the file
	 * through ACTION_VIEW. It broadcasts code 5 or 6 and hands the task back to the service with
	 * the same code.
	 */
	private void showCompleteNotification() {
		notificationManager.cancel(isAudio ? task.randomKey : -task.randomKey);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
			.setContentTitle(task.displayName)
			.setContentText(StringResources.getLocalizedString(context, R.string.EasierExamplesEarly))
			.setProgress(0, 0, false)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(false)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
		Intent completeIntent = new Intent(Intent.ACTION_VIEW);
		completeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The content URI plus FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the
		// file; the MIME type resource depends on isAudio.
		Uri uri = AppUtils.getUriForFile(context, outputFile);
		completeIntent.setDataAndType(uri, isAudio ? StringResources.getLocalizedString(context, R.string.OriginalLatviasLoveOthersProcedure) : StringResources.getLocalizedString(context, R.string.ChangedTiedUkrainetheSingle));
		builder.setContentIntent(PendingIntent.getActivity(context, 0, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setAutoCancel(true);
		notificationManager.notify(isAudio ? task.randomKey : -task.randomKey, builder.build());
		Intent intent = new Intent(StringResources.getLocalizedString(context, R.string.AbruptlyRepublicsRuleThatTraditional));
		intent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		intent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 5 : 6);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		// Hand the task back to the service
		task.connectionRef = null;
		Intent serviceIntent = new Intent(context, DownloadQueueService.class);
		serviceIntent.putExtra(StringResources.getLocalizedString(context, R.string.AustraliaBiasOrganisationsWar), task);
		serviceIntent.putExtra(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), isAudio ? 5 : 6);
		try {
			context.startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the waiting notification; meant for a worker that has not started run() yet.
	 */
	public void markQueued() {
		showQueuedNotification();
	}

	// Called after a finished download to tag the file and scan it
	public void loadCoverAndWrite() {
		try {
			if (isAudio) {
				// The cover path is taken only when cover art is enabled and either an album or a
				// cover URL is present; otherwise tags are written without a picture.
				if (AppUtils.isCoverArtEnabled(context) && (StringUtils.isNotEmpty(task.album) || StringUtils.isNotEmpty(task.coverUrl))) {
					SongInfo songInfo = new SongInfo(task.displayName);
					// When coverUrl is empty or lacks a resource-defined substring, a URL built
					// from the query is tried, and it replaces coverUrl only if NetworkHelper
					// reports it as found.
					if (StringUtils.isEmpty(task.coverUrl) || StringUtils.isNotEmpty(task.coverUrl) && !task.coverUrl.contains(StringResources.getLocalizedString(context, R.string.LuluOutsideContentWhoMillion))) {
						String covUrl = String.format(StringResources.getLocalizedString(context, R.string.NotablyHeartRecognitionBehindLeandros), task.query);
						if (NetworkHelper.isNotNotFound(covUrl))
							task.coverUrl = covUrl;
					}
					// Copies the field into a local so the anonymous Target and its threads use
					// the file chosen at this moment.
					File outputFile = this.outputFile;
					// Picasso keeps only a weak reference to a Target, so the callback is also
					// stored in DownloadQueueService.tasks and removed again by whichever callback
					// finishes.
					Target callback = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							final Target target = this;
							// Picasso delivers Target callbacks on the main thread, so tag writing
							// and file I/O move to a new thread.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									writeMetadata(context, outputFile, task, bitmap, songInfo);
									DownloadQueueService.tasks.remove(target);
								}
							});
							thread.start();
						}
						@Override
						public void onBitmapFailed(Exception e, Drawable errorDrawable) {
							final Target target = this;
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									// On a failed image load the file is only scanned; no tags are
									// written.
									new FileScanner(context, outputFile);
									DownloadQueueService.tasks.remove(target);
								}
							});
							thread.start();
							e.printStackTrace();
						}
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
						}
					};
					// Picasso requires into(Target) to be called on the main thread, hence the
					// post to the main looper.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadQueueService.tasks.add(callback);
							Picasso.get()
								.load(StringUtils.isEmpty(task.coverUrl) ? task.album : task.coverUrl)
								.into(callback);
						}
					});
				} else {
					// Without a cover, tags are written synchronously on the calling thread, which
					// for run() is the worker thread.
					SongInfo songInfo = new SongInfo(task.displayName);
					writeMetadata(context, outputFile, task, null, songInfo);
				}
			} else {
				// Non-audio files are not tagged, only scanned.
				new FileScanner(context, outputFile);
			}
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			new FileScanner(context, outputFile);
		}
	}

	/**
	 * Sets the flag, interrupts the worker and removes the notification at once. run()'s checks
	 * and polling loop then throw InterruptedException within about 100 ms, and its finally block
	 * deletes the partial file.
	 */
	public void cancel() {
		this.cancelled = true;
		if (workerThread != null)
			workerThread.interrupt();
		showCancelledNotification();
	}

	/**
	 * Reads the worker thread's interrupt status without clearing it; called only from run(),
	 * where workerThread has been set.
	 */
	public boolean isCancelled() {
		return workerThread.isInterrupted() || cancelled;
	}

	public void setWorkerThread(Thread thread) {
		this.workerThread = thread;
	}

	@Override
	public void run() {
		setWorkerThread(Thread.currentThread());
		// FileDownloader's service is moved to the foreground with this notification under id 1;
		// every worker uses the same id, so they replace one another's notification.
		Notification temporaryNotification = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(StringResources.getLocalizedString(context, R.string.app_name))
			.setContentText(StringResources.getLocalizedString(context, R.string.ItsNeedFinalbecauseBezenconLeft))
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
			.build();
		FileDownloader.getImpl().insureServiceBind().startForeground(1, temporaryNotification);
		sizeFormat = new DecimalFormat(StringResources.getLocalizedString(context, R.string.AbbaStatingEventFireworksPolitical));
		showDownloadingNotification();
		try {
			// A saved entry exists only after an earlier final download error; it holds the old
			// file path and URL so the download can continue.
			StreamResolver cached = MusicDatabase.getInstance(context).findSong(task.query, isAudio ? 1 : 0);
			// In direct mode the task's own stream URL is used only if probing returns a positive
			// length; otherwise downloadUrl stays empty and the exception below is thrown.
			if (Settings.getInstance(context).preferDirect) {
				if (NetworkHelper.probeContentLength(task.streamUrl, true, false, null, 10) > 0) {
					downloadUrl = task.streamUrl;
					outputFile = buildOutputFile(task.displayName, StringResources.getLocalizedString(context, R.string.SmsIssuesUse));
				}
			} else {
				// Check cache first
				if (cached != null) {
					if (isAudio)
						outputFile = new File(cached.mime);
					else
						outputFile = new File(cached.extra);
					MusicDatabase.getInstance(context).deleteSong(cached);
					long length = NetworkHelper.probeContentLength(cached.streamUrl, false, true, null, 50);
					if (length > 0) {
						downloadUrl = cached.streamUrl;
						task.latency = length;
					}
				}
				if (isCancelled()) throw new InterruptedException();
				// No usable URL yet — resolve one
				if (StringUtils.isEmpty(downloadUrl)) {
					if (isAudio) {
						// When a forced step differs from the last successful one, the stream URL
						// is dropped so resolution runs again.
						if (task.forcedStep >= 0 && task.lastSuccessStep != task.forcedStep)
							task.streamUrl = null;
						// Resolution runs when there is no stream URL or probing it returns -1.
						// Step statistics are saved whether or not runSteps succeeds.
						if (StringUtils.isEmpty(task.streamUrl) || (StringUtils.isNotEmpty(task.streamUrl) && NetworkHelper.probeContentLength(task.streamUrl, false, false, null, 50) == -1)) {
							task.maxAttempts = 3;
							if (task.runSteps(LocalBroadcastManager.getInstance(context), context, false))
								downloadUrl = task.streamUrl;
							task.saveStepStats(context);
						} else {
							downloadUrl = task.streamUrl;
						}
						// Step 4 gets the extension that writeMetadata later routes to TagWriter;
						// other steps get the default audio extension.
						if (task.lastSuccessStep == 4)
							outputFile = buildOutputFile(task.displayName, StringResources.getLocalizedString(context, R.string.NovemberToiFactEdinburgh));
						else
							outputFile = buildOutputFile(task.displayName, StringResources.getLocalizedString(context, R.string.SmsIssuesUse));
					} else {
						// The output file is built before page resolution, and resolvedUrl becomes
						// the download URL only if resolveByPage succeeds with the current Wi-Fi
						// and mobile state.
						outputFile = buildOutputFile(task.displayName, StringResources.getLocalizedString(context, R.string.StartingPowerOfficers));
						if (task.resolveByPage(context, NetworkHelper.isWifiConnected(context), NetworkHelper.isMobileConnected(context), task.minStep))
							downloadUrl = task.resolvedUrl;
					}
				}
			}
			if (isCancelled()) throw new InterruptedException();
			if (StringUtils.isEmpty(downloadUrl)) {
				// Caught by the general handler below, which turns the message into an error
				// notification.
				throw new Exception(StringResources.getLocalizedString(context, R.string.DownProgrammesStages));
			}
			showDownloadingNotification();
			// Stores the final path in the task so broadcasts and the service receive it.
			if (isAudio)
				task.mime = outputFile.getAbsolutePath();
			else
				task.extra = outputFile.getAbsolutePath();
			final DownloadWorker worker = this;
			final FileDownloadListener listener = new FileDownloadListener() {
				@Override
				protected void progress(BaseDownloadTask task2, int soFarBytes, int totalBytesFromTask) {
					// The library reports -1 when the total is unknown; task.latency, filled from
					// an earlier probe, is used instead.
					long totalBytesKnown = totalBytesFromTask == -1 ? worker.task.latency : totalBytesFromTask;
					totalBytes = totalBytesKnown;
					long downloadMB = (long)(soFarBytes);
					downloadedBytes = soFarBytes;
					if (progressBuilder == null) {
						sizeText = sizeFormat.format(totalBytesKnown / 1024f / 1024f) + StringResources.getLocalizedString(context, R.string.GreatestSaveCentreMakeCommentators);
						worker.task.sourceId = sizeText;
						progressBuilder = new NotificationCompat.Builder(context, StringResources.getLocalizedString(context, R.string.RankingSemifinalsTakeFeaturesInstance))
							.setContentTitle(worker.task.displayName)
							.setContentText(String.valueOf(0) + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + sizeText)
								.setProgress(100, 0, true)
								.setSmallIcon(android.R.drawable.stat_sys_download)
								.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(String.valueOf(0) + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + sizeText))
								.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
					}
					// Example: 3,000,000 of 12,000,000 bytes gives 25; with no known total the
					// percent stays 0.
					int percent = totalBytesKnown > 0 ? (int)((soFarBytes / (double) totalBytesKnown) * 100) : 0;
					// The raw byte count is passed; updateProgress converts it to megabytes for
					// display.
					worker.updateProgress(progressBuilder, percent, worker.task, isAudio ? 3 : 4, downloadMB, sizeText);
				}

				@Override
				protected void pending(BaseDownloadTask task2, int soFarBytes, int totalBytesFromTask) {
				}

				@Override
				protected void warn(BaseDownloadTask task2) {
				}

				@Override
				protected void completed(BaseDownloadTask task2) {
					showCompleteNotification();
					downloading = false;
				}

				@Override
				protected void error(BaseDownloadTask task2, Throwable throwable) {
					// The first three errors restart the same task through reuse() and start()
					// without reporting; only the fourth error reaches the code below.
					if (retryCount < 3) {
						retryCount++;
						task2.reuse();
						task2.start();
						return;
					}
					throwable.printStackTrace();
					// Saves path, sizes, URL and cover source so a later run() finds this entry
					// through findSong and continues from it.
					MusicDatabase.getInstance(context).saveSong(task.query, outputFile.getAbsolutePath(), task.displayName, isAudio ? 1 : 0, totalBytes, downloadedBytes, downloadUrl, (task.coverUrl != null && !task.coverUrl.isEmpty()) ? task.coverUrl : task.album);
					lastError = new Exception(throwable);
					worker.task.lastError = lastError;
					if (throwable instanceof UnknownHostException) {
						showErrorNotification(StringResources.getLocalizedString(context, R.string.RandomCorrectlyTrendInauguration));
					} else {
						// Sets a source flag only when nothing was downloaded and resolution had
						// succeeded at step 0.
						if (downloadedBytes == 0 && task.lastSuccessStep == 0)
							AppUtils.setSourceFlag(context, 0, true);
						showErrorNotification(throwable.getMessage());
					}
					// Releases the polling loop in run(); lastError is already set, so run()
					// returns without saving.
					downloading = false;
				}

				@Override
				protected void paused(BaseDownloadTask task2, int soFarBytes, int totalBytesFromTask) {
					// A paused download is treated as a cancellation, so run()'s finally block
					// deletes the file.
					showCancelledNotification();
					downloading = false;
					cancelled = true;
				}
			};
			if (isCancelled()) throw new InterruptedException();
			// set before the start: a download that ends at once clears it from its callback
			downloading = true;
			// Starts the transfer to outputFile with progress callbacks at most every 150 ms; the
			// download URL is also sent as the value of one request header.
			downloadId = FileDownloader.getImpl().create(downloadUrl)
					.setPath(outputFile.getAbsolutePath())
					.setListener(listener)
					.setCallbackProgressMinInterval(150)
					.addHeader(StringResources.getLocalizedString(context, R.string.TapesTextParticular), downloadUrl)
					.addHeader(StringResources.getLocalizedString(context, R.string.PrixTraditionalDownSponsoredMany),
						StringResources.getLocalizedString(context, R.string.InternationallyWhatsVishesControl))
					.start();
			// Blocks the worker thread until a callback clears downloading, checking for
			// cancellation every 100 ms.
			while (downloading) {
				Thread.sleep(100);
				if (isCancelled()) throw new InterruptedException();
			}
			// Errors and cancellations were already reported by their callbacks, so nothing is
			// saved or tagged.
			if (cancelled || lastError != null) return;
			// Records the finished file in the database table matching its media type before
			// tagging starts.
			if (isAudio) {
				MusicDatabase.getInstance(context).savePlaylistEntry(task.query, outputFile.getAbsolutePath(), task.displayName);
			} else {
				MusicDatabase.getInstance(context).saveAlbumEntry(task.query, outputFile.getAbsolutePath(), task.displayName);
			}
			loadCoverAndWrite();
		} catch (InterruptedException e) {
			// Reached from the cancellation checks or an interrupted sleep.
			e.printStackTrace();
			showCancelledNotification();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			showErrorNotification(StringResources.getLocalizedString(context, R.string.RandomCorrectlyTrendInauguration));
		} catch (Exception e) {
			e.printStackTrace();
			showErrorNotification(e.getMessage());
		} finally {
			// Runs on every exit path. After a cancellation it deletes the output file and a
			// companion file whose name is the output path plus two resource strings.
			workerThread = null;
			if (cancelled && outputFile != null) {
				try {
					outputFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				File imgFile = new File(outputFile.getAbsolutePath()
						+ StringResources.getLocalizedString(context, R.string.ResultedSpecialisedBrotherhoodMaximum)
						+ StringResources.getLocalizedString(context, R.string.TenOverOffice));
				try {
					imgFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
