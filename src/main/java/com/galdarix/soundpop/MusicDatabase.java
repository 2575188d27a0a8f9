/*
 * Keeps two SQLite tables behind one lazily created helper: a playlist table of entries looked up
 * by title, each holding a url (in the artist column) and an album value, and a history table of
 * songs whose position column acts as a switch between 1 and any other value. Table and column
 * names, SQL templates and selection fragments all come from string resources, so initColumnNames
 * must run before any SQL is built; the constructor does this. Adding to either table is an
 * upsert: a query by title decides between update and insert. getPlaylistItems, getHistoryItems
 * and findSong turn rows back into StreamResolver objects, using the position value to choose
 * which slot receives the artist column.
 */
package com.galdarix.soundpop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class MusicDatabase extends SQLiteOpenHelper {

    /**
     * Application context supplied by getInstance; every resource lookup for names and SQL goes
     * through it.
     */
    private final Context context;
    /**
     * Helper built on the first getInstance call; the data methods open databases through this
     * field, which is this same object once it exists.
     */
    private static MusicDatabase instance;
    /**
     * Sort direction text appended after the timestamp column when reading the playlist; loaded
     * together with the names in initColumnNames.
     */
    private String orderClause;

    /**
     * Schema version handed to SQLiteOpenHelper; opening a file stored with a lower version runs
     * onUpgrade with that older number.
     */
    private static int DATABASE_VERSION = 3;
    /**
     * Table and column names read from string resources; they stay null until initColumnNames
     * runs, and every query and statement below concatenates them into its SQL.
     */
    private String historyTable, playlistTable;
    private String idColumn, genreColumn, positionColumn, playCountColumn;
    private String durationColumn, pathColumn, titleColumn, yearColumn;
    private String artistColumn, timestampColumn, albumColumn, flagColumn;

    /**
     * The database file name comes from a resource, and null selects the default cursor factory.
     * Names are loaded here, so they are ready before the helper first opens the file and calls
     * onCreate or onUpgrade.
     */
    private MusicDatabase(Context context) {
        super(context, StringResources.getLocalizedString(context, R.string.BecauseShineContributingPyrotechnicsDedicated), null, DATABASE_VERSION);
        this.context = context;
        initColumnNames();
    }

    /**
     * Get singleton instance
     * @param context Context
     * @return instance
     */
    public static synchronized MusicDatabase getInstance(Context context) {
        // The method is synchronized, so two threads cannot both see null and build two helpers.
        // Storing the application context keeps the singleton from holding on to the caller's
        // activity.
        if (instance == null) {
            instance = new MusicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * initialise DB table column names
     */
    private void initColumnNames() {
        // Checking one field stands for the whole set because all names are assigned together;
        // repeat calls, such as the one in onCreate, return without reloading.
        if (playlistTable == null) {
            playlistTable = StringResources.getLocalizedString(context, R.string.GermanDontCoordinateHimExists);
            historyTable = StringResources.getLocalizedString(context, R.string.SublogoConceptUnlessColosseum);
            idColumn = StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes);
            titleColumn = StringResources.getLocalizedString(context, R.string.NominatesLeastBannedNow);
            artistColumn = StringResources.getLocalizedString(context, R.string.ArenaOutcomeAcknowledge);
            pathColumn = StringResources.getLocalizedString(context, R.string.WhatsBelgiumSemifinalHosting);
            timestampColumn = StringResources.getLocalizedString(context, R.string.JamalaMustFactorAccompaniedDoes);
            positionColumn = StringResources.getLocalizedString(context, R.string.LordisDidAzerbaijanthereRelativelyPas);
            durationColumn = StringResources.getLocalizedString(context, R.string.AnotherFollowingWaves);
            playCountColumn = StringResources.getLocalizedString(context, R.string.OnlyStudySubmissionLuxembourg);
            genreColumn = StringResources.getLocalizedString(context, R.string.CallYearsRepublics);
            yearColumn = StringResources.getLocalizedString(context, R.string.SelectionsThemException);
            flagColumn = StringResources.getLocalizedString(context, R.string.CorruptionAppearsWhenCompetitors);
            albumColumn = StringResources.getLocalizedString(context, R.string.EitherGainSwitzerlandtheAimedOirt);

            playlistTable = StringResources.getLocalizedString(context, R.string.GermanDontCoordinateHimExists);
            historyTable = StringResources.getLocalizedString(context, R.string.SublogoConceptUnlessColosseum);
            yearColumn = StringResources.getLocalizedString(context, R.string.SelectionsThemException);
            genreColumn = StringResources.getLocalizedString(context, R.string.CallYearsRepublics);
            flagColumn = StringResources.getLocalizedString(context, R.string.CorruptionAppearsWhenCompetitors);

            // Direction text used in getPlaylistItems' ordering, placed after the timestamp column
            // and a space.
            orderClause = StringResources.getLocalizedString(context, R.string.ConfirmedUnlikelyFinalbecause);
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // With the guard in initColumnNames this call does nothing once the constructor has run.
        initColumnNames();

        // The playlist template is formatted with seven names in this order: table, id, title,
        // path, artist, timestamp, album. The placeholders in the resource must follow the same
        // order.
        String sqlPlaylist = String.format(
                StringResources.getLocalizedString(context, R.string.WomenRankingLarger),
                playlistTable, idColumn, titleColumn, pathColumn, artistColumn, timestampColumn, albumColumn
        );

        // The history template takes eleven names: table, id, title, position, artist, duration,
        // play count, path, genre, year, flag. onUpgrade repeats this exact call, so any change to
        // the argument list must be made in both places.
        String sqlHistory = String.format(
                StringResources.getLocalizedString(context, R.string.SanremoStatesPreparationsLeaveTwosecond),
                historyTable, idColumn, titleColumn, positionColumn, artistColumn, durationColumn,
                playCountColumn, pathColumn, genreColumn, yearColumn, flagColumn);

        // SQLiteOpenHelper runs onCreate inside a transaction, so both statements are applied
        // together with the version change.
        db.execSQL(sqlPlaylist);
        db.execSQL(sqlHistory);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Conditions are checked from the newest step to the oldest. A file at version 1 runs both
        // blocks, and one at version 2 runs only this first block. onCreate then runs after every
        // upgrade.
        if (oldVersion < 3) {
            // The statement text is a resource followed by a space and the history table name.
            String sqlAlter = StringResources.getLocalizedString(context, R.string.WithdrawalJordanianThisYourAudiencesince)
                    + AppState.space + historyTable;
            db.execSQL(sqlAlter);
        }
        if (oldVersion < 2) {
            String sqlHistory = String.format(
                    StringResources.getLocalizedString(context, R.string.SanremoStatesPreparationsLeaveTwosecond),
                    historyTable, idColumn, titleColumn, positionColumn, artistColumn, durationColumn,
                    playCountColumn, pathColumn, genreColumn, yearColumn, flagColumn);
            db.execSQL(sqlHistory);
        }
        // Re-runs both schema statements after the version-specific steps, whatever the old
        // version was.
        onCreate(db);
    }

    /**
     * retrieve all items from the playlist table
     * @return list of song items
     */
    ArrayList<StreamResolver> getPlaylistItems() {
        ArrayList<StreamResolver> playlistItems = new ArrayList<>();
        SQLiteDatabase db = instance.getReadableDatabase();
        // Reads title, path, artist and album from every playlist row, sorted by the timestamp
        // column in the direction held in orderClause. Indexes 0 to 3 below follow this column
        // order.
        Cursor cursor = db.query(
                playlistTable,
                new String[]{
                        titleColumn, pathColumn, artistColumn, albumColumn
                },
                null, null, null, null,
                timestampColumn + AppState.space + orderClause
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {

                // Each row adds one item per non-null value. A set artist gives an item with the
                // artist slot filled, and a set album gives one with the album slot filled. A row
                // with both values yields two items, and a row with neither yields none.
                if (cursor.getString(2) != null) {
                    playlistItems.add(new StreamResolver(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            null));
                }

                if (cursor.getString(3) != null) {
                    playlistItems.add(new StreamResolver(
                            cursor.getString(0),
                            cursor.getString(1),
                            null,
                            cursor.getString(3)));
                }

            } while (cursor.moveToNext());
        }

        // Closing after the loop releases the cursor on both the empty and the non-empty path.
        if (cursor != null) {
            cursor.close();
        }
        return playlistItems;
    }

    /**
     * get sorted history items
     * @return list of history items
     */
    ArrayList<StreamResolver> getHistoryItems() {
        ArrayList<StreamResolver> historyItems = new ArrayList<>();
        SQLiteDatabase db = instance.getReadableDatabase();
        // Reads eight history columns ordered by the id column, ascending by SQL default. Indexes
        // 0 to 7 below are title, path, artist, position, duration, play count, genre and flag.
        Cursor cursor = db.query(
                historyTable,
                new String[]{
                        titleColumn, pathColumn, artistColumn, positionColumn,
                        durationColumn, playCountColumn, genreColumn,
                        flagColumn
                },
                null, null, null, null, idColumn
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                StreamResolver song;
                // the position column decides which constructor slot gets the artist value
                if (cursor.getInt(3) == 1) {
                    // Position 1 puts the artist value in the third constructor argument and the
                    // genre value in streamUrl.
                    song = new StreamResolver(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), null);
                    song.preferred = true;
                    // The duration column becomes latency, the play count becomes delay, and the
                    // flag column becomes album.
                    song.latency = cursor.getInt(4);
                    song.delay = cursor.getInt(5);
                    song.streamUrl = cursor.getString(6);
                    song.album = cursor.getString(7);
                    // width is delay as a percentage of latency, truncated toward zero. For
                    // example, latency 240 and delay 60 give 60/240 = 0.25, times 100 = 25. A
                    // latency of 0 or less gives 0 rather than a value from dividing by zero.
                    song.width = song.latency > 0 ? (int) ((song.delay / (float) song.latency) * 100) : 0;
                    historyItems.add(song);
                } else {
                    // Any position other than 1 puts the artist value in the fourth argument and
                    // the genre value in resolvedUrl. Both branches mark the song preferred.
                    song = new StreamResolver(cursor.getString(0), cursor.getString(1),
                            null, cursor.getString(2));
                    song.preferred = true;
                    song.latency = cursor.getInt(4);
                    song.delay = cursor.getInt(5);
                    song.resolvedUrl = cursor.getString(6);
                    song.album = cursor.getString(7);
                    song.width = song.latency > 0 ? (int) ((song.delay / (float) song.latency) * 100) : 0;
                    historyItems.add(song);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return historyItems;
    }

    /**
     * save entry for single item in playlist
     * @param title Stream title
     * @param url Stream url
     * @param path File path
     */
    void savePlaylistEntry(String title, String url, String path) {
        // Looks up ids of rows whose title equals the argument. The selection is the title column
        // followed by two resource fragments, and the title is bound as the only selection
        // argument.
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(playlistTable,
                new String[]{idColumn},
                titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}, null, null, null);
        // On a match only the artist column is set to url; path and timestamp keep their old
        // values, and every row with that title is updated. Otherwise a row is inserted with the
        // current time in milliseconds, which getPlaylistItems sorts by.
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(artistColumn, url); // url
            // The read cursor is closed in each branch before the writable database is fetched and
            // written.
            cursor.close();
            SQLiteDatabase mDatabase = instance.getWritableDatabase();
            mDatabase.update(playlistTable, values, titleColumn
                    + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                    + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title});
        } else {
            ContentValues values = new ContentValues();
            values.put(titleColumn, title);
            values.put(artistColumn, url); // url
            values.put(pathColumn, path);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            SQLiteDatabase mDatabase = instance.getWritableDatabase();
            mDatabase.insert(playlistTable, null, values);
        }
    }

    /**
     * save album ID
     * @param title Stream title
     * @param album Album ID
     * @param path Path
     */
    void saveAlbumEntry(String title, String album, String path) {
        // Same upsert as savePlaylistEntry, but writing the album column. A row created here has a
        // null artist, so getPlaylistItems yields only an album item for it until
        // savePlaylistEntry sets the artist.
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(playlistTable,
                new String[]{idColumn},
                titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(albumColumn, album);
            cursor.close();
            SQLiteDatabase mDatabase = instance.getWritableDatabase();
            mDatabase.update(playlistTable, values, titleColumn
                    + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                    + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title});
        } else {
            ContentValues values = new ContentValues();
            values.put(titleColumn, title);
            values.put(albumColumn, album);
            values.put(pathColumn, path);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            SQLiteDatabase mDatabase = instance.getWritableDatabase();
            mDatabase.insert(playlistTable, null, values);
        }
    }

    /**
     * get which values are set for an entry
     * @param title Stream title
     * @return whether the artist and album values are set, boolean[]
     */
    boolean[] getEntryFlags(String title) {
        // Index 0 reports a non-null artist and index 1 a non-null album; both stay false when no
        // row has the title.
        boolean[] boolOptions = new boolean[2];
        boolOptions[0] = false;
        boolOptions[1] = false;
        SQLiteDatabase db = instance.getReadableDatabase();
        // The query text is a resource template formatted with the artist column, album column,
        // table and title column. The same two selection fragments follow, with the title bound.
        Cursor cursor = db.rawQuery(
                String.format(StringResources.getLocalizedString(context, R.string.PlacedMixedLongterm),
                        artistColumn, albumColumn, playlistTable, titleColumn)
                + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title});
        if (cursor.getCount() > 0) {
            // When several rows share a title, only the first returned is inspected.
            cursor.moveToFirst();
            if (cursor.getString(0) != null) {
                boolOptions[0] = true;
            }
            if (cursor.getString(1) != null) {
                boolOptions[1] = true;
            }
        }
        cursor.close();
        return boolOptions;
    }

    /**
     * get the artist and album values of an entry
     * @param title File title
     * @return artist and album values
     */
    String[] getEntryValues(String title) {
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(playlistTable,
                new String[] {artistColumn, albumColumn},
                titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}, null, null, null);

        // Both slots start null and stay null when nothing matches.
        String[] fileOptions = new String[2];

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Each row overwrites both slots, so with duplicate titles the last row returned
                // wins.
                do {
                    fileOptions[0] = cursor.getString(0);
                    fileOptions[1] = cursor.getString(1);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileOptions;
    }

    /**
     * delete all playlist entries
     */
    boolean clearAll() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase();
            // A null where clause removes every row and returns the count, so an already empty
            // table gives false; any exception also gives false.
            return db.delete(playlistTable, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * clear the artist value
     * @param title Stream title
     */
    boolean clearArtist(String title) {
        try {
            ContentValues values = new ContentValues();
            // The cast selects the String overload of put, which stores SQL NULL. Afterwards
            // getEntryFlags reports false at index 0 and getPlaylistItems stops producing an
            // artist item for the row. The result is true only when at least one row matched the
            // title.
            values.put(artistColumn, (String) null);
            SQLiteDatabase mdb = instance.getWritableDatabase();
            return mdb.update(playlistTable, values, titleColumn
                    + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                    + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * delete album id
     * @param title Stream title
     */
    boolean clearAlbum(String title) {
        try {
            ContentValues values = new ContentValues();
            // Works like clearArtist but on the album column. The row itself stays, so a row with
            // both values cleared remains in the table yet yields no playlist items.
            values.put(albumColumn, (String) null);
            SQLiteDatabase mdb = instance.getWritableDatabase();
            return mdb.update(playlistTable, values, titleColumn
                    + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                    + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * insert or update a new song object
     * @param title - Song title
     * @param mime - artist column value
     * @param query - path column value
     * @param latency - position column value
     * @param delay - duration column value
     * @param count - play count column value
     * @param resolvedUrl - genre column value
     * @param flags - flag column value
     */
    void saveSong(String title, String mime, String query, int latency,
                  long delay, long count, String resolvedUrl, String flags) {

        // Upsert into history keyed only by title. A match rewrites all eight value columns of
        // every row with that title; otherwise one row is inserted. The latency argument lands in
        // the position column, which getHistoryItems, findSong and deleteSong treat as a
        // 1-or-other switch.
        SQLiteDatabase db = instance.getReadableDatabase();
        Cursor cursor = db.query(historyTable,
                new String[]{idColumn},

                titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put(titleColumn, title);
                values.put(artistColumn, mime);
                values.put(pathColumn, query);
                values.put(positionColumn, latency);
                values.put(durationColumn, delay);
                values.put(playCountColumn, count);
                values.put(genreColumn, resolvedUrl);
                values.put(flagColumn, flags);
                cursor.close();
                SQLiteDatabase mDatabase = instance.getWritableDatabase();
                mDatabase.update(historyTable, values, titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title});
            } else {
                ContentValues values = new ContentValues();
                values.put(titleColumn, title);
                values.put(artistColumn, mime);
                values.put(pathColumn, query);
                values.put(positionColumn, latency);
                values.put(durationColumn, delay);
                values.put(playCountColumn, count);
                values.put(genreColumn, resolvedUrl);
                values.put(flagColumn, flags);
                cursor.close();
                SQLiteDatabase mDatabase = instance.getWritableDatabase();
                mDatabase.insert(historyTable, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * find a single song
     * @param title song name to match
     * @param isPlayerQueue value to match in the position column
     * @return StreamResolver instance OR null
     */
    StreamResolver findSong(String title, int isPlayerQueue) {
        SQLiteDatabase db = instance.getReadableDatabase();
        // The selection joins a title match and a position match, with a resource fragment between
        // them and spaces on both sides. The arguments are the title and isPlayerQueue as text, so
        // 1 becomes "1". The column order differs from getHistoryItems: index 1 is path, 2 is
        // position and 3 is artist.
        Cursor cursor = db.query(historyTable,
                new String[]{
                        titleColumn, pathColumn, positionColumn, artistColumn,
                        durationColumn, playCountColumn, genreColumn,
                        flagColumn
                },
                titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse) + " "
                        + StringResources.getLocalizedString(context, R.string.HotelEstoniaSimply)
                        + " "
                        + positionColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                        + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{title, String.valueOf(isPlayerQueue)},
                null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row is used. The title goes to the one-argument
                // constructor and the path to displayName.
                StreamResolver current = new StreamResolver(cursor.getString(0));
                current.displayName = cursor.getString(1);

                // Position 1 stores the artist value as mime and any other value stores it as
                // extra; deleteSong derives the position back from mime.
                if (cursor.getInt(2) == 1) {
                    current.mime = cursor.getString(3);
                } else {
                    current.extra = cursor.getString(3);
                }

                current.latency = cursor.getInt(4);
                current.delay = cursor.getInt(5);
                current.streamUrl = cursor.getString(6);
                current.album = cursor.getString(7);
                // pageUrl is a resource prefix followed by current.query.
                current.pageUrl = StringResources.getLocalizedString(context, R.string.WelcomingBroadcastertheVisually) + current.query;
                return current;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        // Null means no row matched both title and position, or reading the row threw.
        return null;
    }

    /**
     * Deletes history rows whose title equals item.query, using the same selection as findSong.
     * The position argument is "1" when item.mime is non-empty and "0" when it is null or empty,
     * so a mime of "" deletes that title's position-0 rows.
     */
    void deleteSong(StreamResolver item) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.delete(historyTable, titleColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse) + " "
                + StringResources.getLocalizedString(context, R.string.HotelEstoniaSimply)
                + " "
                + positionColumn + StringResources.getLocalizedString(context, R.string.ControlWhileSometimes)
                + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse), new String[]{item.query, (item.mime == null || item.mime.isEmpty()) ? String.valueOf(0) : String.valueOf(1)});
    }
}
