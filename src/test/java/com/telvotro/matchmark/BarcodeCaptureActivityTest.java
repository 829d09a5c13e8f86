/*
 * Drives the capture screen through each of its stages as it is launched from the asset screen.
 * Each test opens the sample project on the main screen, logs in and opens an asset screen, either
 * for a new capture or for an existing mark. It then triggers a capture and answers it by typing a
 * barcode or by replying to the camera request. Finally it hands the capture screen's result back
 * and checks the caller's widgets, snackbars, database or project files. The capture screen itself
 * is checked only where it refuses input and stays open.
 */
package com.telvotro.matchmark;

import static com.telvotro.matchmark.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each capture stage, started from AssetData's own button or prompt, its result checked on
 * AssetData's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    // Stage 0: fields locked until a known, unused barcode is scanned
    @Test
    public void newBarcodeStartsTheRecordOnlyWhenKnown() throws Exception {
        // Before any barcode is accepted, the serial field and the done button must both be
        // disabled, so a record cannot be saved without a barcode.
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        main.findViewById(R.id.read_barcode).performClick();
        AssetData asset = startedScreen(main, AssetData.class, 9001);
        assertFalse(asset.findViewById(R.id.tb_serial).isEnabled());
        assertFalse(asset.findViewById(R.id.bt_done).isEnabled());

        // An unknown code passes the capture screen and is refused on the asset screen once the
        // result comes back, so the barcode label stays empty.
        BarcodeCaptureActivity scan = scanNewBarcode(asset, "999999");
        returnResult(asset, scan);
        assertEquals(Arrays.asList("Barcode not recognised, does the app need syncing?  Barcode: 999999"), snackbars(asset));
        assertEquals("", text(asset, R.id.lb_barcode));

        // A known, unused code fills the label and unlocks both controls.
        scan = scanNewBarcode(asset, "0100006");
        returnResult(asset, scan);
        assertEquals("0100006", text(asset, R.id.lb_barcode));
        assertTrue(asset.findViewById(R.id.tb_serial).isEnabled());
        assertTrue(asset.findViewById(R.id.bt_done).isEnabled());
    }

    @Test
    public void textThatIsNotANumberIsRefused() throws Exception {
        // The letter O makes the code fail as a number, so the capture screen refuses it itself:
        // it keeps running and shows its own snackbar instead of returning a result.
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        main.findViewById(R.id.read_barcode).performClick();
        AssetData asset = startedScreen(main, AssetData.class, 9001);
        BarcodeCaptureActivity scan = scanNewBarcode(asset, "10O005");
        assertFalse(scan.isFinishing());
        assertEquals(Arrays.asList("Not a barcode: 10O005"), snackbars(scan));
    }

    // Stage 1: the component photo
    @Test
    public void componentPhotoIsSavedAndShown() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        // A thumbnail for the mark's first photo exists beforehand, so the test can show that a
        // new component photo removes the stale thumbnail.
        File thumb = projectFile("THUMB_100009_0.jpg");
        thumb.createNewFile();
        AssetData asset = openMark(main, 100009);
        asset.findViewById(R.id.img_Component).performClick();
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 6002);
        answerCamera(scan, Activity.RESULT_OK);
        // The full photo is already on disk as barcode_0.jpg before the asset screen receives the
        // result.
        assertTrue(projectFile("100009_0.jpg").exists());
        assertFalse(thumb.exists());
        returnResult(asset, scan);
        // The camera reply is 160 pixels wide, yet the shown image is 256 wide, so what is
        // displayed is not the camera's bitmap as it came.
        assertEquals(256, shownBitmap(asset, R.id.img_Component).getWidth());
    }

    // Stage 2: the context photo; a cancelled camera changes nothing
    @Test
    public void contextPhotoIsSavedAndShownUnlessCancelled() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        AssetData asset = openMark(main, 100009);
        asset.findViewById(R.id.img_context).performClick();
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 6003);
        // A cancelled camera makes the capture screen finish with a nonzero result code and write
        // no context photo.
        answerCamera(scan, Activity.RESULT_CANCELED);
        assertTrue(scan.isFinishing());
        assertNotEquals(0, shadowOf(scan).getResultCode());
        assertFalse(projectFile("100009_1.jpg").exists());

        // A second attempt shows the cancel left the asset screen usable: the same image starts a
        // fresh capture, and this time the photo is stored and shown.
        asset.findViewById(R.id.img_context).performClick();
        scan = startedScreen(asset, BarcodeCaptureActivity.class, 6003);
        answerCamera(scan, Activity.RESULT_OK);
        returnResult(asset, scan);
        assertTrue(projectFile("100009_1.jpg").exists());
        assertEquals(256, shownBitmap(asset, R.id.img_context).getWidth());
    }

    // Stage 101: cut barcodes added once, removed, and written on save
    @Test
    public void cutBarcodesAreAddedOnceAndRemoved() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        AssetData asset = openMark(main, 100001);
        // In the sample data, mark 100001 already has one cut, shown as its seven-digit code and
        // pairing state.
        assertEquals(Arrays.asList("0100003 <|> Not Paired"), rows(asset, R.id.LL_Cuts));

        asset.findViewById(R.id.bt_cut).performClick();
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 6006);
        // The code is typed without its leading zero, but the new row shows the padded seven-digit
        // form.
        typeBarcode(scan, "100007");
        returnResult(asset, scan);
        assertEquals(Arrays.asList("0100003 <|> Not Paired", "0100007 <|> Not Paired"), rows(asset, R.id.LL_Cuts));

        // Adding the same cut again is refused with a snackbar that quotes the code as typed.
        asset.findViewById(R.id.bt_cut).performClick();
        scan = startedScreen(asset, BarcodeCaptureActivity.class, 6006);
        typeBarcode(scan, "100007");
        returnResult(asset, scan);
        assertEquals(Arrays.asList("Barcode 100007 is already added to this asset"), snackbars(asset));

        // Removing the second row takes away only the cut added in this test.
        removeRow(asset, R.id.LL_Cuts, 1);
        assertEquals(Arrays.asList("0100003 <|> Not Paired"), rows(asset, R.id.LL_Cuts));

        // A photo refreshes the screen and the cut rows stay.
        asset.findViewById(R.id.img_context).performClick();
        scan = startedScreen(asset, BarcodeCaptureActivity.class, 6003);
        answerCamera(scan, Activity.RESULT_OK);
        returnResult(asset, scan);
        assertEquals(Arrays.asList("0100003 <|> Not Paired"), rows(asset, R.id.LL_Cuts));
        asset.findViewById(R.id.bt_done).performClick();
        // Saving writes the mark's update file, which must list the kept cut and nothing of the
        // removed one.
        String update = read(projectFile("Updates/100001.txt"));
        assertTrue(update.contains(",Cut=100003"));
        assertFalse(update.contains("100007"));
    }

    // Stage 100: pairing refuses self and ungenerated barcodes, pairs, re-pairs, demolishes
    @Test
    public void pairingRefusesSelfThenPairsRepairsAndDemolishes() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        AssetData asset = openMark(main, 100003);
        // The label names 100001, the mark whose cut list holds this one in the sample.
        assertEquals("ATN:0100001", text(asset, R.id.lb_ATN));
        // Opening the unpaired mark asks nothing; the pair button asks.
        assertFalse(latestDialog().isShowing());
        // Pairing a mark with its own code is refused.
        pair(asset, "100003");
        assertEquals(Arrays.asList("This barcode is not available - Cannot pair to self"), snackbars(asset));

        // A code outside the generated list is refused; the test only checks that this message is
        // among the snackbars.
        pair(asset, "123456");
        assertTrue(snackbars(asset).contains("This barcode is not available - It has not been generated"));

        pair(asset, "100007");
        assertEquals("Barcode Paired: 0100007", text(asset, R.id.lb_cut));
        // The pairing is stored in the database, not just shown on the label.
        assertEquals(100007, asset.database.getPairedBarcode(100003));

        // Done closes the asset screen, and its result goes back to the main screen before the
        // next mark is opened.
        asset.findViewById(R.id.bt_done).performClick();
        returnResult(main, asset);

        // A mark paired before this screen opened is re-paired in place.
        asset = openMark(main, 100010);
        assertEquals("Barcode Paired: 0100011", text(asset, R.id.lb_cut));
        pair(asset, "100008");
        assertEquals("Barcode Paired: 0100008", text(asset, R.id.lb_cut));
        assertEquals(100008, asset.database.getPairedBarcode(100010));

        // Once the mark is paired, the cut button opens a dialog whose negative button demolishes
        // the pairing, which is stored as -1.
        asset.findViewById(R.id.bt_cut).performClick();
        settle();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Barcode Paired: Demolish", text(asset, R.id.lb_cut));
        assertEquals(-1, asset.database.getPairedBarcode(100010));
    }

    // Stage 99: loading children into a receptacle, each once, and unloading one
    @Test
    public void loadingRecordsEachChildOnceAndRemoveUnloads() throws Exception {
        // This user's id is 2, which must appear on the UserID line of the transaction record.
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        // A receptacle opened before any transaction folder exists.
        assertTrue(projectFile("Transactions").delete());
        AssetData asset = openMark(main, 100002);
        AlertDialog prompt = latestDialog();
        assertEquals("Are you loading this receptacle?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the loading prompt starts the capture screen straight away under request code
        // 0, and the screen stays open to take several children.
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 0);
        typeBarcode(scan, "100007");
        // Each child is recorded once; a repeat is refused on the capture screen itself.
        typeBarcode(scan, "100007");
        assertEquals(Arrays.asList("Barcode 100007 is already loaded"), snackbars(scan));
        typeBarcode(scan, "100008");
        assertFalse(scan.isFinishing());
        // Each loaded child gets its own file named parent_child, holding one key per line and
        // ending with Active=1 while the child is loaded.
        String record = read(projectFile("Transactions/100002_100007.txt"));
        assertTrue(record.startsWith("ChildID=100007\nParentID=100002\nDate="));
        assertTrue(record.endsWith("UserID=2\nActive=1\n"));
        // Back ends the loading run. The asset screen then lists both children, sorted so the
        // check does not depend on row order.
        scan.onBackPressed();
        returnResult(asset, scan);
        assertEquals(Arrays.asList("100007", "100008"), sorted(rows(asset, R.id.LL_Cuts)));

        // Removing a loaded child keeps its record file but rewrites it with Active=0.
        removeRow(asset, R.id.LL_Cuts, rows(asset, R.id.LL_Cuts).indexOf("100007"));
        assertEquals(Arrays.asList("100008"), rows(asset, R.id.LL_Cuts));
        assertTrue(read(projectFile("Transactions/100002_100007.txt")).contains("Active=0"));

        // The stuff button starts loading again with stage 99 and this mark as the parent.
        asset.findViewById(R.id.bt_stuff).performClick();
        ShadowActivity.IntentForResult again = shadowOf(asset).getNextStartedActivityForResult();
        assertEquals(99, again.intent.getIntExtra("Stage", -1));
        assertEquals(100002, again.intent.getIntExtra("ParentBarcode", -1));
    }

    /**
     * Clicks the cut button, checks the dialog is the pairing prompt and accepts it. It then types
     * the code into the capture screen, which must have opened in stage 100 under request code
     * 6007, and hands the result back to the asset screen.
     */
    private static void pair(AssetData asset, String code) {
        asset.findViewById(R.id.bt_cut).performClick();
        settle();
        AlertDialog pair = latestDialog();
        assertEquals("Pair?", shadowOf(pair).getTitle().toString());
        pair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 6007);
        assertEquals(100, scan.getIntent().getIntExtra("Stage", -1));
        typeBarcode(scan, code);
        returnResult(asset, scan);
    }

    /** Answers the capture screen's camera intent as the camera app does. */
    private static void answerCamera(BarcodeCaptureActivity scan, int resultCode) {
        // The capture screen must have launched the camera capture action; that request is read
        // back and answered here.
        ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Only a successful reply carries a 160 by 120 bitmap under the data extra; a cancel sends
        // no intent at all.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        shadowOf(scan).receiveResult(camera.intent, resultCode, resultCode == Activity.RESULT_OK ? photo : null);
        settle();
    }

    private static Bitmap shownBitmap(Activity activity, int id) {
        // Fails with a cast exception if the view holds anything other than a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static java.util.List<String> sorted(java.util.List<String> list) {
        // Sorts in place and returns the same list, so the caller's list is changed too.
        Collections.sort(list);
        return list;
    }
}
