/*
 * Keeps an SQLite database named KnowNuggets, version 1, with tables Media (remote URL, nugget id,
 * local path), Images (nugget id, local path) and Nuggetseg (key, creation time, class type),
 * which no method here reads or writes. Each method opens the database for one call and closes
 * cursor and database in a finally block, so no connection is held between calls. Most methods
 * keep the handle in the static database field, which all instances share. Queries and writes go
 * through the New Relic SQLiteInstrumentation wrappers. getAllNuggetIds merges nugget ids from
 * Media and Images into one list without duplicates.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineDbHelper extends SQLiteOpenHelper {

    /**
     * Static, so every instance shares it and each call overwrites the handle left by the previous
     * one.
     */
    public static SQLiteDatabase database;

    public OfflineDbHelper(Context context) {
        // Uses the default cursor factory; raising the version number from 1 makes the framework
        // call onUpgrade on existing installs.
        super(context, "KnowNuggets", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // An INTEGER PRIMARY KEY id is filled in automatically on insert; urls is the lookup key
        // for hasMedia and deleteMedia.
        sqLiteDatabase.execSQL("CREATE TABLE Media(id INTEGER PRIMARY KEY,urls TEXT,nugget_id TEXT,local_url TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE Images(id INTEGER PRIMARY KEY,nugget_id TEXT,local_url TEXT);");
        // No primary key, so identical rows can coexist.
        sqLiteDatabase.execSQL("CREATE TABLE Nuggetseg(nkey TEXT,ncreatedAt INTEGER ,classType TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Media");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Images");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Nuggetseg");
        onCreate(sqLiteDatabase);
    }

    public void insertMedia(String url, String nuggetId, String localUrl) {
        try {
            database = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("urls", url);
            contentValues.put("nugget_id", nuggetId);
            contentValues.put("local_url", localUrl);

            // The insert's return value is not examined.
            SQLiteInstrumentation.insert(database,"Media", null, contentValues);

        }
        finally {
            // Closing after each write means the next call reopens the database through the
            // helper.
            if (database != null && database.isOpen())
                database.close();
        }
    }

    public void insertImage(String nuggetId, String localUrl) {
        try {
            database = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("nugget_id", nuggetId);
            contentValues.put("local_url", localUrl);

            SQLiteInstrumentation.insert(database,"Images", null, contentValues);

        }
        finally {
            if (database != null && database.isOpen())
                database.close();
        }
    }

    public void removeImage(String nuggetId){
        try{
            database = getWritableDatabase();
            String [] whereargs= {nuggetId};
            // Removes every Images row for the nugget; nothing constrains a nugget to one row, so
            // several can be deleted at once.
            SQLiteInstrumentation.delete(database, "Images", "nugget_id=?", whereargs);
        }
        finally {
            if (database != null && database.isOpen())
                database.close();
        }
    }

    public void deleteMedia(String url){
        try{
            database = getWritableDatabase();
        String [] whereargs= {url};
        // Deletes each Media row whose urls value equals the argument exactly.
        SQLiteInstrumentation.delete(database, "Media", "urls=?", whereargs);
    }
    finally {
        if (database != null && database.isOpen())
            database.close();
    }
}

    public boolean hasMedia(String url) {
        Cursor cursor= null;
        try{
        String sql = "SELECT * FROM Media WHERE urls =? ";
        String [] selectionargs = new String []{url};
        database = getReadableDatabase();
        cursor = SQLiteInstrumentation.rawQuery(database, sql, selectionargs);
        // Any number of matching rows above zero counts, since urls has no uniqueness constraint.
        return cursor.getCount() > 0;
    }
    finally {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (database != null && database.isOpen())
            database.close();
    }
}

    public boolean hasImage(String nuggetId) {
        Cursor cursor= null;
        try{
            String sql = "SELECT * FROM Images WHERE nugget_id =? ";
            String [] selectionargs = new String []{nuggetId};
            database = getReadableDatabase();
            cursor = SQLiteInstrumentation.rawQuery(database, sql, selectionargs);
            return cursor.getCount() > 0;
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (database != null && database.isOpen())
                database.close();
        }
    }

    public String getMediaLocalUrl(String url) {
        Cursor cursor= null;
        try{
            String sql = "SELECT local_url FROM Media WHERE nugget_id =? ";
            // kept local: the shared field is not updated here
            SQLiteDatabase readableDatabase = getReadableDatabase();
            String [] selectionargs = new String []{url};
            cursor = SQLiteInstrumentation.rawQuery(readableDatabase, sql, selectionargs);
            // Only the first matching row's local_url is returned.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("local_url"));
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (database != null && database.isOpen())
                database.close();
        }
        // Reached when the cursor is empty, so callers get an empty string rather than null for no
        // match.
        return "";
    }

    /**
     * Returns a raw List holding the local_url of every Images row for the nugget, in cursor
     * order; an empty list when none match.
     */
    public List getImageLocalUrls(String url) {
        List localurls = new ArrayList<String>();
        Cursor cursor= null;
        try{
            String [] selectionargs = new String []{url};
            String sql = "SELECT * FROM Images WHERE nugget_id =? ";
            database = getReadableDatabase();
            cursor = SQLiteInstrumentation.rawQuery(database, sql, selectionargs);
            // moveToFirst is false on an empty cursor, so the do-while body never runs for zero
            // rows.
            if (cursor.moveToFirst()) {
                do {
                    localurls.add(cursor.getString(cursor.getColumnIndexOrThrow("local_url")));
                }
                while (cursor.moveToNext());
            }

        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (database != null && database.isOpen())
                database.close();
        }
        return localurls;
    }

    /**
     * Reads Media then Images in two separate open-query-close passes. Example: Media nugget ids
     * [a, a, b] and Images nugget ids [b, c] give {a, b, c}, in HashSet iteration order rather
     * than insertion order.
     */
    public List getAllNuggetIds() {
        Cursor cursor= null;
        List nuggetIds = new ArrayList<String>();
        List image_nuggets = new ArrayList<String>();

        try {
            database = getReadableDatabase();
            String sql = "SELECT * FROM Media";
            cursor = SQLiteInstrumentation.rawQuery(database, sql, null);
            if (cursor.moveToFirst()) {
                do {
                    nuggetIds.add(cursor.getString(cursor.getColumnIndexOrThrow("nugget_id")));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (database != null && database.isOpen())
                database.close();
        }

        // A fresh local handle is needed because the first pass's finally already closed the
        // database.
        SQLiteDatabase imageDatabase = null;
        try {
            imageDatabase = getReadableDatabase();
            String sql = "SELECT * FROM Images";
            cursor = SQLiteInstrumentation.rawQuery(imageDatabase, sql, null);
            if (cursor.moveToFirst()) {
                do {
                    image_nuggets.add(cursor.getString(cursor.getColumnIndexOrThrow("nugget_id")));
                }
                while (cursor.moveToNext());
            }
            // Closed here on success; the finally check on isClosed avoids a second close while
            // still covering a query that throws.
            cursor.close();
            Set<String> nugget_set = new HashSet<>(nuggetIds);
            nugget_set.addAll(image_nuggets);
            // Nuggets present only in Images are included, and duplicates across both tables
            // collapse to one entry.
            nuggetIds = new ArrayList<>(nugget_set);

        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(imageDatabase!= null && imageDatabase.isOpen()){
                imageDatabase.close();
            }
        }

        return nuggetIds;
    }
}
