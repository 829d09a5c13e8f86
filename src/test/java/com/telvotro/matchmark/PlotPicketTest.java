/*
 * Checks both picker round trips for a mark. The settings file is written first so that the picker
 * starts with a known image and matrix. A tap is then made on the image, and Done returns the
 * point to the asset screen, whose label, Settings file and Updates file are compared with fixed
 * text. The plot and elevation buttons open the same picker screen, and the elevation one sets the
 * EE extra.
 */
package com.telvotro.matchmark;

import static com.telvotro.matchmark.AppTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The plot and elevation round trips: AssetData's button, a tap on the image, Done, AssetData's
 * label and Updates file, and the settings PlotPicket remembers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotPicketTest {

    @Test
    public void plotPositionRoundTrip() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        // A view that shows the plot at twice its size, moved by 10, 20.
        writeSettings("lastUserID=2\nlastPlot=SitePlan.jpg\nlastMatrix=Matrix{[2.0, 0.0, 10.0][0.0, 2.0, 20.0][0.0, 0.0, 1.0]}\nlastElevation=null\nlastElevationMatrix=null");
        AssetData asset = openMark(main, 100009);
        asset.findViewById(R.id.bt_plot).performClick();
        PlotPicket picker = startedScreen(asset, PlotPicket.class, 6005);
        // The picker preselects the plot named by lastPlot in the settings.
        assertEquals("SitePlan.jpg", ((Spinner) picker.findViewById(R.id.sp_plots)).getSelectedItem());

        tap(picker, 110, 220);
        picker.findViewById(R.id.bt_done).performClick();
        returnResult(asset, picker);
        // 50, 100 is the tap taken back through the matrix: (110 - 10) / 2 and (220 - 20) / 2.
        assertEquals("50, 100", text(asset, R.id.lb_location));
        // The settings are written back with the elevation keys ahead of the plot keys, so the
        // expected text fixes that order as well as the values.
        assertEquals("lastUserID=2\nlastElevation=null\nlastElevationMatrix=null\nlastPlot=SitePlan.jpg\n"
                + "lastMatrix=Matrix{[2.0, 0.0, 10.0][0.0, 2.0, 20.0][0.0, 0.0, 1.0]}", read(projectFile("Settings/settings.txt")));

        asset.findViewById(R.id.bt_done).performClick();
        // Done on the asset screen writes the point, with the plot name as PlotID, into the mark's
        // Updates file.
        assertTrue(read(projectFile("Updates/100009.txt")).contains(",X=50,Y=100,Type=2,UserID=2,SerialNo=P-10,SealNo=S-13,CreatorID=2,PlotID=SitePlan.jpg,"));
    }

    @Test
    public void elevationPositionRoundTrip() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Bob", "5678");
        writeSettings("lastUserID=2\nlastElevationMatrix=Matrix{[0.5, 0.0, 0.0][0.0, 0.5, 0.0][0.0, 0.0, 1.0]}");
        AssetData asset = openMark(main, 100009);
        asset.findViewById(R.id.bt_elevation).performClick();
        PlotPicket picker = startedScreen(asset, PlotPicket.class, 6009);
        assertEquals(1, picker.getIntent().getIntExtra("EE", -1));

        tap(picker, 30, 40);
        picker.findViewById(R.id.bt_done).performClick();
        returnResult(asset, picker);
        // With scale 0.5 and no shift, the tap at 30, 40 gives 30 / 0.5 = 60 and 40 / 0.5 = 80.
        assertEquals("60, 80", text(asset, R.id.lb_elevation));
        // lastElevation is added with the elevation image's name, and no plot keys appear.
        assertEquals("lastUserID=2\nlastElevation=Elevation.jpg\nlastElevationMatrix=Matrix{[0.5, 0.0, 0.0][0.0, 0.5, 0.0][0.0, 0.0, 1.0]}",
                read(projectFile("Settings/settings.txt")));

        asset.findViewById(R.id.bt_done).performClick();
        assertTrue(read(projectFile("Updates/100009.txt")).contains(",ElevationID=Elevation.jpg,ElevationX=60,ElevationY=80"));
    }

    private static void writeSettings(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(projectFile("Settings/settings.txt"))) {
            out.write(text.getBytes());
        }
    }

    /**
     * Sends a down and an up at the same point and time on the image, then settles so that the
     * picker handles them before Done is pressed.
     */
    private static void tap(PlotPicket picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        picker.findViewById(R.id.img_plot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.findViewById(R.id.img_plot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
