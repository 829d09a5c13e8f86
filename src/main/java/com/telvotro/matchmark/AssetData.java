/*
 * Creates or edits one asset record identified by a barcode. It loads the record from
 * BarcodeDatabase and shows its images, coordinates, type, cuts or loaded items and extra data. It
 * launches capture and picker activities whose results come back through onActivityResult. Type
 * and subtype lists come from text files under a per-project storage directory, and the selected
 * type's category decides whether the screen shows cuts, pairing or loading. Saving writes a
 * comma-separated line to a file under Updates and then updates the database, retrying once on the
 * UI thread if the first database write fails. Many UI changes are posted from short-lived threads
 * through runOnUiThread, and many user actions first check for a pending sync restart and append
 * an entry to DataLog.txt.
 */
package com.telvotro.matchmark;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Results returned to the caller are 0 with a Barcode extra after a save, 14 with a NewBarcode
 * extra when an already used or hidden barcode is scanned, and 16 when the user discards changes.
 */
public class AssetData extends Activity {
    ImageView componentImage;
    ImageView contextImage;
    TextView locationLabel;
    TextView elevationLabel;
    TextView barcodeLabel;
    Button barcodeButton;
    Button elevationButton;
    Button plotButton;
    Button doneButton;
    Button cutButton;
    Button addDataButton;
    Button stuffButton;
    RelativeLayout mainLayout;
    EditText serialField;
    EditText sealField;
    EditText weightField;
    TextView cutLabel;
    TextView atnLabel;
    Spinner typeSpinner;
    Spinner subTypeSpinner;
    LinearLayout cutsLayout;
    LinearLayout additionalDataLayout;
    LinearLayout subTypesLayout;
    LinearLayout stuffContainer;
    /**
     * Names shown by the type spinner, in spinner order. filterTypesByCategory replaces this list
     * object with a new one, so a spinner position must be looked up in the list that is current
     * at that moment.
     */
    ArrayList<String> typeNames = new ArrayList<>();
    /**
     * Kept parallel to subTypes: position i of the subtype spinner names subTypes.get(i), and the
     * subtype listener relies on this.
     */
    ArrayList<String> subTypeNames = new ArrayList<>();
    ArrayList<Integer> typeCategories = new ArrayList<>();
    /**
     * Editor id from the launching intent. It is stamped as creator when a new barcode is
     * accepted, and as editor on every save and on every new pairing made by makeCut.
     */
    private int userId = -1;
    /**
     * Alias of this activity for use inside anonymous listeners, where this would name the
     * listener instead.
     */
    public Activity activity = this;
    /**
     * Every type read from Types.txt, plus the Unset entry. It stays empty when Types.txt is
     * missing and the built-in names are used.
     */
    private List<ComponentType> types = new ArrayList<>();
    /**
     * Types of the currently selected subtype, plus a fresh Unset entry. It is empty until
     * filterTypesByCategory first runs.
     */
    private List<ComponentType> filteredTypes = new ArrayList<>();
    private List<SubType> subTypes = new ArrayList<>();
    File storageDir;
    TextView creatorLabel;
    TextView editorLabel;
    BarcodeDatabase database;
    /**
     * Scratch value reused by makeCut and save to build both timestamp forms before each form is
     * handed to the asset.
     */
    String timestamp = "";
    /**
     * Set while the stuffing dialog is showing, so that a second promptStuffing call, for example
     * from the type listener during setup, does not open another dialog.
     */
    boolean dialogOpen = false;
    /**
     * Activity that the sync-restart dialog schedules to start before the process exits.
     */
    Class mainActivityClass = MainActivity.class;
    Context context = this;
    private List<UserInfo> users = new ArrayList<>();
    /**
     * Cut code read by the runnables that makeCut posts. They run after makeCut has returned, so
     * the code cannot be passed as a local.
     */
    int pendingCut;
    /**
     * Cut code for the UI-thread retry in the cut-result branch of onActivityResult. It is kept in
     * a field for the same reason as pendingCut.
     */
    int pendingCutBarcode;
    /**
     * Cuts added successfully during this session. Both update-file writers merge them with the
     * database's cuts, skipping duplicates. A row's Remove button takes its cut out again.
     */
    List<Integer> pendingCuts = new ArrayList<>();
    /**
     * Selects the storage subdirectory and is forwarded to every capture and picker activity this
     * screen launches.
     */
    int projectId = -1;
    /**
     * One entry per loaded-item record of a category 3 asset. refreshLoadedList rebuilds it from
     * the Transactions files, and joinLoadedCodes reads its active entries.
     */
    ArrayList<LoadedBarcode> loadedBarcodes = new ArrayList<>();
    /**
     * The record being edited. Fields and pickers write into it, and save and the update-file
     * writers read from it.
     */
    MarkRecord asset;
    /**
     * Last plot, last elevation and their matrices, read from Settings/settings.txt. The plot and
     * elevation ids also serve as starting values for assets that have none.
     */
    PlotSettings plotSettings = new PlotSettings();
    /**
     * True from onCreate until the user's first touch or key: the spinners deliver their setup
     * selections after onCreate. The type listener checks it so that no pairing dialog opens
     * during setup.
     */
    boolean initializing = false;
    /**
     * Becomes true once the subtype listener has run. Until then, filterTypesByCategory reselects
     * the asset's stored type in the newly filtered list.
     */
    boolean subTypeUserSet = false;
    /**
     * Outcome of the latest makeCut. It is read later by the posted UI runnable that shows either
     * the paired code or an error dialog.
     */
    private boolean cutSucceeded = false;

    /**
     * Values read from Settings/settings.txt. A field keeps its default when the file has no line
     * for its key.
     */
    class PlotSettings
    {
        public int lastUserId;
        public String lastPlot;
        public Matrix lastMatrix;
        public String lastElevation;
        public Matrix lastElevationMatrix;
    }

    /**
     * One line of Types.txt: id, display name and category. The category chooses the screen
     * layout, and it is matched against subtype ids when filtering the type list.
     */
    class ComponentType {
        public int id = -1;
        public String name;
        public int category;
    }

    /**
     * One line of SubTypes.txt. Only the id is kept here; the name goes into subTypeNames at the
     * same position.
     */
    class SubType {
        public int id;
    }

    class UserInfo {
        public int id;
        public String name;
    }

    /**
     * An item loaded into this asset, taken from one Transactions file. An empty barcode marks the
     * placeholder that findLoadedBarcode returns when nothing matches.
     */
    class LoadedBarcode {
        public String barcode;
        public boolean active;
        public Date loadedDate;

        public LoadedBarcode() {
            barcode = "";
            active = false;
        }
    }

    /**
     * Reads <storage>/<fileName>.txt line by line and creates the storage directory first if
     * needed. A missing file gives an empty list. On a read error, the lines read up to that point
     * are returned and the error is dropped.
     */
    private ArrayList<String> readFileLines(String fileName) {
        ArrayList<String> retArray = new ArrayList<>();
        File storageDir = getStorageDir();
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // The .txt suffix is added here, so callers pass names without it, such as Settings/Users.
        File file = new File(storageDir, fileName + ".txt");
        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = reader.readLine();
                while (line != null) {
                    retArray.add(line);
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception e) {

        }

        return retArray;
    }

