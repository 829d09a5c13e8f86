/*
 * Exercises the main screen end to end on the sample project. It covers the storage permission
 * request, the project picker and thumbnail unzipping, then login and refresh and opening marks
 * from the grid. It also checks the guards that block work after a new sync or an integrity error,
 * new and reused captures, filters, the info screen, and loading every record key from the project
 * files. Tests set up state through the shared support helpers or by writing project files
 * directly. They read the outcome from dialogs, the grid adapter, the status line and the data
 * store, using the static helpers at the end.
 */
package com.telvotro.matchmark;

import static com.telvotro.matchmark.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksForStorageThenListsTheProjects() throws Exception {
        installSample();
        // Without storage permission, the screen only requests access and shows no dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(latestDialog());

        // Granting the permission and replaying the callback brings up the project picker, whose
        // first child is the project spinner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        Spinner projects = (Spinner) ((ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        assertEquals(Arrays.asList("Riverside Plant", "North Yard"), items(projects));
    }

    @Test
    public void openingAProjectUnzipsThumbnailsAndShowsTheVisibleMarks() throws Exception {
        File project = installSample();
        // The zip holds a folder entry and one thumbnail, which writeZip fills with a 200-pixel
        // JPEG.
        File zip = new File(project, "THUMBS.zip");
        writeZip(zip, "THUMBS/", "THUMB_100001_0.jpg");
        MainActivity main = launchAndPick();
        logIn("Alice", "1234");

        // Opening the project extracts the thumbnail into the project folder and removes the zip.
        assertFalse(zip.exists());
        assertTrue(new File(project, "THUMB_100001_0.jpg").exists());
        // Seven barcodes are loaded but only six are shown, and the grid names them in their
        // padded seven-digit form.
        assertEquals("Total Barcodes: 7    Visible Barcodes: 6", statusLine(main));
        GridView grid = main.findViewById(R.id.imageGrid);
        assertEquals(Arrays.asList("0100001", "0100002", "0100003", "0100009", "0100010", "0100011"), gridNames(grid));
        // The first cell draws its thumbnail 128 pixels wide from the 200-pixel JPEG. A mark
        // without a thumbnail reuses the shared placeholder bitmap instance.
        assertNotSame(main.noImageBitmap, gridBitmap(grid, 0));
        assertEquals(128, gridBitmap(grid, 0).getWidth());
        assertSame(main.noImageBitmap, gridBitmap(grid, 1));
    }

    @Test
    public void loginRefusesAWrongPinAndRefreshReloadsTheFiles() throws Exception {
        MainActivity main = openSampleProject();
        // The login dialog is kept so it can be used again after the refusal.
        AlertDialog login = latestDialog();
        // A pin that does not match the chosen user is refused in a new dialog while the login
        // stays open.
        logIn("Bob", "1234");
        AlertDialog refused = latestDialog();
        assertEquals("Pin Incorrect", shadowOf(refused).getTitle().toString());
        assertTrue(login.isShowing());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A user appended to the users file appears only after the form's third child is clicked
        // to reload the files.
        appendLine(projectFile("Settings/Users.txt"), "Carol,1111,3");
        ViewGroup form = (ViewGroup) shadowOf(login).getView();
        form.getChildAt(2).performClick();
        settle();
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"), items((Spinner) form.getChildAt(0)));
        // A reload stores each cut once.
        assertEquals(Arrays.asList(100003), main.dataStore.getCutsForAsset(100001));

        // Logging in the new user closes the dialog and takes the id from the file's third column.
        // The login is recorded in the data log, and the id is written first in the settings file.
        logIn(login, "Carol", "1111");
        assertFalse(login.isShowing());
        assertEquals(3, main.loggedUserId);
        assertTrue(read(projectFile("DataLog.txt")).contains("User 3 logged in"));
        assertTrue(read(projectFile("Settings/settings.txt")).startsWith("lastUserID=3"));
    }

    @Test
    public void aGridMarkOpensInAssetData() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        AssetData asset = openMark(main, 100009);
        // The asset screen receives the mark's barcode, the logged-in user's id and the project id
        // as extras.
        Intent opened = asset.getIntent();
        assertEquals(100009, opened.getIntExtra("Barcode", -1));
        assertEquals(2, opened.getIntExtra("UserID", -1));
        assertEquals(1, opened.getIntExtra("Project_ID", -1));
    }

    @Test
    public void aNewSyncBlocksOpeningAMark() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        // A thumbnails zip that appears after login counts as a new sync, so a grid click shows a
        // restart message and starts nothing.
        writeZip(projectFile("THUMBS.zip"), "THUMB_100002_0.jpg");
        clickGridItem(main, 0);
        assertEquals("A data sync has been detected and the app must restart before continuing",
                shadowOf(latestDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anIntegrityErrorBlocksOpeningAndCapturing() throws Exception {
        File project = installSample();
        // A barcode with a letter in it fails the integrity check when the project loads.
        appendLine(new File(project, "BarcodeList.txt"), "Barcode=10x012,Status=1");
        MainActivity main = launchAndPick();
        logIn("Alice", "1234");
        // Both the grid click and the capture button are blocked, each with its own warning
        // snackbar.
        clickGridItem(main, 0);
        assertEquals(Arrays.asList("Warning data integrety issues found - please sync this device before continuing"), snackbars(main));
        main.findViewById(R.id.read_barcode).performClick();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Warning data integrity issues found - please sync this device before continuing"), snackbars(main));
    }

    @Test
    public void aNewCaptureSavedReloadsTheGridAndWritesTheCuts() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        File cuts = projectFile("Cuts/CutsList.txt");
        // The cuts file is deleted first, so the test can see it rewritten on save.
        cuts.delete();

        main.findViewById(R.id.read_barcode).performClick();
        AssetData capture = startedScreen(main, AssetData.class, 9001);
        assertFalse(capture.getIntent().hasExtra("Barcode"));
        // A new capture carries no barcode extra; after a free code is scanned and saved, the main
        // screen reloads and the grid includes it.
        BarcodeCaptureActivity scan = scanNewBarcode(capture, "100005");
        returnResult(capture, scan);
        capture.findViewById(R.id.bt_done).performClick();
        returnResult(main, capture);

        assertTrue(gridNames(main.findViewById(R.id.imageGrid)).contains("0100005"));
        // The rewritten cuts file holds the sample's single pairing as its two codes joined by an
        // underscore.
        assertEquals("100010_100011", read(cuts));
    }

    @Test
    public void aUsedBarcodeReopensItsRecordAndACancelDoesNothing() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        main.findViewById(R.id.read_barcode).performClick();
        AssetData capture = startedScreen(main, AssetData.class, 9001);
        // A code already in use makes the capture screen finish with result 14, and the main
        // screen then reopens the asset screen on that barcode.
        BarcodeCaptureActivity scan = scanNewBarcode(capture, "100004");
        returnResult(capture, scan);
        assertEquals(14, shadowOf(capture).getResultCode());
        returnResult(main, capture);

        AssetData reopened = startedScreen(main, AssetData.class, 9001);
        assertEquals(100004, reopened.getIntent().getIntExtra("Barcode", -1));
        // Backing out and declining the prompt ends the reopened screen with result 16. The main
        // screen must then start nothing, write no cuts file and create no update file for the
        // mark.
        reopened.onBackPressed();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(16, shadowOf(reopened).getResultCode());
        File cuts = projectFile("Cuts/CutsList.txt");
        cuts.delete();
        returnResult(main, reopened);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(cuts.exists());
        assertFalse(projectFile("Updates/100004.txt").exists());
    }

    @Test
    public void filtersAreSavedAndChooseTheVisibleMarks() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        main.findViewById(R.id.bt_print).performClick();
        settle();
        AlertDialog filters = latestDialog();
        ViewGroup form = (ViewGroup) shadowOf(filters).getView();
        // The form's second child holds the day count, which defaults to 99999.
        assertEquals("99999", ((EditText) form.getChildAt(1)).getText().toString());
        // The sixth child is the user spinner, which is set to the second user.
        Spinner users = (Spinner) form.getChildAt(5);
        users.setSelection(items(users).indexOf("Bob"));
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Accepting writes the three filter settings to the filters file and shows only that
        // user's marks.
        assertEquals("Days=99999\nPlot=None\nUser=2", read(projectFile("Settings/filters.txt")));
        GridView grid = main.findViewById(R.id.imageGrid);
        assertEquals(Arrays.asList("0100002", "0100004", "0100009"), gridNames(grid));
        assertEquals("Total Barcodes: 7    Visible Barcodes: 3", statusLine(main));

        // With the days and plot it offers and no user, every mark that is not unused shows.
        main.findViewById(R.id.bt_print).performClick();
        settle();
        filters = latestDialog();
        users = (Spinner) ((ViewGroup) shadowOf(filters).getView()).getChildAt(5);
        users.setSelection(items(users).indexOf("None"));
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(7, gridNames(grid).size());
    }

    @Test
    public void infoShowsTheVersionLine() throws Exception {
        MainActivity main = openSampleProject();
        main.findViewById(R.id.bt_info).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Info starts the info screen, which is then built from that same intent to check its
        // version line.
        assertEquals(nfo.class.getName(), started.getComponent().getClassName());
        nfo info = Robolectric.buildActivity(nfo.class, started).setup().get();
        assertEquals("www.vendor.example v1.75", ((TextView) info.findViewById(R.id.textView4)).getText().toString());
    }

    // parseRecord's keys, BarcodeList.txt then Updates/, and CutsList.txt
    @Test
    public void everyRecordKeyIsLoaded() throws Exception {
        File project = installSample();
        // An update file for 100009 is written before launch, so its values override those from
        // the barcode list.
        new File(project, "Updates").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(project, "Updates/100009.txt"))) {
            out.write("Barcode=100009,Status=1,SerialNo=P-10b,TimeStamp=01-12-2026_07:05:00,ElevationID=Elevation.jpg,ElevationX=5,ElevationY=6\n".getBytes());
        }
        MainActivity main = launchAndPick();

        // Each key of a list record reaches its getter. The timestamp is held with dashes and is
        // also offered day-first with slashes.
        MarkRecord mark = main.dataStore.getScanData(100001);
        assertEquals(1, mark.getStatus());
        assertEquals(120, mark.getPixelX());
        assertEquals(80, mark.getPixelY());
        assertEquals(1, mark.getTypeId());
        assertEquals(1, mark.getUserId());
        assertEquals("V-2201", mark.getSerialNo());
        assertEquals("S-11", mark.getSealNo());
        assertEquals(1, mark.getCreatorId());
        assertEquals("SitePlan.jpg", mark.getPlotId());
        assertEquals("2026-11-02_09:15:00", mark.getTimestamp());
        assertEquals("02/11/2026_09:15:00", mark.getTimestampW());
        assertEquals(42.5f, mark.getWeight(), 0);
        assertEquals("Elevation.jpg", mark.getElevationId());
        assertEquals(40, mark.getElevationX());
        assertEquals(64, mark.getElevationY());
        // Cuts, extra data and pairs are loaded from their own files in the same pass.
        assertEquals(Arrays.asList(100003), main.dataStore.getCutsForAsset(100001));
        assertEquals(Arrays.asList("Colour_&_&_&_Red"), main.dataStore.getAdditionalInfo(100001));
        assertEquals(100011, main.dataStore.getPairedBarcode(100010));

        MarkRecord updated = main.dataStore.getScanData(100009);
        assertEquals("P-10b", updated.getSerialNo());
        // The update's day-first timestamp is stored reordered as year, month, day.
        assertEquals("2026-12-01_07:05:00", updated.getTimestamp());
        // Update values win, so the elevation x of 5 replaces the listed one.
        assertEquals(5, updated.getElevationX());
        // A listed but unused barcode has status 0. An unknown barcode comes back as a record with
        // status -1 rather than null.
        assertEquals(0, main.dataStore.getScanData(100005).getStatus());
        assertEquals(-1, main.dataStore.getScanData(123).getStatus());
    }

    /** A zip of JPEG entries; an entry ending in "/" is a folder. */
    static void writeZip(File zip, String... entries) throws Exception {
        // Each entry that does not end in a slash gets a freshly encoded 200 by 200 JPEG; folder
        // entries stay empty.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/"))
                    Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.closeEntry();
            }
        }
    }

    static void appendLine(File file, String line) throws Exception {
        // The file is opened in append mode, so existing lines are kept.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes());
        }
    }

    static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<>();
        // Reads every spinner item through toString.
        for (int i = 0; i < spinner.getCount(); i++)
            names.add(spinner.getItemAtPosition(i).toString());
        return names;
    }

    static String statusLine(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status_message)).getText().toString();
    }

    static List<String> gridNames(GridView grid) {
        List<String> names = new ArrayList<>();
        // Builds a fresh view for each position from the adapter and reads its label, so it
        // reflects the adapter's data rather than what is on screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString());
        return names;
    }

    static Bitmap gridBitmap(GridView grid, int position) {
        // A new cell view is built on each call.
        ImageView picture = grid.getAdapter().getView(position, null, grid).findViewById(R.id.picture);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    static void clickGridItem(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.imageGrid);
        View item = grid.getAdapter().getView(position, null, grid);
        // Fires the grid's item click with a freshly built view and id 0, then lets queued work
        // run before the caller checks anything.
        grid.performItemClick(item, position, 0);
        settle();
    }
}
