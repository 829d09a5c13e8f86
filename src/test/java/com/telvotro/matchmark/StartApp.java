package com.telvotro.matchmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, on the sample storage from stubs/, picks the
 * first project and prints what the main screen then shows. Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = AppTestSupport.openSampleProject();
        AlertDialog login = AppTestSupport.latestDialog();
        Spinner users = (Spinner) ((ViewGroup) shadowOf(login).getView()).getChildAt(0);
        GridView grid = main.findViewById(R.id.imageGrid);

        StringBuilder screen = new StringBuilder();
        screen.append("Status line : ").append(((TextView) main.findViewById(R.id.status_message)).getText()).append('\n');
        screen.append("Login dialog: ").append(shadowOf(login).getMessage()).append(", users:");
        for (int i = 0; i < users.getCount(); i++)
            screen.append(' ').append(users.getItemAtPosition(i));
        screen.append("\nGrid        :");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.text);
            screen.append(' ').append(name.getText());
        }
        System.out.println("\n" + screen);
    }
}
