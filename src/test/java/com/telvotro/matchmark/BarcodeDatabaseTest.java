/*
 * Tests the database class directly, using a new instance on the Robolectric application in each
 * test. It covers pairs, asset cuts, elevations, scan-status filters, bulk imports, upgrades and
 * extra data at their edges. Lookups return -2 for a code with no pair or asset, and -1 marks a
 * demolished pair.
 */
package com.telvotro.matchmark;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The database rules the screens rest on: cuts and pairing, asset cuts, elevations, filters and
 * extra data.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDatabaseTest {
    private final BarcodeDatabase db = new BarcodeDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void pairingFindsEitherSideAndRewritesOne() {
        // A pair is found from either of its barcodes; a code with no pair gives -2.
        db.addCut(1, 2);
        assertEquals(2, db.getPairedBarcode(1));
        assertEquals(1, db.getPairedBarcode(2));
        assertEquals(-2, db.getPairedBarcode(3));

        // Rewriting 2 to 5 keeps the other side, so 5 now pairs with 2 and 1 has none. Rewriting a
        // code that is not stored, including -1, returns false.
        assertTrue(db.updateCutBarcode(2, 5));
        assertEquals(2, db.getPairedBarcode(5));
        assertEquals(-2, db.getPairedBarcode(1));
        assertFalse(db.updateCutBarcode(9, 1));
        assertFalse(db.updateCutBarcode(-1, 3));

        // Rewriting a side to -1 records the pair as demolished.
        assertTrue(db.updateCutBarcode(5, -1));
        assertEquals(-1, db.getPairedBarcode(5));
        // A self pair is stored but not reported as a pair, and a pair with an eight-digit code is
        // not stored at all, as the full list shows.
        db.addCut(7, 7);
        assertEquals(-2, db.getPairedBarcode(7));
        db.addCut(8, 12345678);
        assertEquals(Arrays.asList("5_-1", "7_7"), db.getAllCuts());
    }

    @Test
    public void assetCutsAreStoredOnceAndFindTheirAsset() {
        // Adding the same asset cut twice succeeds both times but stores it once.
        assertTrue(db.addAssetCut(10, 11));
        assertTrue(db.addAssetCut(10, 11));
        assertEquals(Arrays.asList(11), db.getCutsForAsset(10));
        assertEquals(10, db.getAssetForCut(11));
        assertEquals(-2, db.getAssetForCut(12));
        // After removal the list is empty rather than null.
        db.removeAssetCut(10, 11);
        assertEquals(Arrays.asList(), db.getCutsForAsset(10));

        // Bulk lines are asset and cut codes joined by an underscore, kept in their given order.
        db.insertAssetCuts(new ArrayList<>(Arrays.asList("20_21", "20_22")));
        assertEquals(Arrays.asList(21, 22), db.getCutsForAsset(20));
    }

    @Test
    public void anElevationIsInsertedThenUpdated() {
        db.saveElevation(1, "E.jpg", 3, 4);
        // An elevation comes back as image, x and y joined by the _&_&_&_ separator.
        assertEquals("E.jpg_&_&_&_3_4", db.getElevation(1));
        // A second save for the same mark overwrites the first, and an update reports exactly one
        // row changed.
        assertTrue(db.saveElevationLogged(1, "F.jpg", 5, 6));
        assertEquals("F.jpg_&_&_&_5_6", db.getElevation(1));
        assertEquals(1, db.updateElevation(1, "G.jpg", 7, 8));
        assertEquals("G.jpg_&_&_&_7_8", db.getElevation(1));
    }

    @Test
    public void filtersShowTheMatchingMarksAgain() {
        ArrayList<MarkRecord> marks = new ArrayList<>();
        marks.add(new MarkRecord(1, 1, 0, 0, 1, 1, "", "", 1, "O'Hara.jpg", "2026-01-01_10:00:00", "", 0));
        marks.add(new MarkRecord(2, 2, 0, 0, 1, 2, "", "", 2, "Q.jpg", "2026-06-01_10:00:00", "", 0));
        marks.add(new MarkRecord(3, 0, 0, 0, 1, 2, "", "", 2, "Q.jpg", "2026-06-01_10:00:00", "", 0));
        db.insertScanData(marks);
        // Marking new scans as sent reports one mark changed and leaves none new.
        assertEquals(1, db.markNewAsSent());
        assertEquals(0, db.countNew());

        // Each reset makes new again only the marks its arguments select: the first picks mark 2
        // alone, the second adds one more, and a date after every mark selects none.
        db.resetScanStatus(2, "2026-03-01 00:00:00", "None");
        assertEquals(1, db.countNew());
        assertEquals(2, db.getNewScans().get(0).getMarkId());
        db.resetScanStatus(-1, "2025-12-31 00:00:00", "O'Hara.jpg");
        assertEquals(2, db.countNew());
        assertEquals(2, db.countPending());
        db.markNewAsSent();
        db.resetScanStatus(-1, "2026-07-01 00:00:00", "");
        assertEquals(0, db.countNew());
    }

    @Test
    public void aMalformedBulkLineEndsItsImport() {
        // Both bulk inserts reach a line with no underscore. The exception escapes, no transaction
        // is left open, and no earlier line of the batch is kept.
        for (Runnable insert : new Runnable[] {
                () -> db.insertAssetCuts(new ArrayList<>(Arrays.asList("30_31", "3032"))),
                () -> db.insertCuts(new ArrayList<>(Arrays.asList("40_41", "4042"))) }) {
            try {
                insert.run();
                fail();
            } catch (ArrayIndexOutOfBoundsException expected) {
                assertFalse(db.getWritableDatabase().inTransaction());
            }
        }
        assertEquals(Arrays.asList(), db.getCutsForAsset(30));
        assertEquals(-2, db.getPairedBarcode(40));
    }

    @Test
    public void anUpgradeMakesEveryTableAnew() {
        // An upgrade drops the stored pair, and the extra-data table still accepts rows
        // afterwards.
        db.addCut(1, 2);
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(-2, db.getPairedBarcode(1));
        assertTrue(db.addAdditionalInfo(4, "Owner", "Smith"));
    }

    @Test
    public void extraDataIsStoredOnceAndRemovedExactly() {
        // Exact duplicates are refused, a new value for the same key is kept beside the old one,
        // and removal takes only the matching value. Values with apostrophes must work in both
        // calls.
        assertTrue(db.addAdditionalInfo(4, "Owner", "O'Brien"));
        assertFalse(db.addAdditionalInfo(4, "Owner", "O'Brien"));
        assertTrue(db.addAdditionalInfo(4, "Owner", "Smith"));
        db.removeAdditionalInfo(4, "Owner", "O'Brien");
        assertEquals(Arrays.asList("Owner_&_&_&_Smith"), db.getAdditionalInfo(4));
    }
}
