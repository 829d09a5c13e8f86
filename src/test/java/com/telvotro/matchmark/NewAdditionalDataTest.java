/*
 * Checks that extra data added for a mark through its entry screen is listed, written to the
 * mark's Updates file on Done, and dropped from both after a row is removed on reopening. The
 * helper fills in the entry screen and hands its result back to the asset screen unless the value
 * is empty.
 */
package com.telvotro.matchmark;

import static com.telvotro.matchmark.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Extra data: entries added from AssetData's button, shown, saved and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAdditionalDataTest {

    @Test
    public void extraDataIsAddedSavedAndRemoved() throws Exception {
        MainActivity main = openSampleProject();
        logIn("Alice", "1234");
        AssetData asset = openMark(main, 100009);
        // The empty value is refused, so of the three calls only two add rows, leaving Grade then
        // Coating.
        addData(asset, "Grade", "");
        addData(asset, "Grade", "A");
        addData(asset, "Coating", "Epoxy");
        assertEquals(Arrays.asList("Grade", "Coating"), rows(asset, R.id.ll_additionData));
        asset.findViewById(R.id.bt_done).performClick();
        String update = read(projectFile("Updates/100009.txt"));
        // Each entry is written as AddInfo= with its title and value joined by _&_&_&_, in the
        // order the rows are listed.
        assertTrue(update.contains(",AddInfo=Grade_&_&_&_A,AddInfo=Coating_&_&_&_Epoxy"));
        returnResult(main, asset);

        asset = openMark(main, 100009);
        // Row 0 is Grade, and Done rewrites the file, so Grade must vanish from it while Coating
        // stays.
        removeRow(asset, R.id.ll_additionData, 0);
        assertEquals(Arrays.asList("Coating"), rows(asset, R.id.ll_additionData));
        asset.findViewById(R.id.bt_done).performClick();
        update = read(projectFile("Updates/100009.txt"));
        assertFalse(update.contains("Grade"));
        assertTrue(update.contains(",AddInfo=Coating_&_&_&_Epoxy"));
    }

    /** Adds one entry through the screen; an empty field is refused there. */
    private static void addData(AssetData asset, String title, String value) {
        asset.findViewById(R.id.bt_adddata).performClick();
        NewAdditionalData screen = startedScreen(asset, NewAdditionalData.class, 6008);
        ((EditText) screen.findViewById(R.id.tb_title)).setText(title);
        ((EditText) screen.findViewById(R.id.tb_value)).setText(value);
        screen.findViewById(R.id.bt_ok).performClick();
        settle();
        // A refused entry keeps the screen open with its snackbar, so no result is handed back to
        // the asset screen.
        if (value.isEmpty()) {
            assertFalse(screen.isFinishing());
            assertEquals(Arrays.asList("Please enter a title and a value."), snackbars(screen));
            return;
        }
        returnResult(asset, screen);
    }
}
