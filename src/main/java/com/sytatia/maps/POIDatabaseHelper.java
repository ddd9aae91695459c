/*
 * Copies a bundled SQLite database of points of interest from the raw resource "pois" into the
 * app's databases folder, builds a full-text index over its names, and answers name and category
 * searches from it. The constructor runs createDatabase, which copies and indexes only when no
 * openable pois.sqlite exists, then openDatabase, leaving the field db open read-write for search
 * and getPOI. getInstance shares one helper through a static field, and deleteWorkingCopy closes
 * it, deletes the file and clears that field.
 */
package com.sytatia.maps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class POIDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "pois";

    /**
     * Shared helper returned by getInstance. The constructor also assigns it, so constructing
     * directly replaces the shared one.
     */
    private static POIDatabaseHelper instance = null;
    private Context context;
    /**
     * Folder ending in '/' that holds the working copy; each path built from it appends
     * "pois.sqlite".
     */
    private String dbWorkingCopyPath;
    /**
     * Handle read by search and getPOI; createIndices sets it on a fresh copy and openDatabase
     * replaces it.
     */
    private SQLiteDatabase db = null;

    public POIDatabaseHelper(Context context) {

        super(context, DB_NAME, null, 1);

        this.context = context;
        // The copy lies in the databases folder under the app's own data directory. If the package
        // lookup fails it stays "/data/data/", and the copy is written there.
        dbWorkingCopyPath = "/data/data/";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            dbWorkingCopyPath = info.applicationInfo.dataDir + "/databases/";
        } catch (PackageManager.NameNotFoundException e) {
        }

        instance = this;

        // The copy and index step must come before opening. createIndices already leaves db open,
        // and openDatabase closes that handle before replacing it.
        createDatabase();
        openDatabase();
    }

    //Delete the database
    private void deleteDatabase(){

        String myPath = dbWorkingCopyPath + "pois.sqlite";
        File file = new File(myPath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public synchronized void close() {

        if (db != null)
            db.close();

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * The db parameter shadows the field. The handle passed in is closed and the working copy
     * deleted; when that handle was non-null, the file is copied and indexed again and reopened,
     * so the field points at the fresh file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (db != null) {
            db.close();
        }
        deleteDatabase();
        if (db != null) {
            createDatabase();
            openDatabase();
        }
    }

    public void createDatabase() {

        // A file that opens read-only counts as present, so an existing copy is reused as it is
        // and its index is not rebuilt.
        boolean dbExist = checkDatabase();

        if (!dbExist) {
            try {
                copyDatabase();
                createIndices();
            } catch (IOException e) {
                // Only IOException is converted to an Error here, and it propagates out of the
                // constructor. A failed copy or index leaves no pois.sqlite, so the next start
                // copies and indexes again.
                deleteDatabase();
                throw new Error("Error copying database");
            } catch (SQLException e) {
                deleteDatabase();
                throw e;
            }
        }
    }

    /**
     * Runs only right after copyDatabase. Builds an FTS3 table pairing each pois id with its name,
     * so search can MATCH words in names and get ids back.
     */
    private void createIndices() {

        db = SQLiteDatabase.openDatabase(dbWorkingCopyPath + "pois.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        String sqlQuery = "CREATE VIRTUAL TABLE poi_index USING fts3(id INTEGER, name TEXT)";
        db.execSQL(sqlQuery);
        sqlQuery = "INSERT INTO poi_index(id, name) SELECT id, name from pois";
        db.execSQL(sqlQuery);
    }

    private void copyDatabase() throws IOException {

        // mkdirs on the path the context gives for DB_NAME also creates its parent folders, so the
        // databases folder exists before the output stream opens there.
        File file = context.getDatabasePath(DB_NAME);
        file.mkdirs();

        String resPath = context.getPackageName() + ":raw/pois";
        int resourceID = context.getResources().getIdentifier(resPath, null, null);

        String outFileName = dbWorkingCopyPath + "pois.sqlite";
        //Open your local db as the input stream and the empty db as the output stream; both are
        // closed however the copy ends
        try (InputStream myInput = context.getResources().openRawResource(resourceID);
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    private boolean checkDatabase() {

        boolean retVal = false;

        try {
            String myPath = dbWorkingCopyPath + "pois.sqlite";
            // Throws SQLiteException when the file is missing or cannot be opened, which leaves
            // the result false.
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

            if (checkDB != null) {
                checkDB.close();
            }

            retVal = true;

        } catch (SQLiteException e) {
            //database doesn't exist
        }

        return retVal;
    }

    public void openDatabase() throws SQLException {

        String myPath = dbWorkingCopyPath + "pois.sqlite";

        if (db != null)
            db.close();
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public static POIDatabaseHelper getInstance(Context context) {

        // Creates the helper on first use; later calls ignore their context and return the same
        // object.
        if (instance == null)
            instance = new POIDatabaseHelper(context);

        return instance;
    }

    // Returns POIs matching the available search input
    public ArrayList<POI> search(String freeText, String category) {

        final int SEARCH_LIMIT = 200;

        ArrayList<POI> retVal = new ArrayList<POI>();
        ArrayList<String> searchTerms = new ArrayList<String>();
        ArrayList<Integer> poiIDHits = new ArrayList<Integer>();

        String sqlQuery;

        // Free text search
        if (freeText.length() != 0) {

            // Splitting on single spaces and rejoining below reproduces the input minus trailing
            // spaces, which split drops: "old town  " becomes "old town".
            String[] words = freeText.split(" ");

            if (words != null) {

                for (String word : words)
                    searchTerms.add(word);
            }
        }

        // Determine POI IDs matching the search criteria
        if (searchTerms.size() != 0) {

            String freeTextSearchQuery = "";

            for (int i=0; i<searchTerms.size(); i++) {

                if (i > 0)
                    freeTextSearchQuery += " ";

                freeTextSearchQuery += searchTerms.get(i);
            }

            // POIs matching all search terms
            sqlQuery = "SELECT id FROM poi_index WHERE name MATCH ? LIMIT " + SEARCH_LIMIT;
            // FTS3 treats space-separated words in a MATCH as all required, so "old town" finds
            // only names containing both words.
            String[] searchArray = {freeTextSearchQuery};
            Cursor cursor = db.rawQuery(sqlQuery, searchArray);

            while(cursor.moveToNext()) {

                poiIDHits.add(cursor.getInt(0));
            }
            cursor.close();

            // Get matches where the last search term is a prefix
            if (poiIDHits.size() < 20 && freeTextSearchQuery.length() > 2) {         // Minimum search length

                // Runs only when the exact query found fewer than 20 ids and the text is over 2
                // characters. Appending '*' makes only the last word a prefix: "old tow" becomes
                // "old tow*", which can match a name with the words old and town. Ids found by
                // both queries are appended twice.
                sqlQuery = "SELECT id FROM poi_index WHERE name MATCH ? LIMIT " + SEARCH_LIMIT;
                searchArray[0] = freeTextSearchQuery + "*";
                cursor = db.rawQuery(sqlQuery, searchArray);

                while(cursor.moveToNext()) {

                    poiIDHits.add(cursor.getInt(0));
                }
                cursor.close();
            }
        }

        // No search terms, so use the category only
        else if (category != null && category.length() > 0) {

            // Reached only when the free text is empty; hits are limited to rows of that exact
            // category.
            sqlQuery = "SELECT id FROM pois where category = ? limit " + SEARCH_LIMIT;
            Cursor cursor = db.rawQuery(sqlQuery, new String[] {category});

            while(cursor.moveToNext()) {

                poiIDHits.add(cursor.getInt(0));
            }
            cursor.close();
        }

        // Build the POI list
        if (poiIDHits.size() != 0) {

            // Builds an IN list from the collected ids, e.g. ids 4, 9, 4 give "id in(4, 9, 4)"; IN
            // tests membership, so a repeated id still yields one row.
            sqlQuery = "select id, name, category, longitude, latitude from pois p where id in(";

            for (int i=0; i<poiIDHits.size(); i++) {

                if (i != 0)
                    sqlQuery += ", ";

                sqlQuery += poiIDHits.get(i);
            }
            sqlQuery += ")";

            String[] categoryArgs = null;
            // With free text, the category narrows the text hits here; on the category-only path
            // it repeats the earlier filter.
            if (category != null && category.length() > 0) {
                sqlQuery += " and category = ?";
                categoryArgs = new String[] {category};
            }

            // The limit applies before sorting, so which 200 rows come back is not decided by name
            // order.
            sqlQuery += " limit " + SEARCH_LIMIT;

            Cursor cursor = db.rawQuery(sqlQuery, categoryArgs);

            while(cursor.moveToNext()) {

                POI poi = new POI();

                poi.setID(cursor.getInt(0));
                poi.setName(cursor.getString(1));
                poi.setCategory(cursor.getString(2));
                poi.setLongitude(cursor.getDouble(3));
                poi.setLatitude(cursor.getDouble(4));

                retVal.add(poi);
            }
            cursor.close();
        }

        // String.compareTo orders by char values, so uppercase letters sort before lowercase ones.
        Collections.sort(retVal, new SearchResultsComparator());

        return retVal;
    }

    public POI getPOI(int poiID) {

        // Stays null when no row has the given id.
        POI retVal = null;

        String sqlQuery = "select id, name, category, longitude, latitude from pois where id = " + poiID;

        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToNext()) {

            retVal = new POI();
            retVal.setID(cursor.getInt(0));
            retVal.setName(cursor.getString(1));
            retVal.setCategory(cursor.getString(2));
            retVal.setLongitude(cursor.getDouble(3));
            retVal.setLatitude(cursor.getDouble(4));
        }
        cursor.close();

        return retVal;
    }

    // Closes the database and deletes the working copy
    public void deleteWorkingCopy() {

        // Closes db and the superclass; with instance cleared, the next getInstance builds a new
        // helper, which copies and indexes the resource again because the file is gone.
        close();
        String workingCopyName = dbWorkingCopyPath + "pois.sqlite";
        File file = new File(workingCopyName);
        file.delete();

        instance = null;
    }

    // Compares POIs for sorting
    public class SearchResultsComparator implements Comparator<POI> {

        @Override
        public int compare(POI o1, POI o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
