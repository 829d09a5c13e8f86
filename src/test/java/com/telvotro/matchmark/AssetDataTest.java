/*
 * Drives AssetData through Robolectric on a fresh copy of the sample project. Each test launches
 * MainActivity, picks project 1 and logs in as Bob, then opens a mark from the grid or a new
 * capture. It checks the screen's widgets or the files the screen writes. After each action,
 * AppTestSupport.settle runs the looper and waits out the app's own threads, so dialogs and files
 * are checked only once background work has ended.
 */
package com.telvotro.matchmark;

import static com.telvotro.matchmark.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * What AssetData does with no other screen taking part: opening, type and subtype, saving and
 * recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDataTest {

    @Test
    public void anExistingMarkShowsItsRecord() throws Exception {
        installSample();
        // The photos are written before launch so the mark opens with both images. They are 300
        // wide, and the screen is expected to show them at 256.
        for (String photo : new String[] { "100001_0.jpg", "100001_1.jpg" })
            try (FileOutputStream out = new FileOutputStream(projectFile(photo))) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        // The extra mark is added before launch so MainActivity reads it in with the sample's
        // marks.
        MainActivityTest.appendLine(projectFile("BarcodeList.txt"), "Barcode=100012,Status=1,X=5,Y=6,Type=7,UserID=1,CreatorID=1,PlotID=SitePlan");
        MainActivity main = launchAndPick();
        logIn("Bob", "5678");
        AssetData asset = openMark(main, 100001);

        // Barcodes are shown padded to seven digits: 100001 becomes "0100001", and cut 100003
        // becomes "0100003" in the cut row.
        assertEquals("0100001", text(asset, R.id.lb_barcode));
        assertEquals("120, 80", text(asset, R.id.lb_location));
        assertEquals("40, 64", text(asset, R.id.lb_elevation));
        assertEquals("V-2201", text(asset, R.id.tb_serial));
        assertEquals("S-11", text(asset, R.id.tb_seal));
        assertEquals("42.5", text(asset, R.id.tb_weight));
        assertEquals("Components", selected(asset, R.id.sp_cat));
        assertEquals("Valve", selected(asset, R.id.sp_types));
        assertEquals("Alice", text(asset, R.id.it_creator));
        assertEquals("Alice", text(asset, R.id.it_editor));
        assertEquals(Arrays.asList("0100003 <|> Not Paired"), rows(asset, R.id.LL_Cuts));
        assertEquals(Arrays.asList("Colour"), rows(asset, R.id.ll_additionData));
        for (int image : new int[] { R.id.img_Component, R.id.img_context })
            assertEquals(256, ((BitmapDrawable) ((ImageView) asset.findViewById(image)).getDrawable()).getBitmap().getWidth());

        // A type that Types.txt does not list leaves the spinners as they are.
        asset = openMark(main, 100012);
        assertEquals("5, 6", text(asset, R.id.lb_location));
    }

    @Test
    public void theSubtypeFiltersTheTypesAndTheCategoryChoosesTheControls() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        // Mark 100009 is stored as a Pipe, which is checked before any spinner is touched.
        AssetData asset = openMark(main, 100009);
        assertEquals("Pipe", selected(asset, R.id.sp_types));
        // The user touches the screen; the spinners' set-up selections come before that.
        asset.onUserInteraction();
        Spinner subTypes = asset.findViewById(R.id.sp_cat);
        Spinner types = asset.findViewById(R.id.sp_types);

        // The second subtype limits the types to Receptacle and Unset, shows the loading controls
        // and asks about loading.
        subTypes.setSelection(1);
        settle();
        assertEquals(Arrays.asList("Receptacle", "Unset"), MainActivityTest.items(types));
        assertEquals(View.VISIBLE, asset.findViewById(R.id.LL_StuffContainer).getVisibility());
        AlertDialog stuffing = latestDialog();
        assertEquals("Are you loading this receptacle?", shadowOf(stuffing).getMessage().toString());
        // No is pressed so that no loading screen is started before the next step.
        stuffing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The third subtype selects Spool piece, asks for a second barcode to pair and hides the
        // loading controls again.
        subTypes.setSelection(2);
        settle();
        assertEquals("Spool piece", selected(asset, R.id.sp_types));
        assertEquals("Please pair with 2nd barcode.", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();
        assertEquals(View.GONE, asset.findViewById(R.id.LL_StuffContainer).getVisibility());

        // The second type entry of this subtype makes Done refuse to save and keeps the screen
        // open.
        types.setSelection(1);
        settle();
        asset.findViewById(R.id.bt_done).performClick();
        settle();
        assertEquals("Please set the Component Type.", shadowOf(latestDialog()).getMessage().toString());
        assertFalse(asset.isFinishing());

        types.setSelection(0);
        settle();
        asset.findViewById(R.id.bt_done).performClick();
        // The file is read without settle, so the test expects the update to be written during the
        // click itself; Spool piece is stored as type 4.
        assertTrue(read(projectFile("Updates/100009.txt")).contains(",Type=4,"));

        // Without SubTypes.txt the type spinner lists every type and keeps the stored one.
        projectFile("Settings/SubTypes.txt").delete();
        // Mark 100001 keeps its stored type 1 even though SubTypes.txt is gone.
        asset = openMark(main, 100001);
        asset.findViewById(R.id.bt_done).performClick();
        assertTrue(read(projectFile("Updates/100001.txt")).contains(",Type=1,"));
    }

    @Test
    public void backThenYesSavesTheEdits() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        AssetData asset = openMark(main, 100001);
        ((EditText) asset.findViewById(R.id.tb_serial)).setText("V-2201, B");
        ((EditText) asset.findViewById(R.id.tb_weight)).setText("40");
        // A project whose Updates folder does not exist yet.
        assertTrue(projectFile("Updates").delete());
        // Back on an edited mark asks before saving, and Yes saves and finishes.
        asset.onBackPressed();
        AlertDialog save = latestDialog();
        assertEquals("Do you wish to save changes?", shadowOf(save).getMessage().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The screen finishes with result 0 even though its Updates folder was deleted, and the
        // update file is then found, so saving recreates the folder.
        assertTrue(asset.isFinishing());
        assertEquals(0, shadowOf(asset).getResultCode());
        String update = read(projectFile("Updates/100001.txt"));
        // The comma in "V-2201, B" becomes a space, giving the two spaces in "V-2201  B". UserID
        // becomes Bob's 2, while CreatorID stays 1.
        assertTrue(update.startsWith("Barcode=100001,Status=1,X=120,Y=80,Type=1,UserID=2,SerialNo=V-2201  B,SealNo=S-11,CreatorID=1,PlotID=SitePlan.jpg,TimeStamp="));
        // Weight "40" is written as 40.0, and the extra entry's title and value are joined by
        // "_&_&_&_".
        assertTrue(update.contains(",Weight=40.0,ElevationID=Elevation.jpg,ElevationX=40,ElevationY=64,Cut=100003,AddInfo=Colour_&_&_&_Red"));
        // MainActivity's in-memory record is updated as well as the file.
        MarkRecord saved = main.dataStore.getScanData(100001);
        assertEquals("V-2201  B", saved.getSerialNo());
        assertEquals(2, saved.getUserId());
        assertTrue(read(projectFile("DataLog.txt")).contains("--END--Saved Barcode Capture/Edits 100001 | "));
    }

    @Test
    public void recreationKeepsTheBarcodeAndTheUser() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        // The capture button starts AssetData for a new mark. It is built through a kept
        // ActivityController so that it can be recreated below.
        main.findViewById(R.id.read_barcode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<AssetData> controller = Robolectric.buildActivity(AssetData.class, started.intent).setup();
        settle();
        AssetData asset = controller.get();
        BarcodeCaptureActivity scan = scanNewBarcode(asset, "100006");
        returnResult(asset, scan);

        // Recreation destroys and rebuilds the screen. The file then still names barcode 100006
        // and UserID 2, so both must survive through the saved state.
        controller.recreate();
        settle();
        asset = controller.get();
        asset.onBackPressed();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(read(projectFile("Updates/100006.txt")).startsWith("Barcode=100006,Status=1,"));
        assertTrue(read(projectFile("Updates/100006.txt")).contains(",UserID=2,"));
    }

    private static String selected(AssetData asset, int spinner) {
        // The text of the spinner's current item; the test fails with an exception if nothing is
        // selected.
        return ((Spinner) asset.findViewById(spinner)).getSelectedItem().toString();
    }
}