    /**
     * Fills the images, coordinate labels, barcode label and text fields from asset, then rebuilds
     * the loaded-items list. The work is posted from a new thread, so it runs on a later pass of
     * the UI loop rather than inside the caller.
     */
    private void refreshViews()
    {
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        // wait needs the object's monitor, hence the synchronized block. The
                        // one-millisecond wait only delays the post; nothing calls notify.
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap compImage = loadComponentImage();
                                if (compImage != null) {
                                    componentImage.setImageBitmap(compImage);
                                }
                                Bitmap contextImage = loadContextImage();
                                if (contextImage != null) {
                                    AssetData.this.contextImage.setImageBitmap(contextImage);
                                }
                                locationLabel.setText(asset.getPixelX() + ", " + asset.getPixelY());
                                elevationLabel.setText(asset.getElevationX() + ", " + asset.getElevationY());
                                String barStr = String.valueOf(asset.getMarkId());
                                // Barcodes are ints, so a leading zero is lost. Six digits are
                                // padded to seven, for example 123456 shows as 0123456; other
                                // lengths are shown unchanged.
                                if (barStr.length() == 6)
                                    barStr = "0" + barStr;
                                barcodeLabel.setText(barStr);
                                // Replaces whatever the user typed with the asset's stored values.
                                // This is why the plot and elevation result branches copy the
                                // fields into asset before posting a refresh.
                                serialField.setText(asset.getSerialNo());
                                sealField.setText(asset.getSealNo());
                                weightField.setText(String.valueOf(asset.getWeight()));
                                refreshLoadedList();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Deletes one key and value entry for this asset from the database. The calling click handler
     * removes the row view itself.
     */
    private void removeAdditionalData(String keyText, String valueText)
    {
        database.removeAdditionalInfo(asset.getMarkId(), keyText, valueText);
    }

    /**
     * Called by AddDataRunnable on the UI thread. It stores the pair and rebuilds every extra-data
     * row, so the new entry appears wherever the database's list puts it.
     */
    final void addAdditionalData(String key, String value)
    {
        database.addAdditionalInfo(asset.getMarkId(), key, value);
        refreshAdditionalData();
    }

    /**
     * Rebuilds the cut rows from the database. `addedCut` is only put into the "no cuts" error
     * text. Pass -99 to suppress that error.
     */
    private void refreshCuts(int addedCut)
    {
        // Existing rows are cleared first, so repeated calls never duplicate them.
        cutsLayout.removeAllViews();

        ArrayList<Integer> cuts = database.getCutsForAsset(asset.getMarkId());

        // For example, refreshAssetState passes -99 and shows nothing when there are no cuts.
        // After adding cut 123456, refreshCuts(123456) shows an error ending in LC123456 if the
        // database still reports no cuts.
        if (cuts.size() == 0 && addedCut != -99){
            showSnackbar("Error: No cut barcodes detected. Error No. = LC" + addedCut);
        }

        boolean grayBg = false;
        for (Integer cut : cuts){
            // A paired value of -2 shows as Not Paired and -1 as Demolish; any other value is a
            // barcode and gets the same six-digit padding as the cut.
            String pairedCode = String.valueOf(database.getPairedBarcode(cut));
            if (pairedCode.equals("-2"))
                pairedCode = "Not Paired";
            else if (pairedCode.equals("-1")){
                pairedCode = "Demolish";
            }
            else if (pairedCode.length() == 6)
                pairedCode = "0" + pairedCode;

            String text = String.valueOf(cut);
            if (text.length() == 6)
                text = "0" + text;
            // Row text is cut, separator, then paired code. For example, cut 123456 paired with
            // 2345678 reads 0123456 <|> 2345678.
            text += " <|> " + pairedCode + System.lineSeparator();


            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(rlParams);
            // Rows alternate between dark gray and no background, starting with gray.
            if (!grayBg) { rl.setBackgroundColor(0xFF424242); grayBg = true; } else { grayBg = false; }

            TextView textView = new TextView(this);
            textView.setText(text);
            textView.setTextAppearance(this,android.R.style.TextAppearance_Large);
            RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            Button removeButton = new Button(this);
            removeButton.setText("Remove");
            removeButton.setGravity(Gravity.END);
            // The cut is kept as a view tag under R.id.dark and read back on click, so each button
            // knows its own cut without a lookup.
            removeButton.setTag(R.id.dark, cut);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    logEvent("Removing Barcode from ATN " + asset.getMarkId());
                    String strText = btn.getTag(R.id.dark).toString();
                    logEvent( "Removing Barcode " + strText);
                    RelativeLayout layout = (RelativeLayout)btn.getParent();
                    // The cut is removed from the database, the in-memory asset, the session's
                    // pending cuts and the layout, in that order.
                    database.removeAssetCut(asset.getMarkId(), Integer.parseInt(strText));
                    asset.removeCut(Integer.parseInt(strText));
                    // Integer.valueOf selects List.remove(Object). Passing an int would pick
                    // remove(int) and delete by position instead of by value.
                    pendingCuts.remove(Integer.valueOf(strText));
                    logEvent("Removed Cut barcode: " + strText + " from ATN " + asset.getMarkId());
                    // Only this row is removed. The list is not rebuilt, so the other rows keep
                    // their shading.
                    cutsLayout.removeView(layout);
                }
            });
            rl.addView(textView, tParams);
            rl.addView(removeButton,bParams);
            cutsLayout.addView(rl);
        }
    }

    /**
     * Asks whether items are being loaded into this receptacle. Yes opens the capture activity in
     * loading mode with the codes already loaded, under request code 0. That result reaches the
     * default branch of onActivityResult, which refreshes the views and the loaded list.
     */
    private void promptStuffing()
    {
        if (dialogOpen)
            return;


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you loading this receptacle?");
        builder.setTitle("Stuffing?");
        // The dialog is not cancelable, so one of the two buttons always runs and clears
        // dialogOpen.
        builder.setCancelable(false);
        // Set before the dialog is shown, so any further call returns early until a button clears
        // the flag.
        dialogOpen = true;

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);

                barcodeIntent.putExtra("Project_ID", projectId);
                barcodeIntent.putExtra("Stage", 99);
                barcodeIntent.putExtra("UserID", userId);
                barcodeIntent.putExtra("ParentBarcode", asset.getMarkId());
                // Comma-prefixed list of the active loaded codes, as built by joinLoadedCodes.
                barcodeIntent.putExtra("LoadedCodes", joinLoadedCodes());

                dialogOpen = false;
                startActivityForResult(barcodeIntent, 0);
            }
        });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogOpen = false;
                        return;
                    }

                });



        builder.create().show();
    }

    /**
     * Same capture request as the Yes button of promptStuffing, but without the dialog; the stuff
     * button uses it.
     */
    private void launchLoadCapture()
    {
        Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);

        barcodeIntent.putExtra("Project_ID", projectId);
        barcodeIntent.putExtra("Stage", 99);
        barcodeIntent.putExtra("UserID", userId);
        barcodeIntent.putExtra("ParentBarcode", asset.getMarkId());
        barcodeIntent.putExtra("LoadedCodes", joinLoadedCodes());

        startActivityForResult(barcodeIntent, 0);
    }

    /**
     * Rebuilds a Matrix from its toString text. Example: Matrix{[2.0, 0.0, 5.0][0.0, 2.0,
     * 7.0][0.0, 0.0, 1.0]} loses the word Matrix, the braces and the opening brackets. Each
     * closing bracket becomes a comma and spaces go, giving 2.0,0.0,5.0,0.0,2.0,7.0,0.0,0.0,1.0
     * once the trailing comma is cut.
     */
    static Matrix parseMatrix(String matrixStr)
    {
        matrixStr = matrixStr.replace("Matrix", "");
        matrixStr= matrixStr.replace("{", "");
        matrixStr= matrixStr.replace("}", "");
        matrixStr= matrixStr.replace("[", "");
        matrixStr = matrixStr.replace("]", ",");
        matrixStr = matrixStr.replace(" ", "");
        // Drops the comma left by the last closing bracket. An input that is empty after the
        // replacements makes substring throw here.
        matrixStr = matrixStr.substring(0, matrixStr.length() - 1);
        String[] digs = matrixStr.split(",");
        Matrix retM = new Matrix();
        // Fewer than two parts returns the identity matrix. Matrix.setValues reads nine values, so
        // a shorter array throws there.
        if (digs.length < 2) return retM;
        float dig[] = new float[digs.length];
        int i = 0;
        for (String str : digs){
            // A part that is not a number throws NumberFormatException to the caller.
            dig[i] = Float.valueOf(str);
            ++i;
        }
        retM.setValues(dig);

        return retM;
    }

    /**
     * Checks for Updates/<markId>.txt. save uses it to confirm that writeAssetUpdate really left a
     * file behind.
     */
    private boolean hasUpdateFile()
    {
        File storeDir = getStorageDir();
        File file = new File(storeDir, "Updates/" + asset.getMarkId() + ".txt");
        return (file.exists());
    }

    /**
     * Writes Transactions/<parent>_<child>.txt with Active=0, replacing any record of that name,
     * so the next refreshLoadedList leaves the item out. The directory is not created here,
     * although refreshLoadedList creates it. A failed write is dropped without notice.
     */
    private void writeUnloadRecord(String childCode)
    {
        File unloadDir = new File(getStorageDir(), "Transactions");
        String fileName = asset.getMarkId() + "_" + childCode + ".txt";
        File file = new File(unloadDir, fileName);

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        String dateStr = format.format(new Date());

        format = new SimpleDateFormat("HH:mm:ss");
        String timeStr = format.format(new Date());

        // One key=value pair per line. readFileDate reads back the Date and Time keys, and
        // readActiveFlag reads the Active key.
        String saveString = "ChildID=" + childCode + System.lineSeparator() +
                            "ParentID=" + asset.getMarkId() + System.lineSeparator() +
                            "Date=" + dateStr + System.lineSeparator() +
                            "Time=" + timeStr + System.lineSeparator() +
                            "UserID=" + userId + System.lineSeparator() +
                            "Active=0" + System.lineSeparator();

        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(saveString.getBytes());
            out.close();
        } catch (Exception e) {

        }
    }

    /**
     * Appends "event | dd/MM/yyyy_HH:mm:ss" plus a line break to DataLog.txt in the storage
     * directory. The file is opened and closed on each call, and a failed write is shown in a
     * snackbar.
     */
    private void logEvent(String eventName)
    {
        File storageDir = getStorageDir();
        File logFile = new File(storageDir, "DataLog.txt");

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dateStr = dateFormat.format(new Date());
        dateFormat = new SimpleDateFormat("HH:mm:ss");
        String timeStr = dateFormat.format(new Date());

        String textString = dateStr + "_" + timeStr;

        try {
            FileOutputStream out = new FileOutputStream(logFile, true);
            out.write(eventName.getBytes());
            out.write(" | ".getBytes());
            out.write(textString.getBytes());
            out.write(System.lineSeparator().getBytes());
            out.close();
        } catch (Exception e) {
            showSnackbar(e.getMessage());
        }
    }

    /**
     * Returns true when THUMBS.zip exists in the storage directory, after showing a dialog whose
     * only button restarts the app. Callers abandon their action when it returns true.
     */
    private boolean checkSyncRestart()
    {
        String path = thumbnailPath("THUMBS.zip");
        // thumbnailPath appends _0.jpg, so removing that suffix leaves <storage>/THUMBS.zip.
        File thumbFile = new File(path.replace("_0.jpg", ""));

        if (thumbFile.exists()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A data sync has been detected and the app must restart before continuing");
            builder.setCancelable(false);

            builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mStartActivity = new Intent(context, mainActivityClass);
                    int mPendingIntentId = 123456;
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent made with the same
                    // request code before this one is created.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm starts MainActivity about 100 ms after now. System.exit then ends
                    // the current process, so the relaunch starts in a new one.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            });

            builder.show();

            return true;
        }

        return false;
    }

    /*
     * Disables editing of all fields until a barcode has been captured.
     */

    private void lockFields()
    {
        // Posted through a thread like the other UI updates. The barcode button stays enabled and
        // white as the only active control, while the rest is greyed out and disabled.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                barcodeButton.setTextColor(Color.rgb(255, 255, 255));
                                doneButton.setTextColor(Color.rgb(100, 100, 100));
                                plotButton.setTextColor(Color.rgb(100, 100, 100));
                                elevationButton.setTextColor(Color.rgb(100, 100, 100));
                                cutButton.setTextColor(Color.rgb(100, 100, 100));

                                serialField.setEnabled(false);
                                sealField.setEnabled(false);
                                weightField.setEnabled(false);
                                typeSpinner.setEnabled(false);
                                subTypeSpinner.setEnabled(false);

                                barcodeButton.setEnabled(true);
                                componentImage.setEnabled(false);
                                contextImage.setEnabled(false);
                                plotButton.setEnabled(false);
                                elevationButton.setEnabled(false);
                                doneButton.setEnabled(false);
                                cutButton.setEnabled(false);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Rebuilds one row per extra-data entry of this asset. Entries are stored as key_&_&_&_value,
     * and any entry that does not split into exactly two parts is skipped.
     */
    private void refreshAdditionalData()
    {
        additionalDataLayout.removeAllViews();

        ArrayList<String> infoList = database.getAdditionalInfo(asset.getMarkId());
        boolean grayBg=false;

        for (String str : infoList)
        {
            String[] charSeps = str.split("_&_&_&_");

            // Example: Colour_&_&_&_Red gives key Colour and value Red. Colour_&_&_&_ with an
            // empty value splits into one part, because split drops trailing empty strings, so it
            // is not shown.
            if (charSeps.length!=2) continue;

            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(rlParams);
            if (!grayBg) { rl.setBackgroundColor(0xFF424242); grayBg = true; } else { grayBg = false; }

            final String keyText = charSeps[0];
            final String valueText = charSeps[1];

            TextView keyLabel = new TextView(this);
            keyLabel.setText(keyText);
            keyLabel.setTextAppearance(this,android.R.style.TextAppearance_Large);

            TextView valLabel = new TextView(this);
            valLabel.setText(valueText);
            valLabel.setTextAppearance(this,android.R.style.TextAppearance_DeviceDefault_Medium);

            RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            Button removeButton = new Button(this);
            removeButton.setText("Remove");
            removeButton.setGravity(Gravity.END);
            // The tag holds the joined pair, which the click handler splits again to get the key
            // and value to delete.
            removeButton.setTag(R.id.dark, keyText + "_&_&_&_" + valueText);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {

                    String tagText = btn.getTag(R.id.dark).toString();
                    String[] charSeps = tagText.split("_&_&_&_");
                    String keyText = charSeps[0];
                    String valueText = charSeps[1];
                    removeAdditionalData(keyText, valueText);
                    // rl belongs to this loop pass, so each click removes its own row.
                    additionalDataLayout.removeView(rl);
                }
            });

            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams linp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(linp);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(keyLabel, tParams);
            linearLayout.addView(valLabel, tParams);

            rl.addView(linearLayout, tParams);
            rl.addView(removeButton,bParams);
            additionalDataLayout.addView(rl);
        }
    }

    /*
     * Enables all fields for editing once a barcode is known.
     */

    private void unlockFields(){
        // Mirrors lockFields: the barcode button is greyed out and disabled because a barcode is
        // already set, and every other control is enabled.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                barcodeButton.setTextColor(Color.rgb(100, 100, 100));
                                doneButton.setTextColor(Color.rgb(255, 255, 255));
                                plotButton.setTextColor(Color.rgb(255, 255, 255));
                                elevationButton.setTextColor(Color.rgb(255,255,255));
                                cutButton.setTextColor(Color.rgb(255, 255, 255));

                                serialField.setEnabled(true);
                                sealField.setEnabled(true);
                                weightField.setEnabled(true);
                                typeSpinner.setEnabled(true);
                                subTypeSpinner.setEnabled(true);
                                barcodeButton.setEnabled(false);
                                componentImage.setEnabled(true);
                                contextImage.setEnabled(true);
                                plotButton.setEnabled(true);
                                elevationButton.setEnabled(true);
                                doneButton.setEnabled(true);
                                cutButton.setEnabled(true);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Shows an indefinite snackbar with yellow text on the main layout. It stays until the user
     * presses Ok; the action does nothing else.
     */
    private void showSnackbar(String textStr)
    {
        // Looks the layout up in case this is called before onCreate has assigned mainLayout.
        if (mainLayout == null)
            mainLayout = findViewById(R.id.main);
        Snackbar snackbar = Snackbar.make(mainLayout, textStr, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

            }
        });

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Reads Settings/SubTypes.txt, one id,name line per subtype, into subTypes and subTypeNames.
     * It appends Unset with id 9999 and gives the subtype spinner a new adapter. When the file is
     * missing, the subtype section is hidden and the spinner gets no adapter, so the subtype
     * listener has nothing to select.
     */
    private void loadSubTypes()
    {
        File settingsDir = new File(getStorageDir(), "Settings");
        settingsDir.mkdirs();
        File subsFile = new File(settingsDir, "SubTypes.txt");

        // Both lists are cleared together so that they stay parallel.
        subTypes.clear();
        subTypeNames.clear();

        if (subsFile.exists())
        {
            try {
                FileInputStream fis = new FileInputStream(subsFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = reader.readLine();

                while (line != null)
                {
                    String[] elements = line.split(",");
                    SubType subType = new SubType();
                    // A line that fails to parse ends the read there. Entries before it are kept,
                    // and Unset is still appended after it.
                    subType.id = Integer.parseInt(elements[0]);
                    subTypes.add(subType);
                    subTypeNames.add(elements[1]);

                    line = reader.readLine();
                }
            } catch (Exception e) {

            }

            // Add Unset option:
            SubType subType = new SubType();
            // Unset is always last, so its spinner position equals the number of subtypes parsed.
            subType.id = 9999;
            subTypes.add(subType);
            subTypeNames.add("Unset");

            // Add SubTypes to dropdown
            ArrayAdapter dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, subTypeNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            subTypeSpinner.setAdapter(dataAdapter);
        }
        else
        {
            subTypesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads Settings/Types.txt into types and typeNames, appends Unset, binds the type spinner,
     * then loads subtypes. When the file is missing, built-in names are used instead.
     */
    private void loadTypes()
    {
        File settingsDir = new File(getStorageDir(), "Settings");
        settingsDir.mkdirs();
        File typesFile = new File(settingsDir, "Types.txt");

        typeNames.clear();

        if (typesFile.exists())
        {
            try {
                FileInputStream fis = new FileInputStream(typesFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = reader.readLine();

                while (line != null)
                {
                    // Each line needs four comma-separated fields, with integer first, third and
                    // fourth fields. A malformed line ends the read, and because Unset is appended
                    // inside the same try, it is then left out as well.
                    String[] elements = line.split(",");
                    ComponentType type = new ComponentType();
                    type.id = Integer.parseInt(elements[0]);
                    type.name = elements[1];
                    type.category = Integer.parseInt(elements[2]);
                    int problematic = Integer.parseInt(elements[3]);
                    types.add(type);
                    typeNames.add(elements[1]);
                    typeCategories.add(Integer.parseInt(elements[2]));

                    line = reader.readLine();
                }

                // Add Unset Option:

                ComponentType unset = new ComponentType();
                // Id 9999 with category 9999 marks Unset. save refuses to finish while the asset's
                // type id is 9999.
                unset.id = 9999;
                unset.name = "Unset";
                unset.category = 9999;
                types.add(unset);
                typeNames.add("Unset");

            } catch (Exception e) {

            }
        }
        else // Use Hardcoded defaults:
        {
            // The built-in list adds names only and types stays empty. findTypeIdByName then
            // returns -1 for every name, and getTypeCategory(-1) gives -1, which selects the cut
            // layout.
            typeNames.add("Valve");
            typeNames.add("Pipe");
            typeNames.add("Pump");
            typeNames.add("Vessel");
            typeNames.add("Filter");
            typeNames.add("Receptacle");
        }

        ArrayAdapter dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, typeNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(dataAdapter);

        // Subtypes are loaded after the type spinner is bound, because a subtype selection rebinds
        // the type spinner with a filtered list.
        loadSubTypes();
    }

    /**
     * Sets up the screen for an existing asset from its stored type. Category 4 shows pairing,
     * category 3 hides cuts and asks about loading, and anything else, including an unknown type,
     * lists the cuts.
     */
    private void refreshAssetState()
    {
        refreshViews();
        syncSubTypeSelection();
        int typeCategory = getTypeCategory(asset.getTypeId());

        if (typeCategory == 4)
        {
            cutButton.setText("Pair");
            cutLabel.setText("Re-pair barcode");
            cutsLayout.setVisibility(View.GONE);
        }
        else if (typeCategory == 3)
        {
            cutButton.setVisibility(View.GONE);
            cutLabel.setVisibility(View.GONE);
            cutsLayout.setVisibility(View.GONE);
            promptStuffing();
        }
        else{
            cutsLayout.setVisibility(View.VISIBLE);
            refreshCuts(-99);
        }
    }

    /**
     * Keeps the types whose category equals the selected subtype id, appends a new Unset entry,
     * and rebinds the type spinner to these names. Until the subtype listener has run once, it
     * also reselects the asset's stored type in the new list.
     */
    private void filterTypesByCategory(int category)
    {
        ArrayList<String> filteredTypeNames = new ArrayList<>();

        filteredTypes.clear();

        for (ComponentType type : types){
            if (type.category == category) {
                filteredTypeNames.add(type.name);
                filteredTypes.add(type);
            }
        }
        // always add "Unset" Option:

        ComponentType unsetType = new ComponentType();
        unsetType.id = 9999;
        unsetType.name = "Unset";
        unsetType.category = 9999;
        filteredTypes.add(unsetType);

        filteredTypeNames.add("Unset");

        if (filteredTypeNames != typeNames) {
            // typeNames now refers to the filtered list, which the type listener and typeIndex
            // read by position.
            typeNames = filteredTypeNames;
            ArrayAdapter dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, typeNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(dataAdapter);
            if (!subTypeUserSet) {
                if (asset.getTypeId() != -1) {
                    ComponentType type = findType(asset.getTypeId());
                    // A type that Types.txt lacks has nothing to reselect.
                    if (type == null) return;
                    int subIndex = typeIndex(type);
                    asset.setTypeId(type.id);
                    // If the stored type's name is not in the filtered list, typeIndex returns 0
                    // and the first entry is selected.
                    typeSpinner.setSelection(subIndex);
                }
            }
        }
    }

    /**
     * Prefers THUMB_<markId>_0.jpg in the storage directory and falls back to <markId>_0.jpg, then
     * scales the image to 256 by 256. Returns null when neither file decodes; an exception also
     * shows a snackbar.
     */
    private Bitmap loadComponentImage()
    {
        String path;
        Bitmap bmpImage = null;
        try {
            File file = getStorageDir();
            path = file + "/THUMB_" + asset.getMarkId() + "_0.jpg";
            File imageFile = new File(path);
            if (!imageFile.exists())
            {
                path = file + "/" + asset.getMarkId() + "_0.jpg";
                imageFile = new File(path);
            }
            bmpImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            if (bmpImage!=null)
                bmpImage = Bitmap.createScaledBitmap(bmpImage, 256, 256, false);
        } catch (Exception e) {
            showSnackbar("Error the Component image for barcode " + asset.getMarkId() + " appears to be corrupt, please check its integrity.");
        }

        return bmpImage;
    }

    /**
     * Set by initDataDir in onCreate; it is null before that.
     */
    private File getStorageDir() { return storageDir; }

    /**
     * Loads <markId>_1.jpg with no thumbnail fallback and scales it like the component image.
     * Returns null when the file is missing or does not decode.
     */
    private Bitmap loadContextImage()
    {
        String path;
        Bitmap bmpImage = null;
        try {
            File file = getStorageDir();
            Integer bCode = asset.getMarkId();
            path = file + "/" + bCode + "_1.jpg";
            file = new File(path);
            bmpImage = BitmapFactory.decodeFile(file.getAbsolutePath());

            if (bmpImage!=null)
                bmpImage = Bitmap.createScaledBitmap(bmpImage, 256, 256, false);
        } catch (Exception e) {
            showSnackbar("Error the Component image for barcode " + asset.getMarkId() + " appears to be corrupt, please check its integrity.");
        }

        return bmpImage;
    }

    /**
     * Linear search by id. A miss shows an error snackbar and returns null, so every caller must
     * check for null.
     */
    private SubType findSubType(int Id)
    {
        for (SubType subType : subTypes){
            if (subType.id == Id)
                return subType;
        }

        showSnackbar("ERROR: Cannot find suitable SubType. ID = " + Id);

        return null;
    }

    /**
     * Builds <storage>/<fileName>_0.jpg as a string; in this class only checkSyncRestart uses it.
     */
    private String thumbnailPath(String fileName)
    {
        File storageDir = getStorageDir();
        return storageDir + "/" + fileName + "_0.jpg";
    }

    /**
     * Searches all loaded types, not only the filtered ones. A miss shows a snackbar and returns
     * null.
     */
    private ComponentType findType(int id)
    {
        for (ComponentType type : types)
        {
            if (type.id == id)
                return type;
        }

        showSnackbar("ERROR: Cannot find suitable Type. ID = " + id);

        return null;
    }

    /**
     * Returns -1 when no loaded type has the id, which includes every id while types is empty.
     * Unset (9999) gives 9999.
     */
    private int getTypeCategory(int id)
    {
        for (ComponentType type : types){
            if (type.id == id)
                return type.category;
        }

        return -1;
    }

    /**
     * Returns an empty string when the id is not in Users.txt, leaving the creator or editor label
     * blank.
     */
    private String getUserName(int id)
    {
        for (UserInfo userInfo : users)
        {
            if (userInfo.id == id)
                return userInfo.name;
        }

        return "";
    }

    /**
     * Position in subTypes, which is also the subtype spinner position because the adapter was
     * built from the parallel subTypeNames. Returns -1 when absent.
     */
    private int indexOfSubType(SubType subType)
    {
        int i = 0;
        for (SubType st : subTypes)
        {
            if (st.id == subType.id)
                return i;
            ++i;
        }

        return -1;
    }

    /**
     * Any value other than -2 counts as paired, so a demolish (-1) counts as paired too.
     */
    private boolean isCutPaired(int barcode)
    {
        int pairedBar = database.getPairedBarcode(barcode);
        if (pairedBar == -2){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns the entry with this barcode, or a new empty LoadedBarcode rather than null. The new
     * one is not in loadedBarcodes until the caller adds it.
     */
    private LoadedBarcode findLoadedBarcode(String barcode)
    {
        for (LoadedBarcode testBarcode : loadedBarcodes)
        {
            if (testBarcode.barcode.equals(barcode))
                return testBarcode;
        }

        return new LoadedBarcode();
    }

    /**
     * The storage root is the parent of the public Pictures directory, plus TelvoTro/<projectId>,
     * so projectId must already be read from the intent. The directory is not created here;
     * readFileLines and the file writers create the parts they need.
     */
    private void initDataDir()
    {
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File rootDir = new File(externalDir.getParent());
        File baseDir = new File(rootDir, "TelvoTro");
        storageDir = new File(baseDir, Integer.toString(projectId));
    }

    /**
     * Concatenates the Date= and Time= values of a Transactions file and parses them with
     * dd/MM/yyyyHH:mm:ss. When either key is missing or cannot be parsed, parse throws, the error
     * is logged and the current time is returned.
     */
    private Date readFileDate(File file)
    {
        Date retDate = new Date();
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyyHH:mm:ss");
            String dateStr="";
            String timeStr="";
            while (line != null)
            {
                // When a key appears twice, the later line wins, because each match overwrites the
                // string.
                String charSeps[] = line.split("=");
                if (charSeps[0].equals("Date"))
                {
                    dateStr = charSeps[1];
                }
                else if (charSeps[0].equals("Time"))
                {
                    timeStr = charSeps[1];
                }

                line = reader.readLine();
            }
            reader.close();
            retDate = format.parse(dateStr + timeStr);
        } catch (Exception e) {
            Log.v("Exception", e.getLocalizedMessage());
        }

        return retDate;
    }

    /**
     * Selects the subtype whose id equals the category of the asset's type. When no subtypes are
     * loaded, it selects the asset's type directly in the type spinner instead. Nothing happens
     * for an asset without a type (-1) or with a type missing from Types.txt.
     */
    private void syncSubTypeSelection()
    {
        if (asset.getTypeId() == -1) return;

        SubType subType;
        ComponentType type = findType(asset.getTypeId());
        int index = 0;;

        if (type==null){
            Log.e("","ERROR: NULL Type:" + asset.getTypeId() + " Barcode: " + asset.getMarkId());
            return;
        }
        if (subTypes.size() > 0) {
            // Subtype ids double as type categories, the same link that filterTypesByCategory
            // uses.
            subType = findSubType(type.category);
            if (subType == null){
                showSnackbar("Error, the Subtype has not been synced for this ATN! Check your filters.  Subtype:" + type.category);
                subTypeSpinner.setSelection(0);
                return;
            }
            index = indexOfSubType(subType);
            if (subTypeSpinner.getChildCount() >= index)
                return;
            subTypeSpinner.setSelection(index);
        }
        else
        {
            index = typeIndex(type);
            typeSpinner.setSelection(index);
        }
    }

    /**
     * Searches `filteredTypes`, or all `types` while filterTypesByCategory has not run (as when
     * SubTypes.txt is missing). Returns -1 when the name is not there.
     */
    private int findTypeIdByName(String name)
    {
        for (ComponentType type : filteredTypes.isEmpty() ? types : filteredTypes){
            if (type.name.equals(name)){
                return type.id;
            }
        }

        return -1;
    }

    /**
     * Position of the type's name in the current typeNames. It returns 0 rather than -1 when the
     * name is absent, so a missing name selects the first entry.
     */
    private int typeIndex(ComponentType type)
    {
        String name = type.name;

        int index=0;
        for (String strName : typeNames){
            if (name.equals(strName)) {
                return index;
            }

            ++index;
        }

        return 0;
    }

    /**
     * Returns the last Active= value in the file: 0 gives false and any other value gives true. A
     * missing key gives false, and a read error gives the value found before the error.
     */
    private boolean readActiveFlag(File file)
    {
        boolean retval=false;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            while (line != null)
            {
                String charSeps[] = line.split("=");
                if (charSeps[0].equals("Active"))
                {
                    if (charSeps[1].equals("0"))
                        retval = false;
                    else
                        retval = true;
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            Log.v("Exception", e.getLocalizedMessage());
        }

        return retval;
    }

    /**
     * For a category 3 asset, rebuilds the loaded-item rows in cutsLayout from Transactions files
     * named <parent>_<child>.txt whose parent is this asset. Each record marked active gets a row
     * with a Remove button that writes an unload record.
     */
    private void refreshLoadedList()
    {
        loadedBarcodes.clear();
        // Other categories keep their cut rows in cutsLayout.
        if (getTypeCategory(asset.getTypeId()) != 3)
        {
            return;
        }
        // The same layout holds cut rows for other categories, so it is cleared only once the
        // category check has passed.
        cutsLayout.removeAllViews();

        File unloadDir = new File(getStorageDir(), "Transactions");
        unloadDir.mkdirs();

        for (File file : unloadDir.listFiles()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // The name must split into exactly two parts. For example, 1234567_7654321.txt
                // gives parent 1234567 and child 7654321.txt.
                String charSeps[] = file.getName().split("_");
                if (charSeps.length == 2) {
                    String parentCode = charSeps[0];
                    String barcodeCode = String.valueOf(asset.getMarkId());
                    // The parent is compared with the unpadded mark id, matching names written
                    // with the raw int, as writeUnloadRecord does.
                    if (parentCode.equals(barcodeCode)) {
                        LoadedBarcode loaded = findLoadedBarcode(barcodeCode);
                        Date fileDate = readFileDate(file);

                        if (loaded.barcode.equals("")){
                            // The child code is the second part with its .txt suffix removed.
                            loaded.barcode = charSeps[1].replace(".txt", "");
                            loaded.loadedDate = fileDate;
                            loaded.active = readActiveFlag(file);
                            loadedBarcodes.add(loaded);
                        }
                        else {
                            if (fileDate.after(loaded.loadedDate)){
                                loaded.barcode = charSeps[1].replace(".txt", "");;
                                loaded.loadedDate = fileDate;
                                loaded.active = readActiveFlag(file);
                            }
                        }

                    }
                }
                reader.close();
            } catch (Exception ignore) {

            }
        }

        // Starts true, so the first row has no background. The flag flips for every record, shown
        // or not.
        boolean grayBg = true;
        for (LoadedBarcode loadedBarcode : loadedBarcodes){
            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(rlParams);
            if (!grayBg) { rl.setBackgroundColor(0xFF424242); grayBg = true; } else { grayBg = false; }

            if (loadedBarcode.active) {

                String barcode = loadedBarcode.barcode;

                TextView textView = new TextView(this);
                textView.setText(barcode);
                textView.setTextAppearance(this, android.R.style.TextAppearance_Large);
                RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                bParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                Button removeButton = new Button(this);
                removeButton.setText("Remove");
                removeButton.setGravity(Gravity.END);
                removeButton.setTag(R.id.dark, barcode);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View btn) {
                        logEvent("Unloading Barcode from ATN " + asset.getMarkId());
                        String strText = btn.getTag(R.id.dark).toString();
                        logEvent("Unloading Barcode " + strText);
                        RelativeLayout layout = (RelativeLayout) btn.getParent();
                        // The unload is recorded in a file rather than the database. The row goes
                        // now, and a later refresh reads Active=0 from the same file name and
                        // leaves the item out.
                        writeUnloadRecord(strText);
                        logEvent("Removed Loaded barcode: " + strText + " from ATN " + asset.getMarkId());
                        cutsLayout.removeView(layout);
                    }
                });
                rl.addView(textView, tParams);
                rl.addView(removeButton, bParams);
                cutsLayout.addView(rl);
            }
        }
    }

    /**
     * Parses key=value lines of Settings/settings.txt into plotSettings and ignores unknown keys.
     * lastUserID and both matrix keys need a value after =, or the indexing throws out of this
     * method. lastPlot and lastElevation become empty instead.
     */
    private void loadPlotSettings()
    {
        ArrayList<String> lines = readFileLines("Settings/settings");
        for (String line : lines)
        {
            String[] charSeps = line.split("=");

            switch (charSeps[0])
            {
                case "lastUserID":
                    plotSettings.lastUserId = Integer.parseInt(charSeps[1]);
                    break;
                case "lastPlot":
                    if (charSeps.length > 1)
                        plotSettings.lastPlot = charSeps[1];
                    else
                        plotSettings.lastPlot = "";
                    break;
                case "lastElevation":
                    if (charSeps.length > 1)
                        plotSettings.lastElevation = charSeps[1];
                    else
                        plotSettings.lastElevation = "";
                    break;
                case "lastMatrix":
                    plotSettings.lastMatrix = parseMatrix(charSeps[1]);
                    break;
                case "lastElevationMatrix":
                    plotSettings.lastElevationMatrix = parseMatrix(charSeps[1]);
                    break;
            }
        }
    }

    /**
     * Each line is "name,pin,id". The pin is not used here, and the id must be an integer.
     */
    private void loadUsers()
    {
        ArrayList<String> lines = readFileLines("Settings/Users");

        users.clear();

        for (String line : lines){
            UserInfo info = new UserInfo();
            String[] charSegs = line.split(",");
            info.name = charSegs[0];
            // A line with fewer than three fields, or a third field that is not an integer, throws
            // out of loadUsers and so out of onCreate.
            info.id = Integer.valueOf(charSegs[2]);
            users.add(info);
        }
    }

    /**
     * Each active code is prefixed by a comma, so active codes 111 and 222 give ,111,222, and no
     * active codes give an empty string.
     */
    private String joinLoadedCodes()
    {
        String retStr = "";
        for (LoadedBarcode barcode: this.loadedBarcodes)
        {
            if (barcode.active)
                retStr = retStr + "," + barcode.barcode;
        }

        return retStr;
    }

    /**
     * Pairs this asset with cutCode. If updateCutBarcode fails, the asset is stamped with both
     * timestamps and this user, an update file is written under the cut code, and a new pairing is
     * inserted, with one retry on the UI thread if needed. The cut code and asset then go to
     * updateScanData. A posted runnable finally shows the paired code or an error dialog,
     * depending on cutSucceeded.
     */
    private void makeCut(int cutCode)
    {
        // When this succeeds, the whole block below is skipped and only the result display runs.
        cutSucceeded = database.updateCutBarcode(asset.getMarkId(), cutCode);
        if (!cutSucceeded)
        {
            // Two timestamp forms are stored: the timestamp gets "yyyy-MM-dd_HH:mm:ss", and
            // timestampW gets "dd/MM/yyyy_HH:mm:ss", which becomes TimeStamp= in the update file.
            timestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date())  + "_" + new SimpleDateFormat("HH:mm:ss").format(new Date());
            asset.setTimestamp(timestamp);
            timestamp = new SimpleDateFormat("dd/MM/yyyy").format(new Date())  + "_" + new SimpleDateFormat("HH:mm:ss").format(new Date());
            asset.setTimestampW(timestamp);
            asset.setUserId(userId);
            // The file is named after the cut code and carries Barcode=<cutCode>, but its other
            // fields come from this asset, and its cuts are the cut code's cuts plus this
            // session's pending cuts.
            writeUpdateFile(cutCode);
            // Reset so that only a successful insert below marks success.
            cutSucceeded = false;
            if (database.addCut(asset.getMarkId(), cutCode)){
                logEvent("Successfully made cut " + asset.getMarkId() + " <|> " + cutCode);
                cutSucceeded = true;
            }
            else
            {
                // Stored for the posted retry, which runs after makeCut has returned.
                pendingCut = cutCode;
                logEvent("Error making cut, Trying UI Thread " + asset.getMarkId() + " <|> " + cutCode);
                Thread thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (database.addCut(asset.getMarkId(), pendingCut)) {
                                            logEvent("Successfully made cut on UI thread " + asset.getMarkId() + " <|> " + pendingCut);
                                            cutSucceeded = true;
                                        }
                                        else {
                                            logEvent("Failed to make cut on UI thread " + asset.getMarkId() + " <|> " + pendingCut);
                                        }
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            showSnackbar(e.getMessage());
                            logEvent(e.getMessage());
                        }
                    }
                };

                thread.start();
            }

            // Passes the cut code and this asset to updateScanData, the same call that save makes
            // for the asset's own code.
            database.updateScanData(cutCode, asset);
        }

        // Set on every path, because the display runnable reads it and the failed-insert branch is
        // the only earlier place that assigns it.
        pendingCut = cutCode;

        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (cutSucceeded) {
                                    String paidBarcode = String.valueOf(pendingCut);
                                    // A six-digit paired code is padded with a zero, as everywhere
                                    // else on this screen.
                                    if (paidBarcode.length() == 6)
                                        paidBarcode = "0" + paidBarcode;
                                    cutLabel.setText("Barcode Paired: " + paidBarcode);
                                    cutButton.setText("Re-Pair");
                                }
                                else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage("There was an error pairing this cut, please try again.");
                                    builder.setTitle("Error");
                                    builder.setCancelable(true);

                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                    builder.create().show();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Records a pairing with -1, which the cut rows and the type listener show as Demolish. It
     * updates an existing pairing or, if that fails, inserts one. The label shows Demolish
     * whatever the database calls return.
     */
    private void demolish()
    {
        boolean success = database.updateCutBarcode(asset.getMarkId(), -1);
        logEvent("Adding Demolistion cut. Barcode: " + asset.getMarkId());
        if (!success) {
            database.addCut(asset.getMarkId(), -1);
        }

        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cutLabel.setText("Barcode Paired: Demolish");
                                cutButton.setText("Re-Pair");
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Writes one comma-separated line of Key=value fields to Updates/<barcode>.txt, replacing the
     * file, and returns false when the write fails. Barcode= takes the argument and the other
     * fields come from asset. Cut= entries list the barcode's cuts from the database plus this
     * session's pending cuts, each once.
     */
    public boolean writeUpdateFile(int barcode)
    {
        File storageDir = getStorageDir();
        new File(storageDir, "Updates").mkdirs();
        File file = new File(storageDir, "Updates/" + barcode + ".txt");
        ArrayList<String> additionalFields = new ArrayList<>();

        // For example, Barcode=1234567,Status=1,X=10,Y=20,Type=5,... up to Weight=2.5, followed by
        // ,Cut=<code> for each cut.
        String saveString = "Barcode=" + barcode + ",Status=" + asset.getStatus() + ",X=" + asset.getPixelX() + ",Y=" + asset.getPixelY() +
                ",Type=" + asset.getTypeId() + ",UserID=" + asset.getUserId() + ",SerialNo=" + asset.getSerialNo() + ",SealNo=" + asset.getSealNo() + ",CreatorID=" + asset.getCreatorId() + ",PlotID=" + asset.getPlotId() +
                ",TimeStamp=" + asset.getTimestampW() + ",Weight=" + asset.getWeight();

        ArrayList<Integer> cuts = database.getCutsForAsset(barcode);

        // add any pending cuts:

        for (Integer cut : pendingCuts)
        {
            // contains compares Integer values, so a pending cut that the database already lists
            // is not added twice.
            if (!cuts.contains(cut))
                cuts.add(cut);
        }

        if (cuts != null) {
            for (Integer cut : cuts) {
                saveString += ",Cut=" + cut;
            }
        }

        saveString += System.lineSeparator();
        saveString.trim();
        additionalFields.add(saveString);

        try {
            FileOutputStream out = new FileOutputStream(file);
            for (String str : additionalFields){
                out.write(str.getBytes());
            }
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same line format as writeUpdateFile for the asset's own barcode, adding elevation
     * fields and AddInfo= entries. It also saves the elevation to the database before building the
     * line, so that save happens even if the file write fails.
     */
    public boolean writeAssetUpdate()
    {
        File storageDir = getStorageDir();
        new File(storageDir, "Updates").mkdirs();
        File file = new File(storageDir, "Updates/" + asset.getMarkId() + ".txt");
        ArrayList<String> additionalFields = new ArrayList<>();

        String saveString = "Barcode=" + asset.getMarkId() + ",Status=" + asset.getStatus() + ",X=" + asset.getPixelX() + ",Y=" + asset.getPixelY() +
                ",Type=" + asset.getTypeId() + ",UserID=" + asset.getUserId() + ",SerialNo=" + asset.getSerialNo() + ",SealNo=" + asset.getSealNo() + ",CreatorID=" + asset.getCreatorId() + ",PlotID=" + asset.getPlotId() +
                ",TimeStamp=" + asset.getTimestampW() + ",Weight=" + asset.getWeight();

        ArrayList<Integer> cuts = database.getCutsForAsset(asset.getMarkId());

        // add any pending cuts:

        for (Integer cut : pendingCuts)
        {
            if (!cuts.contains(cut))
                cuts.add(cut);
        }

        // Runs before the file is written, independently of whether the write succeeds.
        this.database.saveElevationLogged(asset.getMarkId(), asset.getElevationId(), asset.getElevationX(), asset.getElevationY());

        saveString += ",ElevationID=" + asset.getElevationId() + ",ElevationX=" + asset.getElevationX() + ",ElevationY=" + asset.getElevationY();

        if (cuts != null) {
            for (Integer cut : cuts) {
                saveString += ",Cut=" + cut;
            }
        }

        ArrayList<String> additionalInfo = database.getAdditionalInfo(asset.getMarkId());
        for (String info : additionalInfo)
        {
            // Each entry keeps its stored key_&_&_&_value form inside the line.
            saveString += ",AddInfo=" + info;
        }

        saveString += System.lineSeparator();
        saveString.trim();
        additionalFields.add(saveString);

        try {
            FileOutputStream out = new FileOutputStream(file);
            for (String str : additionalFields){
                out.write(str.getBytes());
            }
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the edited fields into asset, stamps it and writes the update file, then updates the
     * database and finishes with result 0. On most failures it stays open and shows a message
     * instead.
     */
    public void save()
    {
        // Clearing focus ends any edit and also fires the focus listeners, which log each field's
        // final value.
        sealField.clearFocus();
        serialField.clearFocus();
        weightField.clearFocus();

        try {
            logEvent("Starting Save");
            // Only Unset (9999) blocks the save. The dialog only informs, and the activity stays
            // open for the user to pick a type.
            if (asset.getTypeId()==9999){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please set the Component Type.");
                builder.setTitle("Set Type");
                builder.setCancelable(false);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                builder.create().show();
            }
            else {
                // A pending sync restart ends the save before any field is copied or written.
                if (checkSyncRestart())
                    return;

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                Intent intent = new Intent();

                asset.setSerialNo(serialField.getText().toString());
                // Commas become spaces because the update file separates fields with commas. A
                // comma in a serial number would otherwise split it into an extra field.
                asset.setSerialNo(asset.getSerialNo().replace(",", " "));
                asset.setSealNo(sealField.getText().toString());
                asset.setSealNo(asset.getSealNo().replace(",", " "));
                String str = weightField.getText().toString();
                // An empty weight keeps the stored value. Text that is not a number throws, and
                // the outer catch reports it.
                if (!str.equals(""))
                    asset.setWeight(Float.parseFloat(str));

                // Update the timestamps and editor.
                timestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_" + new SimpleDateFormat("HH:mm:ss").format(new Date());
                asset.setTimestamp(timestamp);
                timestamp = new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "_" + new SimpleDateFormat("HH:mm:ss").format(new Date());
                asset.setTimestampW(timestamp);
                asset.setUserId(userId);
                // Status 1 marks the barcode as used, matching the status codes listed in
                // onActivityResult.
                asset.setStatus(1);
                intent.putExtra("Barcode", asset.getMarkId());

                logEvent("Saving update Barcode...");
                // The update file is written before the database. A missing file after a reported
                // success also stops the save and leaves the activity open.
                boolean writeSuccess = writeAssetUpdate();
                if (!writeSuccess) {
                    logEvent("Error saving barcode update file...");
                    showSnackbar("An error occurred while trying to add barcode " + asset.getMarkId());
                    return;
                } else if (!hasUpdateFile()) {
                    logEvent("Error saving barcode update file...");
                    showSnackbar("An error occurred while trying to add barcode " + asset.getMarkId());
                    return;
                }

                logEvent("Updating SQLLite DB...");
                // -1 signals failure. The retry is posted to the UI thread while this method goes
                // on to finish the activity without waiting for the retry's outcome.
                int addedBarcode = database.updateScanData(asset.getMarkId(), asset);

                if (addedBarcode == -1) {
                    logEvent("Failed to add a barcode on the default thread - trying UI thread.  Barcode: " + asset.getMarkId());
                    Thread insertThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                synchronized (this) {
                                    wait(1);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int addedBarcode = database.updateScanData(asset.getMarkId(), asset);
                                            if (addedBarcode != -1) {
                                                logEvent("Successfully added a barcode on the UI thread.  Barcode: " + asset.getMarkId());
                                            } else {
                                                showSnackbar("An error occurred while trying to add barcode "+ asset.getMarkId());
                                                logEvent("Failed to add a barcode on the UI thread.  Barcode: " + asset.getMarkId());
                                                return;
                                            }
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                showSnackbar(e.getMessage());
                                logEvent(e.getMessage());
                            }
                        }
                    };

                    insertThread.start();
                }

                logEvent("--END--Saved Barcode Capture/Edits " + asset.getMarkId());
                // Result 0 with the Barcode extra tells the caller which asset was saved.
                setResult(0, intent);
                finish();
            }
        }
        catch (Exception ex) {
            // Any exception in the save path, including an unparsable weight, is logged and
            // reported while the activity stays open.
            logEvent("Save and Close Asset data error: " + ex.getMessage());
            showSnackbar("Sorry something went wrong - please try again.  If this problem presists please report it.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (checkSyncRestart())
            return;

        Thread thread;

        if (resultCode == 0) {
            // Result of the barcode button's capture (Stage 0).
            if (requestCode == 6001) {
                int bar = data.getIntExtra("Barcode", -1);
                // Status -1 means the barcode is unknown to the app, 0 means new, 1 means already
                // used, and 2 means hidden.
                int state = database.getScanData(bar).getStatus();
                if (state == -1)
                {
                    showSnackbar("Barcode not recognised, does the app need syncing?  Barcode: " + bar);
                    logEvent("Tried adding barcode that is not registered on the app.  Barcode: " + bar);
                    return;
                }

                // Fields are unlocked before the switch; cases 1 and 2 then finish the activity
                // anyway.
                unlockFields();

                switch (state)
                {
                    case 0:
                        // This barcode is new, continue on normally:
                        logEvent("Added a new barcode.  Barcode: " + bar);
                        // Only the in-memory asset takes the new code; nothing is stored until
                        // save.
                        asset.setMarkId(bar);
                        asset.setStatus(1);
                        asset.setCreatorId(userId);
                        thread = new Thread()
                        {
                            @Override
                            public void run() {
                                try {
                                    synchronized (this) {
                                        wait(1);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String barStr = String.valueOf(asset.getMarkId());
                                                if (barStr.length() == 6)
                                                    barStr = "0" + barStr;
                                                barcodeLabel.setText(barStr);
                                            }
                                        });
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        break;
                    // An already used or hidden barcode is handed back with result 14 and
                    // NewBarcode, so the caller can reopen it with its stored data.
                    case 2: // Hidden barcode
                    case 1: // Old barcode:
                        // Send back an intent to load this barcode:
                        if (state==1) logEvent("Typed in a old barcode (unhidden) - close this activity and reload with the existing data.  Barcode: " + bar);
                        else{
                            logEvent("Typed in a old barcode (hidden) - close this activity and reload with the existing data.  Barcode: " + bar);
                            asset.setStatus(1); // Bring it back to life;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("NewBarcode", bar);
                        setResult(14, intent);
                        finish();
                        return;
                    default:
                        return;
                }

            } else if (requestCode == 6005) {
                // Plot picker result: new plot coordinates and plot id. The plot id also becomes
                // the default for the next pick on an asset without one.
                asset.setPixelX(data.getIntExtra("XX", 0));
                asset.setPixelY(data.getIntExtra("YY", 0));
                plotSettings.lastPlot = data.getStringExtra("Plot");
                asset.setPlotId(plotSettings.lastPlot);

                logEvent("Added location data.  X:" + asset.getPixelX() + " Y:" +asset.getPixelY() + " PlotID: " + asset.getPlotId() + " Barcode: "  + asset.getMarkId());

                // Update fields without changing state:

                asset.setSerialNo(serialField.getText().toString());

                asset.setSerialNo(asset.getSerialNo().replace(",", " "));
                asset.setSealNo(sealField.getText().toString());
                asset.setSealNo(asset.getSealNo().replace(",", " "));
                // Fields are copied into asset first, because refreshViews writes asset's values
                // back into them.
                if (!weightField.getText().toString().equals(""))
                    asset.setWeight(Float.parseFloat(weightField.getText().toString()));

                // Rereads the settings file, so a lastPlot line there replaces the value set from
                // the picker above.
                loadPlotSettings();
                thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshViews();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else if (requestCode == 6006) // Cut barcode returned
            {
                // Cut capture result from the cut button; -1 when the extra is missing.
                int code = data.getIntExtra("code", -1);
                logEvent("Added cut barcode.  Barcodes: ATN:" + asset.getMarkId() + " Cut:" + code);
                ArrayList<Integer> cuts = database.getCutsForAsset(asset.getMarkId());
                // The duplicate check uses the database's list only.
                if (cuts.contains(code))
                {
                    showSnackbar("Barcode " + code + " is already added to this asset");
                    return;
                }

                if (database.addAssetCut(asset.getMarkId(), code)) {
                    asset.addCut(code);
                    pendingCuts.add(code);
                    // The code is used only in the error text; refreshCuts reloads every cut from
                    // the database.
                    refreshCuts(code);
                } else {
                    logEvent("Failed to add a cut on the default thread - trying UI thread.  Barcode: " + code);
                    pendingCutBarcode = code;
                    Thread insertThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                synchronized (this) {
                                    wait(1);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int bar = asset.getMarkId();
                                            if (database.addAssetCut(bar, pendingCutBarcode)) {
                                                asset.addCut(pendingCutBarcode);
                                                refreshCuts(pendingCutBarcode);
                                                logEvent("Successfully added a barcode on the UI thread.  Barcode: " + pendingCutBarcode);
                                            } else {
                                                showSnackbar("An error occurred while trying to add cut barcode " + pendingCutBarcode);
                                                logEvent("Failed to add a cut on the UI thread.  Barcode: " + pendingCutBarcode);
                                            }
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                showSnackbar(e.getMessage());
                                logEvent(e.getMessage());
                            }
                        }
                    };

                    insertThread.start();
                }

                // Returns without starting thread, because the rows were rebuilt directly or will
                // be by the posted retry.
                return;
            } else if (requestCode == 6009) {
                // Elevation picker result, handled like the plot result but with the elevation
                // coordinates and id.
                asset.setElevationX(data.getIntExtra("XX", 0));
                asset.setElevationY(data.getIntExtra("YY", 0));
                plotSettings.lastElevation = data.getStringExtra("Elevation");
                asset.setElevationId(plotSettings.lastElevation);

                logEvent("Added elevation data.  X:" + asset.getElevationX() + " Y:" +asset.getElevationY() + " ElevationID: " + asset.getElevationId() + " Barcode: "  + asset.getMarkId());

                // Update fields without changing state:

                asset.setSerialNo(serialField.getText().toString());

                asset.setSerialNo(asset.getSerialNo().replace(",", " "));
                asset.setSealNo(sealField.getText().toString());
                asset.setSealNo(asset.getSealNo().replace(",", " "));
                if (!weightField.getText().toString().equals(""))
                    asset.setWeight(Float.parseFloat(weightField.getText().toString()));

                loadPlotSettings();
                thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        elevationLabel.setText(asset.getPixelX() + ", " + asset.getPixelY());
                                        refreshViews();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            else if (requestCode == 6007) // Barcode for pairing returned
            {
                // Result of a pairing capture (Stage 100) started from either pair dialog.
                int code = data.getIntExtra("Barcode", -1);
                logEvent("Paired a 2nd cut barcode.  Barcodes: " + asset.getMarkId() + " <|> " + code);
                // An unused barcode (status 0) may be paired unless it is this asset's own
                // barcode. Any other barcode with status 1 or more is also paired. Everything else
                // only gets a message.
                if (database.getScanData(code).getStatus() == 0 && code != asset.getMarkId())
                {
                    // First pairing Barcode
                    makeCut(code);
                }
                else
                {
                    if (database.getScanData(code).getStatus() >= 1 && code != asset.getMarkId()) {
                        logEvent("Making cut for barcodes " + asset.getMarkId() + " <|> " + code);
                        makeCut(code);
                    }
                    else
                    {
                        String message;
                        // Self-pairing and barcodes with a negative status only get a message;
                        // nothing is stored.
                        if (code==asset.getMarkId())
                            message = "This barcode is not available - Cannot pair to self";
                        else
                            message = "This barcode is not available - It has not been generated";

                        showSnackbar(message);
                    }
                }
                return;
            }
            else if (requestCode == 6003) // Context Image
            {
                logEvent("Taken a context image for " + asset.getMarkId());
                super.onActivityResult(requestCode, resultCode, data);
                thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshViews();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            else if (requestCode == 6002) // Component Image
            {
                logEvent("Taken a component image of " + asset.getMarkId());
                super.onActivityResult(requestCode, resultCode, data);
                thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshViews();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            else if (requestCode == 6008) // Add Additional Info
            {
                logEvent("Adding additional data for " + asset.getMarkId());
                // Title and value typed in NewAdditionalData.
                final String keyText = data.getStringExtra("DataTitle");
                final String valueText = data.getStringExtra("DataValue");

                super.onActivityResult(requestCode, resultCode, data);
                // AddDataThread posts through its owner, so the database write and the list
                // refresh run on the UI thread after this method returns.
                thread = new AddDataThread(this, keyText, valueText);
            }
            else // Default case - some other activity has finished:
            {
                // Request code 0 from the loading capture lands here; refreshViews also rebuilds
                // the loaded-items list.
                super.onActivityResult(requestCode, resultCode, data);
                thread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(1);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshViews();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            // Every branch that reaches this point has assigned thread.
            thread.start();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you wish to save changes?");
        builder.setTitle("Save?");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
                return;
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (asset.getMarkId() != -1)
                    logEvent("--END--Asset Edit/Create Cancelled for barcode " + asset.getMarkId());
                Intent intent = new Intent();

                setResult(16, intent);
                finish();
                return;
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_asset_data);

        initializing = true;

        Intent intent = getIntent();
        // Must come before initDataDir, since the storage path includes the project id; 0 when the
        // extra is absent.
        projectId = intent.getIntExtra("Project_ID", 0);
        initDataDir();
        componentImage = findViewById(R.id.img_Component);
        contextImage = findViewById(R.id.img_context);
        locationLabel = findViewById(R.id.lb_location);
        elevationLabel = findViewById(R.id.lb_elevation);
        typeSpinner = findViewById(R.id.sp_types);
        subTypeSpinner = findViewById(R.id.sp_cat);
        barcodeLabel = findViewById(R.id.lb_barcode);
        plotButton = findViewById(R.id.bt_plot);
        elevationButton = findViewById(R.id.bt_elevation);
        barcodeButton = findViewById(R.id.bt_barcode);
        doneButton = findViewById(R.id.bt_done);
        addDataButton = findViewById(R.id.bt_adddata);
        stuffButton = findViewById(R.id.bt_stuff);

        mainLayout = findViewById(R.id.main);

        serialField = findViewById(R.id.tb_serial);
        sealField = findViewById(R.id.tb_seal);
        weightField = findViewById(R.id.tb_weight);
        cutButton = findViewById(R.id.bt_cut);
        cutLabel = findViewById(R.id.lb_cut);
        cutsLayout = findViewById(R.id.LL_Cuts);
        additionalDataLayout = findViewById(R.id.ll_additionData);
        atnLabel = findViewById(R.id.lb_ATN);
        subTypesLayout = findViewById(R.id.LL_subtypes);
        creatorLabel = findViewById(R.id.it_creator);
        editorLabel = findViewById(R.id.it_editor);
        stuffContainer = findViewById(R.id.LL_StuffContainer);

        // Users.txt is read before the creator and editor labels below look names up in it.
        loadUsers();

        database = new BarcodeDatabase(this);

        // -1 when starting a new capture. Later code compares asset.getMarkId() with -1 to tell a
        // new capture from an existing asset.
        int barcode = intent.getIntExtra("Barcode", -1);
        if (barcode == -1)
            logEvent("--START--Starting Barode Capture");
        else
            logEvent("--START--Open exsisting barcode. Barcode: " + barcode);

        asset = database.getScanData(barcode);
        userId = intent.getIntExtra("UserID", 0);
        // The creator comes from getCreatorId(), set from userId when a new barcode is accepted.
        // The editor comes from getUserId(), set from userId on each save or cut.
        creatorLabel.setText(getUserName(asset.getCreatorId()));
        editorLabel.setText(getUserName(asset.getUserId()));
        loadPlotSettings();

        // Starts a new-barcode capture (Stage 0, request 6001) only while the asset has no
        // barcode.
        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkSyncRestart())
                    return;

                if (asset.getMarkId() != -1)
                    return;

                Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);
                barcodeIntent.putExtra("Stage", 0);    // New Barcode
                barcodeIntent.putExtra("Project_ID", projectId);
                startActivityForResult(barcodeIntent, 6001);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // For a category 4 type it offers Pair (capture Stage 100, request 6007) or Demolish. For
        // every other category, including an unknown type, it captures a cut barcode (Stage 101,
        // request 6006).
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Clicked bt_cut");
                if (checkSyncRestart())
                    return;

                if (getTypeCategory(asset.getTypeId()) != 4) {
                    Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);
                    barcodeIntent.putExtra("Stage", 101);
                    barcodeIntent.putExtra("Project_ID", projectId);
                    startActivityForResult(barcodeIntent, 6006);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Pair?");
                    builder.setCancelable(false);

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);

                            barcodeIntent.putExtra("Project_ID", projectId);
                            barcodeIntent.putExtra("Stage", 100);
                            barcodeIntent.putExtra("UserID", userId);
                            barcodeIntent.putExtra("ParentBarcode", asset.getMarkId());
                            logEvent("Clicked pair");
                            startActivityForResult(barcodeIntent, 6007);

                        }
                    });

                    builder.setNegativeButton("Demolish", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            demolish();
                            return;
                        }
                    });

                    builder.create().show();
                }
            }
        });

        // The typed title and value come back under request 6008 and are stored through
        // AddDataThread.
        addDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Clicked bt_adddata");
                if (checkSyncRestart())
                    return;

                Intent addDataIntent = new Intent(activity, NewAdditionalData.class);
                addDataIntent.putExtra("Project_ID", projectId);
                startActivityForResult(addDataIntent, 6008);
            }
        });

        stuffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("Clicked bt_stuff");
                if (checkSyncRestart())
                    return;

                launchLoadCapture();
            }
        });

        // Component photo capture (Stage 1, request 6002); it needs a barcode first because the
        // image file is named after it.
        componentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkSyncRestart())
                    return;

                if (asset.getMarkId() == -1)
                {
                    Snackbar.make(mainLayout, "Please scan a barcode 1st.", Snackbar.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                    intent.putExtra("Project_ID", projectId);
                    intent.putExtra("Stage", 1);
                    intent.putExtra("Barcode", asset.getMarkId());
                    logEvent("Adding " + "Component image");
                    startActivityForResult(intent, 6002);
                }

            }
        });

        // Context photo capture (Stage 2, request 6003), saved as <markId>_1.jpg, as
        // loadContextImage expects.
        contextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (asset.getMarkId() == -1)
                {
                    Snackbar.make(mainLayout, "Please scan a barcode 1st.", Snackbar.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                    intent.putExtra("Project_ID", projectId);
                    intent.putExtra("Barcode", asset.getMarkId());
                    intent.putExtra("Stage", 2);
                    logEvent("Adding " + "Context image");
                    startActivityForResult(intent, 6003);
                }
            }
        });

        // Opens the picker at the asset's plot coordinates with EE 0. An asset whose plot id is
        // empty opens at the last plot from settings.
        plotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logEvent("Clicked bt_plot");
                if (checkSyncRestart())
                    return;

                if (asset.getMarkId() == -1)
                {
                    Snackbar.make(mainLayout, "Please scan a barcode 1st.", Snackbar.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(activity, PlotPicket.class);
                    intent.putExtra("XX", asset.getPixelX());
                    intent.putExtra("YY", asset.getPixelY());
                    intent.putExtra("EE", 0);
                    intent.putExtra("Project_ID", projectId);
                    String plot = "".equals(asset.getPlotId()) ? plotSettings.lastPlot : asset.getPlotId();
                    intent.putExtra("Plot", plot);
                    logEvent("Set location on plot button pressed");

                    startActivityForResult(intent, 6005);
                }
            }
        });

        // Same picker with EE 1, the elevation coordinates and the last elevation as fallback; its
        // result comes back under 6009.
        elevationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logEvent("Clicked bt_elevation");
                if (checkSyncRestart())
                    return;

                if (asset.getMarkId() == -1)
                {
                    Snackbar.make(mainLayout, "Please scan a barcode 1st.", Snackbar.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(activity, PlotPicket.class);
                    intent.putExtra("XX", asset.getElevationX());
                    intent.putExtra("YY", asset.getElevationY());
                    intent.putExtra("EE", 1);
                    intent.putExtra("Project_ID", projectId);
                    String elevation =  "".equals(asset.getElevationId()) ? plotSettings.lastElevation : asset.getElevationId();
                    intent.putExtra("Plot", elevation);
                    logEvent("Set location on plot button pressed");

                    startActivityForResult(intent, 6009);
                }
            }
        });

        subTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // set the ATNs filtering:
                int id = subTypes.get(i).id;
                filterTypesByCategory(id);

                logEvent("SubType Changed to " + id + " for barcode " + asset.getMarkId());

                // Set after the filter, so the first selection, which arrives during setup, still
                // reselects the asset's stored type.
                subTypeUserSet = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Maps the selected name to a type id, then shows the cut, pairing, loading or ATN
        // controls for the type's category. For a new capture only the type is set.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (asset.getMarkId() == -1) {
                    // Without a barcode, the selection only sets the type; none of the category
                    // layout below runs.
                    asset.setTypeId(findTypeIdByName(typeNames.get(i)));
                    logEvent("Type Changed to " + asset.getTypeId() + " for barcode "  + asset.getMarkId());
                }
                else {
                    // For an existing asset, a selection delivered without a view leaves the
                    // stored type unchanged, but the layout below still follows the stored type.
                    if (view != null) {
                        asset.setTypeId(findTypeIdByName(typeNames.get(i)));
                        logEvent("Type Changed to " + asset.getTypeId() + " for barcode " + asset.getMarkId());
                    }

                    // Hidden here and shown again only by the category 3 branch.
                    stuffContainer.setVisibility(View.GONE);
                    // An unpaired category 4 asset is prompted to pair, except during setup.
                    if (getTypeCategory(asset.getTypeId()) == 4 && !initializing) {
                        if (!isCutPaired(asset.getMarkId())) {
                            cutButton.setVisibility(View.VISIBLE);
                            cutLabel.setVisibility(View.VISIBLE);
                            cutButton.setText("Pair");
                            cutLabel.setText("Re-pair barcode");
                            cutsLayout.setVisibility(View.GONE);
                            atnLabel.setVisibility(View.GONE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Please pair with 2nd barcode.");
                            builder.setTitle("Pair?");
                            builder.setCancelable(true);

                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent barcodeIntent = new Intent(activity, BarcodeCaptureActivity.class);

                                    barcodeIntent.putExtra("Project_ID", projectId);
                                    barcodeIntent.putExtra("Stage", 100);
                                    barcodeIntent.putExtra("UserID", userId);
                                    barcodeIntent.putExtra("ParentBarcode", asset.getMarkId());
                                    startActivityForResult(barcodeIntent, 6007);
                                }
                            });

                            builder.setNegativeButton("Demolish", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    demolish();
                                    return;
                                }
                            });

                            builder.create().show();
                            // Returns before the layout below; the chosen pair or demolish path
                            // updates the labels later.
                            return;
                        }
                    }
                    if (getTypeCategory(asset.getTypeId()) == 4) {
                        cutLabel.setVisibility(View.VISIBLE);
                        int barcode = asset.getMarkId();
                        int paired = database.getPairedBarcode(barcode);
                        if (paired == -2) // Not paired
                        {
                            cutLabel.setText("Pair barcode");
                            cutButton.setText("Pair");
                        } else {
                            // The paired code is read again for display: -1 shows Demolish and six
                            // digits are padded.
                            String paidBarcode = String.valueOf(database.getPairedBarcode(barcode));
                            if (paidBarcode.equals("-1"))
                                paidBarcode = "Demolish";
                            else if (paidBarcode.length() == 6)
                                paidBarcode = "0" + paidBarcode;
                            cutLabel.setText("Barcode Paired: " + paidBarcode);
                            cutButton.setText("Re-Pair");
                        }

                        cutsLayout.setVisibility(View.GONE);

                        // Fill in ATN Label:
                        int atn = database.getAssetForCut(asset.getMarkId());
                        if (atn == -2)
                        {
                            int pairedBarcode = database.getPairedBarcode(asset.getMarkId());
                            atn = database.getAssetForCut(pairedBarcode);
                        }
                        String atnStr = String.valueOf(atn);
                        if (atn == -2)
                        {
                            atnStr = "None";
                        }
                        else if (atnStr.length() == 6)
                            atnStr = "0" + atnStr;

                        atnStr = "ATN:" + atnStr;

                        atnLabel.setText(atnStr);
                        atnLabel.setVisibility(View.VISIBLE);
                    }
                    else if (getTypeCategory(asset.getTypeId()) == 3) {
                        cutButton.setVisibility(View.GONE);
                        cutLabel.setVisibility(View.GONE);
                        cutsLayout.setVisibility(View.VISIBLE);
                        stuffContainer.setVisibility(View.VISIBLE);
                        atnLabel.setVisibility(View.GONE);
                        promptStuffing();
                    }
                    else if (getTypeCategory(asset.getTypeId()) == 3 || getTypeCategory(asset.getTypeId()) == 4) {
                        cutButton.setVisibility(View.GONE);
                        cutLabel.setVisibility(View.GONE);
                        cutsLayout.setVisibility(View.GONE);
                        atnLabel.setVisibility(View.GONE);
                    }
                    else{
                        cutButton.setVisibility(View.VISIBLE);
                        cutLabel.setVisibility(View.VISIBLE);
                        cutButton.setText("Add Cut");
                        cutLabel.setText("Add Cut Barcode");
                        cutsLayout.setVisibility(View.VISIBLE);
                        atnLabel.setVisibility(View.GONE);
                        refreshCuts(-99);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs after the listeners are set, so the selections produced by the new adapters reach
        // them.
        loadTypes();

        // An existing asset gets its type-dependent layout and editable fields; a new capture
        // stays locked until a barcode is scanned.
        if (asset.getMarkId() != -1)
        {
            refreshAssetState();
            unlockFields();
        }
        else{
            lockFields();
        }

        // Logs on every editor action, and on Enter or Done also hides the keyboard and logs the
        // value. Returning false lets the field's default handling of the action run as well.
        serialField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                logEvent("Started Typing Serial Number");
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(serialField.getWindowToken(), 0);
                    logEvent("Added Serial Number: " + serialField.getText().toString());
                }

                return false;
            }
        });

        // Focus gain logs the start of typing and focus loss logs the current value; the
        // clearFocus calls in save produce the loss entry.
        serialField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b)
                    logEvent("Started Typing Serial Number");
                else
                    logEvent("Added Serial Number: " + serialField.getText().toString());
            }
        });

        // Same logging and keyboard handling as the serial field, for the seal number.
        sealField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                logEvent("Started Typing Seal Number");

                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sealField.getWindowToken(), 0);
                    logEvent("Added Seal Number: " + sealField.getText().toString());
                }

                return false;
            }
        });

        // Same focus logging as the serial field, for the seal number.
        sealField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    logEvent("Started Typing Seal Number");
                else
                    logEvent("Added Seal Number: " + sealField.getText().toString());
            }
        });

        // Same logging and keyboard handling as the serial field, for the weight.
        weightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                logEvent("Started Typing Weight");
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(weightField.getWindowToken(), 0);
                    logEvent("Added Weight: " + weightField.getText().toString());
                }

                return false;
            }
        });

        // Same focus logging as the serial field, for the weight.
        weightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b)
                    logEvent("Started Typing Weight");
                else
                    logEvent("Added Weight: " + weightField.getText().toString());
            }
        });
        // Extra-data rows are built last, once the database and asset are set.
        refreshAdditionalData();
    }

    /**
     * The user's first touch or key ends the setup that `initializing` marks.
     */
    @Override
    public void onUserInteraction() {
        initializing = false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        asset = database.getScanData(savedInstanceState.getInt("Barcode", -1));
        userId = savedInstanceState.getInt("UserID", 0);
        loadPlotSettings();
        loadTypes();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Barcode", asset.getMarkId());
        savedInstanceState.putInt("UserID", userId);
    }
}
