/*
 * Robolectric tests for POIDatabaseHelper's shared instance. They cover copying pois.sqlite into
 * the app's database folder, the matching rules of search, reading a single POI, reopening an
 * existing copy, and resetting through deleteWorkingCopy. Some tests edit the copy directly with
 * SQLiteDatabase, so a later read shows whether the helper reopened that file or copied the
 * packaged one again. Each test ends by deleting the copy, so the next test starts from the
 * packaged data.
 */
package com.sytatia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class POIDatabaseHelperTest {

    private Context context;
    private File workingCopy;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This is the file the helper copies to and the file renamePOI edits.
        workingCopy = context.getDatabasePath("pois.sqlite");
    }

    // The shared instance outlives the test and would point the next one at this test's data folder.
    @After
    public void tearDown() {
        // Deleting the copy also keeps a renamed POI from reaching a later test.
        POIDatabaseHelper.getInstance(context).deleteWorkingCopy();
    }

    /**
     * The names keep the order of the result list, so the assertions also check how search sorts
     * its hits.
     */
    private static List<String> names(List<POI> pois) {
        List<String> names = new ArrayList<String>();
        for (POI poi : pois) {
            names.add(poi.getName());
        }
        return names;
    }

    private void renamePOI(int id, String name) {
        // The edit bypasses the helper and uses a bound id and name.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(workingCopy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE pois SET name = ? WHERE id = ?", new Object[] {name, id});
        db.close();
    }

    @Test
    public void getInstanceCopiesIndexesAndSharesTheHelper() {
        POIDatabaseHelper helper = POIDatabaseHelper.getInstance(context);

        assertSame(helper, POIDatabaseHelper.getInstance(context));
        assertTrue(workingCopy.isFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(workingCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // A filled poi_index table shows the search index was copied with the data.
        assertEquals(8, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM poi_index", null));
        db.close();
    }

    @Test
    public void searchNeedsEveryWord() {
        // Bridge Street and the bridge bar match only one of the two words and are left out. An
        // empty category adds no filter to a text search.
        ArrayList<POI> hits = POIDatabaseHelper.getInstance(context).search("old bridge", "");

        assertEquals(Arrays.asList("Old Bridge Car Park", "Old Bridge Inn"), names(hits));
    }

    @Test
    public void searchTakesTheLastWordAsPrefixOnlyAfterTwoCharacters() {
        POIDatabaseHelper helper = POIDatabaseHelper.getInstance(context);

        // Upper-case initials sort before lower-case ones.
        assertEquals(Arrays.asList("Bridge Street", "Bridgewater Hall", "Old Bridge Car Park", "Old Bridge Inn",
                "the bridge bar"), names(helper.search("bridg", null)));
        // The query "bridg" has five letters and is taken as a prefix. The query "br" has two
        // letters, is not a prefix, and matches no whole word, so it gives nothing.
        assertEquals(0, helper.search("br", null).size());
    }

    @Test
    public void searchNarrowsTextHitsToTheCategory() {
        // Only one of the five bridge hits is in the car park category.
        ArrayList<POI> hits = POIDatabaseHelper.getInstance(context).search("bridge", POI.POI_CATEGORY_CAR_PARK);

        assertEquals(Arrays.asList("Old Bridge Car Park"), names(hits));
    }

    @Test
    public void browseGivesTheCategoryAndNothingWithoutOne() {
        POIDatabaseHelper helper = POIDatabaseHelper.getInstance(context);

        assertEquals(Arrays.asList("Bridgewater Hall", "Old Town Hall"),
                names(helper.search("", POI.POI_CATEGORY_ATTRACTION)));
        // With no text, search lists a category, and with no category it gives nothing, for both
        // an empty string and null.
        assertEquals(0, helper.search("", "").size());
        assertEquals(0, helper.search("", null).size());
    }

    @Test
    public void getPOIReadsEveryFieldOrGivesNull() {
        POIDatabaseHelper helper = POIDatabaseHelper.getInstance(context);

        POI poi = helper.getPOI(4);
        assertEquals(4, poi.getID());
        assertEquals("Old Bridge Car Park", poi.getName());
        assertEquals(POI.POI_CATEGORY_CAR_PARK, poi.getCategory());
        assertEquals(-5.9312, poi.getLongitude(), 1e-9);
        assertEquals(54.5980, poi.getLatitude(), 1e-9);
        // An id with no row gives null instead of throwing.
        assertNull(helper.getPOI(999));
    }

    @Test
    public void anExistingCopyIsOpenedAsItIs() {
        // The shared instance is closed before its file is edited directly.
        POIDatabaseHelper.getInstance(context).close();
        renamePOI(2, "New Town Hall");

        POIDatabaseHelper helper = new POIDatabaseHelper(context);

        // A constructed helper becomes the shared instance.
        assertSame(helper, POIDatabaseHelper.getInstance(context));
        // The renamed POI shows that the existing copy was opened and not replaced with the
        // packaged one.
        assertEquals("New Town Hall", helper.getPOI(2).getName());
    }

    @Test
    public void deleteWorkingCopyMakesTheNextInstanceCopyAgain() {
        POIDatabaseHelper first = POIDatabaseHelper.getInstance(context);
        renamePOI(2, "New Town Hall");

        // Deleting drops both the file and the shared instance, so the next getInstance builds a
        // new helper and copies again.
        first.deleteWorkingCopy();
        POIDatabaseHelper second = POIDatabaseHelper.getInstance(context);

        assertNotSame(first, second);
        assertEquals("Old Town Hall", second.getPOI(2).getName());
    }
}
