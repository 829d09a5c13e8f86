package com.telvotro.matchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Helpers the tests share: the sample storage from stubs/, the app's own threads and loopers
 * settled, the screens a screen starts, and what dialogs and snackbars show.
 */
class AppTestSupport {

    /** Copies stubs/TelvoTro into the external storage the app reads and returns the project 1 folder. */
    static File installSample() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent(), "TelvoTro");
        Path source = Paths.get("stubs", "TelvoTro");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = root.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return new File(root, "1");
    }

    /** Runs the main looper until the app's own background threads have ended and nothing is left to post. */
    static void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.isAlive() && thread.getClass().getName().startsWith("com.telvotro.matchmark"))
                    busy = true;
            if (busy) {
                quiet = 0;
                try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
            } else {
                quiet++;
            }
        }
    }

    /** MainActivity started as the launcher starts it on the sample storage, permission granted, project 1 picked. */
    static MainActivity openSampleProject() throws IOException {
        installSample();
        return launchAndPick();
    }

    /** MainActivity started as the launcher starts it, storage permission granted, the first project picked. */
    static MainActivity launchAndPick() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        AlertDialog picker = latestDialog();
        assertEquals("Select Project", shadowOf(picker).getMessage().toString());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return main;
    }

    /** Logs in on the login dialog as a sample user with the given PIN. */
    static AlertDialog logIn(String user, String pin) {
        return logIn(latestDialog(), user, pin);
    }

    static AlertDialog logIn(AlertDialog login, String user, String pin) {
        ViewGroup form = (ViewGroup) shadowOf(login).getView();
        Spinner users = (Spinner) form.getChildAt(0);
        for (int i = 0; i < users.getCount(); i++)
            if (users.getItemAtPosition(i).equals(user))
                users.setSelection(i);
        ((EditText) form.getChildAt(1)).setText(pin);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return login;
    }

    /** Opens a mark from MainActivity's grid and returns the AssetData screen it starts. */
    static AssetData openMark(MainActivity main, int barcode) {
        GridView grid = main.findViewById(R.id.imageGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (item.getTag(R.id.mr_art).equals(barcode)) {
                grid.performItemClick(item, i, 0);
                return startedScreen(main, AssetData.class, 9001);
            }
        }
        throw new AssertionError("mark " + barcode + " is not in the grid");
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Builds the screen that `from` started last, checking its class and request code. */
    static <T extends Activity> T startedScreen(Activity from, Class<T> screen, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        settle();
        return activity;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /** The texts of the snackbars shown on a screen. */
    static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectSnackbars(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectSnackbars(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Types a barcode into the capture screen's field and confirms it with OK. */
    static void typeBarcode(BarcodeCaptureActivity scan, String code) {
        ((EditText) scan.findViewById(R.id.tb_code)).setText(code);
        scan.findViewById(R.id.bt_ok).performClick();
        settle();
    }

    /** Scans a barcode into a new capture with AssetData's barcode button; returns the capture screen. */
    static BarcodeCaptureActivity scanNewBarcode(AssetData asset, String code) {
        asset.findViewById(R.id.bt_barcode).performClick();
        BarcodeCaptureActivity scan = startedScreen(asset, BarcodeCaptureActivity.class, 6001);
        typeBarcode(scan, code);
        return scan;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first text of each row of a list layout. */
    static List<String> rows(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        ViewGroup list = activity.findViewById(id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (row instanceof ViewGroup)
                row = ((ViewGroup) row).getChildAt(0);
            texts.add(((TextView) row).getText().toString().trim());
        }
        return texts;
    }

    /** Clicks the Remove button of a list layout's row. */
    static void removeRow(Activity activity, int id, int row) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(id)).getChildAt(row)).getChildAt(1).performClick();
        settle();
    }

    static File projectFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent(), "TelvoTro/1/" + name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
