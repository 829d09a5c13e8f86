/*
 * Runs the app's main screen. Once storage permission is granted, it reads the project list and
 * asks the user to pick a project. It then loads that project's text files (barcode records,
 * update files, users, settings, filters and cuts) from a folder beside the public Pictures
 * directory into BarcodeDatabase, and shows the visible scans as a thumbnail grid. A PIN login
 * dialog follows the project load. Tapping a thumbnail or the read button starts AssetData for
 * result with request code 9001, and on return the grid is rebuilt and the cuts are written back
 * to Cuts/CutsList.txt. The filter dialog stores day, plot and user filters and re-applies them to
 * the database on a worker thread. Shared state lives in fields: projectId names the folder every
 * file path is built from, and integrityError blocks asset screens once any load fails.
 */
package com.telvotro.matchmark;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements OnClickListener itself so the read-barcode button registered in onCreate lands in
 * onClick; every other listener here is an anonymous class.
 */
public class MainActivity extends Activity implements OnClickListener {

    private TextView barcodeValueView;
    private CompoundButton flashCheckBox;
    private TextView statusView;
    private GridView imageGrid;
    /**
     * Refilled from dataStore.getAllCuts() each time saveCuts runs; the cuts file is written from
     * this list.
     */
    private ArrayList<String> loadedCodes = new ArrayList<String>();
    /**
     * Once true, showLoginDialog does nothing, so the login prompt is shown at most once per
     * activity instance after a success.
     */
    private boolean loggedIn = false;
    /**
     * Set on a successful PIN match; both the Enter-key and Log In handlers check it last to
     * dismiss the login dialog.
     */
    private boolean loginSucceeded = false;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Stays -1 until authenticateUser matches a name and PIN; passed to AssetData as the UserID
     * extra.
     */
    public int loggedUserId = -1;
    public BarcodeDatabase dataStore;
    Bitmap noImageBitmap;
    private List<UserEntry> users = new ArrayList<UserEntry>();
    ProgressBar progressBar;
    Button infoButton;
    Button printButton;
    /**
     * Default filter values mean no filtering: plot "None", user -1 and 99999 days back.
     * loadFilters replaces them from Settings/filters.txt and the filter dialog replaces them from
     * user input.
     */
    String plotFilter = "None";
    Integer userFilter = -1;
    Integer maxDays = 99999;
    Calendar filterCalendar;
    /**
     * Self references used inside anonymous listeners and threads, where this would name the inner
     * object instead of the activity.
     */
    public Activity selfActivity = this;
    Class mainActivityClass = MainActivity.class;
    Context appContext = this;
    /**
     * Read by onActivityResult; while true, saving the cuts file is delayed behind a wait message.
     */
    boolean syncing = false;
    /**
     * Set to true by any failed barcode, update or file-creation step and never reset here; while
     * true, both the grid click and the read button show a sync warning and stop.
     */
    boolean integrityError = false;
    /**
     * Values written to and read from Settings/settings.txt; lastUserId preselects the user in the
     * login dialog.
     */
    SessionSettings settings = new SessionSettings();
    /**
     * Filled from Projects.txt by loadProjects; appended to without clearing.
     */
    ArrayList<ProjectEntry> projects = new ArrayList<MainActivity.ProjectEntry>();
    /**
     * Stays -1 until the project picker's Ok handler sets it; getProjectDir appends it to the app
     * folder, so every project file path depends on it.
     */
    int projectId = -1;
     /**
      * Holds "markId_cut" strings gathered by parseRecord's Cut case during loadBarcodes and
      * loadUpdates. loadBarcodes clears it at start and hands it to insertAssetCuts after all
      * records are parsed.
      */
     ArrayList<String> cutsList = new ArrayList<String>();
     /**
      * Number of cut lines last loaded from or saved to the cuts file; saveCuts compares the
      * database count against it to detect lost entries.
      */
     int previousCount = 0;

    /**
     * One line of Projects.txt, in the form "id,name".
     */
    class ProjectEntry
    {
        public int projectId = -1;
        public String projectName = "";
    }

    // Temporary variable for the day filter entry;
    EditText daysInput;

    // Temporary variable for Pin Number entry;
    EditText pinInput;

    /**
     * Last-session values saved by saveSettings as key=value lines and parsed back by
     * loadSettings; the matrices go through Matrix.toString and parseMatrix.
     */
    class SessionSettings
    {
        public int lastUserId = -1;
        public String lastPlot;
        public Matrix lastMatrix;
        public String lastElevation;
        public Matrix lastElevationMatrix;
    }
    // Entry class for the users
    class UserEntry {
        /**
         * One line of Settings/Users.txt, in the form "name,pin,id", as split by loadUsers.
         */
        public int userId;
        public String name;
        public String pin;
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle bundle) {
        // Startup only builds the UI and the database; project data is loaded later, through the
        // permission check, the project picker and openProject.
        super.onCreate(bundle);
        // Decoded once and shared by the thumbnail adapter for every scan whose image is missing
        // or unreadable.
        noImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Locks the screen to its current rotation, so turning the device does not recreate the
        // activity and drop the loaded project, login and filters.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        imageGrid = findViewById(R.id.imageGrid);
        statusView = findViewById(R.id.status_message);
        barcodeValueView = findViewById(R.id.barcode_value);
        flashCheckBox = findViewById(R.id.use_flash);

        // Read Barcode button listener
        findViewById(R.id.read_barcode).setOnClickListener(this);

        // Must exist before requestStoragePermission runs, because permission may already be
        // granted and loading then starts straight away.
        dataStore=new BarcodeDatabase(this);
        // Prompt the user to enable the storage permission if not enabled or load all data if already enabled
        requestStoragePermission();
        // Grid taps read the barcode that ThumbnailAdapter.getView stored under the R.id.mr_art
        // tag of each cell.
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      //If we have a data integrety issue pevent proceeding
                      if(integrityError) {
                          showSnackbar("Warning data integrety issues found - please sync this device before continuing");
                          return;
                     }
                      //Open AssetData using a barcode
                      Integer entryBarcode = Integer.parseInt(view.getTag(R.id.mr_art).toString());
                      // openAssetData may show the restart prompt instead of opening the asset
                      // screen when a new THUMBS.zip has arrived.
                      openAssetData(entryBarcode);
                    }
                }
        );

        // Show filter dialog
        printButton = findViewById(R.id.bt_print);
        // The print button opens the filter dialog.
        printButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Show info button
        infoButton = findViewById(R.id.bt_info);
        infoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Starts the nfo activity with no extras and not for result.
                Intent loadInfo = new Intent(selfActivity, nfo.class);
                startActivity(loadInfo);
            }
        });
    }

    /**
     * Turns one "Key=Value,Key=Value" line into a MarkRecord. For example,
     * "Barcode=12,Status=0,X=40,Y=55,PlotID=P1" gives mark 12, status 0, pixel (40,55) and plot
     * "P1.jpg". Unknown keys are ignored. Because the line is split on "," and then "=", a value
     * that contains either character is cut short.
     */
    private MarkRecord parseRecord(String record)
    {
        String[] recordFields = record.split(",");
        MarkRecord mr = new MarkRecord();
        for(String field : recordFields)
        {
            // A field with nothing after "=" splits to one element, because String.split drops
            // trailing empty strings; that is why most cases require length 2 before reading
            // values[1].
            String[] values = field.split("=");
            switch (values[0]) {
                case "Barcode":
                    // Barcode and Status have no length check, so an empty value throws.
                    // loadBarcodes and loadUpdates catch that and treat it as a data integrity
                    // error.
                    mr.setMarkId(Integer.parseInt(values[1]));
                    break;
                case "Status":
                    mr.setStatus(Integer.parseInt(values[1]));
                    break;
                case "X":
                    if (values.length == 2)
                        mr.setPixelX(Integer.parseInt(values[1]));
                    break;
                case "Y":
                    if (values.length == 2)
                        mr.setPixelY(Integer.parseInt(values[1]));
                    break;
                case "Type":
                    if (values.length == 2)
                        mr.setTypeId(Integer.parseInt(values[1]));
                    break;
                case "UserID":
                    if (values.length == 2)
                        mr.setUserId(Integer.parseInt(values[1]));
                    break;
                case "SerialNo":
                    if (values.length == 2)
                        mr.setSerialNo(values[1]);
                    break;
                case "SealNo":
                    if (values.length == 2)
                        mr.setSealNo(values[1]);
                    break;
                case "CreatorID":
                    if (values.length == 2)
                        mr.setCreatorId(Integer.parseInt(values[1]));
                    break;
                case "PlotID":
                    if (values.length == 2) {
                        mr.setPlotId(values[1]);
                        // Adds ".jpg" unless already present anywhere in the name, so "P1" becomes
                        // "P1.jpg" and "P1.jpg" stays unchanged.
                        if (!mr.getPlotId().contains(".jpg")) {
                            mr.setPlotId(mr.getPlotId() + ".jpg");
                        }
                    }
                    break;
                case "Weight":
                    if (values.length == 2) {
                        mr.setWeight(Float.parseFloat(values[1]));
                    }
                    break;
                case "TimeStamp":
                    if (values.length == 2) {
                        // Keeps the raw timestamp as read; the normalised form is stored
                        // separately below.
                        mr.setTimestampW(values[1]);
                        // The date comes before "_" and the time after it; a value without "_"
                        // makes datems[1] throw, which callers treat as an integrity error.
                        String[] datems = values[1].split("_");
                        String datestr = datems[0];
                        String[] dateFields = datestr.split("/");
                        // A date with no "/" is retried with "-" as separator, so both d/M/yyyy
                        // and d-M-yyyy inputs are accepted.
                        if (dateFields.length==1) {
                            dateFields = datestr.split("-");
                        }
                        Calendar dateCalendar = Calendar.getInstance();

                        // The fields are read as day, month, year. The deprecated Date constructor
                        // takes year minus 1900 and a zero-based month, so dd/MM/yyyy_HH:mm:ss
                        // comes out as yyyy-MM-dd_HH:mm:ss.
                        dateCalendar.setTime(new Date(Integer.parseInt(dateFields[2])-1900,
                                Integer.parseInt(dateFields[1])-1,
                                Integer.parseInt(dateFields[0])));
                        String converted = new SimpleDateFormat("yyyy-MM-dd").format(dateCalendar.getTime());
                        mr.setTimestamp(converted+"_"+datems[1]);
                    }
                    break;
                case "AddInfo":
                    if (values.length == 2) {
                        String[] items = values[1].split("_&_&_&_");
                        // Keys the additional info by mr.getMarkId(), so Barcode must come before
                        // AddInfo in the same line. The value must hold the "_&_&_&_" separator,
                        // or items[1] throws.
                        dataStore.addAdditionalInfo(mr.getMarkId(),items[0],items[1]);
                    }
                    break;
                case "ElevationID":
                    if (values.length == 2)
                    {
                        mr.setElevationId(values[1]);
                        if (!mr.getElevationId().contains(".jpg")) {
                            mr.setElevationId(mr.getElevationId() + ".jpg");
                        }
                    }
                    break;
                case "ElevationX":
                    if (values.length == 2)
                        mr.setElevationX(Integer.parseInt(values[1]));
                    break;
                case "ElevationY":
                    if (values.length == 2)
                        mr.setElevationY(Integer.parseInt(values[1]));
                    break;
                case "Cut":
                    // Also uses the mark id already parsed from this line; Barcode=42 with Cut=03
                    // adds "42_3", since the number passes through Integer.parseInt.
                    cutsList.add(mr.getMarkId() + "_" + Integer.parseInt(values[1]));
                default:
                    break;
            }
        }
        return mr;
    }

    /**
     * Reads <projectDir>/<name>.txt into a list of lines. A missing file gives an empty list. A
     * read failure shows a snackbar and returns the lines read before the failure.
     */
    private ArrayList<String> readTextLines(String name)
    {
        File root_location = getProjectDir();
        File barFile = new File(root_location, name+".txt");
        ArrayList<String> fileLines = new ArrayList<String>();
        if(barFile.exists()) {
            try {
                FileInputStream fin = new FileInputStream(barFile);
                BufferedReader reader= new BufferedReader(new InputStreamReader(fin));
                String line;
                while ((line = reader.readLine()) != null) {
                    fileLines.add(line);
                }
                reader.close();
            } catch (Exception e) {
                showSnackbar("Could not read the " + name + " file - please check storage permission for the app.");
            }
        }
        return fileLines;
    }
    /**
     * Writes every cut held in the database to Cuts/CutsList.txt in the project folder,
     * overwriting the file. It refuses and reloads from the file if the database has lost more
     * than one entry since the last load or save.
     */
    private void saveCuts(){
        //Create the file pat to save and open the file
        File root_location = getProjectDir();
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        String m_dir = contextWrapper.getDir("TelvoTro", Context.MODE_PRIVATE).toString();
        File barFile = new File(m_dir);
        String state = Environment.getExternalStorageState();
        ArrayList<String> fileStrings = new ArrayList<String>();
        // The project cuts file is chosen only when external storage reports MEDIA_MOUNTED;
        // otherwise barFile keeps the app-private directory path built above.
        if(Environment.MEDIA_MOUNTED.equals(state))
            barFile = new File(root_location, "Cuts/CutsList.txt");

        StringBuilder sb = new StringBuilder();
        loadedCodes = dataStore.getAllCuts();
        // A drop of one entry is accepted, but two or more is treated as an error: previousCount
        // 10 with 9 cuts passes (10 < 10 is false), while 8 cuts fails (9 < 10). The file is then
        // reloaded into the database and nothing is written.
        if (loadedCodes.size() + 1 < previousCount) {
            showSnackbar("An error was detected, please check the last entered code for data integrity.");
            loadCuts();
            return;
        }
        // The new count becomes the baseline for the next save's check.
        previousCount = loadedCodes.size();
        Integer counter = 0;
        // Text is buffered in chunks. After the 10001st line the builder is moved to fileStrings
        // and restarted, so no single StringBuilder grows past about 10001 lines.
        for (String code : loadedCodes) {
            sb.append(code).append(System.lineSeparator());
            counter++;
            if (counter > 10000)
            {
                fileStrings.add(sb.toString());
                sb = new StringBuilder();
                counter = 0;
            }
        }
        // Only the last chunk is trimmed, so the file ends without a trailing line separator while
        // lines inside and between chunks stay separated.
        fileStrings.add(sb.toString().trim());
        try {
            FileOutputStream fout = new FileOutputStream(barFile);
            for (String line : fileStrings) {
                fout.write(line.getBytes());
            }
            fout.close();
        }catch(Exception e){
            showSnackbar("Could not save the cuts file - please check storage permission for the app.");
        }
    }

    /**
     * Writes Days=, Plot= and User= lines that loadFilters reads back. Write errors are ignored
     * silently, leaving the previous file (or none) in place.
     */
    private void saveFilters(){
        File root_location = getProjectDir();
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        String m_dir = contextWrapper.getDir("TelvoTro", Context.MODE_PRIVATE).toString();
        File filterFile = new File(m_dir);
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
            filterFile = new File(root_location, "Settings/filters.txt");

        try {
            StringBuilder sb = new StringBuilder();
            // maxDays and userFilter are Integer fields, so their numeric text is written;
            // plotFilter is the spinner text, for example "None".
            sb.append("Days="+maxDays + System.lineSeparator());
            sb.append("Plot="+plotFilter + System.lineSeparator());
            sb.append("User="+userFilter);
            String filterString = sb.toString();
            FileOutputStream fout = new FileOutputStream(filterFile);
            fout.write(filterString.getBytes());
            fout.close();
        }catch(Exception e){   }
    }
    /**
     * Overwrites Settings/settings.txt with five key=value lines. A null field is written as the
     * text "null", which loadSettings and parseMatrix must tolerate on the next load.
     */
    private void saveSettings(){
        //Create the file pat to save and open the file
        File root_location = getProjectDir();
        File barFile = new File(root_location, "Settings/settings.txt");
        try {

            StringBuilder sb = new StringBuilder();
            sb.append("lastUserID="+settings.lastUserId + System.lineSeparator());
            sb.append("lastPlot="+settings.lastPlot + System.lineSeparator());
            // Matrix.toString produces the "Matrix{[..][..][..]}" text that parseMatrix strips
            // back to nine numbers.
            sb.append("lastMatrix="+settings.lastMatrix + System.lineSeparator());
            sb.append("lastElevation="+settings.lastElevation + System.lineSeparator());
            sb.append("lastElevationMatrix="+settings.lastElevationMatrix);
            String dataString = sb.toString();
            FileOutputStream fout = new FileOutputStream(barFile);
            fout.write(dataString.getBytes());
            fout.close();
        }catch(Exception e){   }
    }

    /**
     * Creates the project folder and its subfolders. mkdirs is a no-op for folders that already
     * exist, so calling this on every load is harmless.
     */
    private void ensureDirectories() {
        File rootDir = getProjectDir();
        rootDir.mkdirs();
        new File(rootDir, "Plots").mkdirs();
        new File(rootDir, "Settings").mkdirs();
        new File(rootDir, "Transactions").mkdirs();
        new File(rootDir, "Cuts").mkdirs();
        new File(rootDir, "Updates").mkdirs();
    }

    /**
     * Lists project names in Projects.txt order. The dialog cannot be cancelled, so the only way
     * forward is choosing a project, which sets projectId and runs openProject.
     */
    private void showProjectPicker()
    {
        final ArrayList<String> projectNames = new ArrayList<String>();
        for(ProjectEntry p : projects)
        {
            projectNames.add(p.projectName);
        }
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(params);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, projectNames);

        final Spinner spinnerProjects = new Spinner(this);
        spinnerProjects.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Apply the adapter to the spinner
        spinnerProjects.setAdapter(adapter1);

        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setMessage("Select Project");
        builder3.setView(ll);
        builder3.setCancelable(false);
        ll.addView(spinnerProjects);
        builder3.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open the project selected in the spinner
                String projectName = spinnerProjects.getSelectedItem().toString();
                projectId = projectIdByName(projectName);
                openProject();
            }
        });
        AlertDialog alt1 = builder3.create();
        alt1.show();
    }

    /**
     * Fixed load order. THUMBS.zip is unpacked first so its thumbnails exist when the adapter
     * loads. loadCuts comes after loadBarcodes, whose first step is dataStore.clearAll(). The
     * adapter is created last, so it reads the fully loaded database.
     */
    private void openProject()
    {
        // Import the thumbnail images zip
        unzipThumbnails();
        loadBarcodes();
        loadUsers();
        loadSettings();
        loadFilters();
        loadCuts();
        // Populate the image grid with thumbnails
        thumbnailAdapter = new ThumbnailAdapter(this);
        imageGrid.setAdapter(thumbnailAdapter);
        // Posts the status text from a short-lived thread that waits 1 ms on its own monitor, then
        // hands the update to the UI thread.
        new Thread() {
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusView.setText("Login");
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        showLoginDialog();
    }
    /**
     * Parses Matrix.toString output. "Matrix{[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]}" loses
     * Matrix, braces and "[", turns each "]" into ",", drops spaces, and loses the final comma to
     * the substring, leaving nine numbers for setValues.
     */
    private Matrix parseMatrix(String values)
    {
        values = values.replace("Matrix","").replace("{","").replace("}","").replace("[","").replace("]",",").replace(" ","");
        String[] valuesArray = values.substring(0, values.length() - 1).split(",");
        Matrix matrix = new Matrix();
        // Text that is not a matrix yields fewer than two parts and returns the identity matrix.
        // For example, the "null" written for an unset matrix becomes "nul", which splits to one
        // part.
        if (valuesArray.length < 2)
            return matrix;

        float[] newValuesArray = new float[valuesArray.length];
        int counter = 0;

        for (String temp: valuesArray)
            newValuesArray[counter++] = Float.valueOf(temp);

        matrix.setValues(newValuesArray);
        return matrix;
    }
    /**
     * Unzip the THUMBS.zip file and delete the zip file
     */
    private void unzipThumbnails() {
        // thumbPath("THUMBS.zip") gives <projectDir>/THUMBS.zip_0.jpg; removing "_0.jpg" gives
        // <projectDir>/THUMBS.zip. The target directory is the same path with the whole file name
        // removed, that is the project folder itself.
        File zipFile = new File(thumbPath("THUMBS.zip").replace("_0.jpg", ""));

        if (!zipFile.exists())
        {
            return;
        }

        // Default directory is the directory the zip file is in
        File targetDirectory = new File(thumbPath("THUMBS.zip").replace("THUMBS.zip_0.jpg", ""));

        // Try to unzip the zipped file to the target directory
        try (ZipInputStream zis =
                    new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The trailing separator keeps a sibling folder whose name merely starts with the
            // project folder name from passing the prefix check below.
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                // Resolving each entry name against the target and comparing canonical paths keeps
                // names with ".." or absolute parts from landing outside the project folder; such
                // entries are skipped.
                File file = new File(targetDirectory, ze.getName());
                // Skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(targetPath))
                    continue;
                // A file entry's parent folders are created first, since zips do not always list
                // directory entries before the files inside them.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory())
                    dir.mkdirs();
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } catch (IOException e) {
            // A failed extraction is only printed; the zip is still deleted below, so partly
            // extracted thumbnails are not retried on the next open.
            e.printStackTrace();
        }

        // Delete the thumbnails zip file as no longer required
        zipFile.delete();
    }
    /**
     * Reads both counts on the calling thread, which may be a worker thread when called from
     * applyFilters. It then posts the text to the UI thread: "Total Barcodes" shows countPending
     * and "Visible Barcodes" shows countNew.
     */
    private void updateCountStatus()
    {
        final int pedningCount = dataStore.countPending();
        final int newCount = dataStore.countNew();

        new Thread() {
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               statusView.setText("Total Barcodes: " + Integer.toString(pedningCount)
                                        + "    Visible Barcodes: " + Integer.toString(newCount));
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }
    /**
     * Appends a line of the form "<description> | dd/MM/yyyy_HH:mm:ss" to DataLog.txt in the
     * project folder, creating the file first with its own header line when missing.
     */
    @SuppressLint("SimpleDateFormat")
    private void logEvent(String eventDescripion){
        // Runs first so a new log starts with a "New File Created" line before the first event.
        ensureLogFile();
        File root_location = getProjectDir();
        File logFile = new File(root_location, "DataLog.txt");

        SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dvf = new SimpleDateFormat("HH:mm:ss");
        String timeStamp = dtf.format(new Date()) + "_" + dvf.format(new Date());

        try {
            //append event
            FileOutputStream fout = new FileOutputStream(logFile,true);
            // The stream is opened in append mode above, so earlier events are kept.
            fout.write(eventDescripion.getBytes());
            fout.write(" | ".getBytes());
            fout.write(timeStamp.getBytes());
            fout.write(System.lineSeparator().getBytes());
            fout.close();

        } catch (Exception e) {
            showSnackbar(e.getMessage());
        }
    }
    /**
     * Writes the header line only when DataLog.txt does not yet exist; otherwise it does nothing.
     */
    @SuppressLint("SimpleDateFormat")
    private void ensureLogFile(){
        File root_location = getProjectDir();
        File logFile = new File(root_location, "DataLog.txt");
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        String mydir = cw.getDir("TelvoTro", Context.MODE_PRIVATE).toString();

        SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dvf = new SimpleDateFormat("HH:mm:ss");
        String timeStamp = dtf.format(new Date()) + "_" + dvf.format(new Date());

        if (!logFile.exists()) {
            try {
                FileOutputStream fout = new FileOutputStream(logFile, true);
                fout.write("New File Created".getBytes());
                fout.write(" | ".getBytes());
                fout.write(timeStamp.getBytes());
                fout.write(System.lineSeparator().getBytes());
                fout.close();

            } catch (Exception e) {
                showSnackbar(e.getMessage());
            }
        }
    }
    /**
     * Returns the user's id on a name and PIN match, -2 when the name matches but the PIN does
     * not, and -1 when no user has that name. Only the first user with a given name is checked. A
     * success also stores the id as lastUserId and saves settings.
     */
    private int authenticateUser(String userName, String pin){
        for(UserEntry u : users)
        {
            if(u.name.equals(userName))
            {
                if(u.pin.equals(pin))
                {
                    settings.lastUserId = u.userId;
                    saveSettings();
                    return u.userId;
                }
                return -2;
            }
        }
        return -1;
    }
    /**
     * unzipThumbnails deletes THUMBS.zip after unpacking, so finding it again means a sync has
     * delivered new data since the project was opened. The user must then restart the app. Returns
     * true when the prompt is shown, so the caller stops.
     */
    private boolean promptRestartAfterSync()
    {
        File updateFiles = new File(thumbPath("THUMBS.zip").replace("_0.jpg", ""));
        if(updateFiles.exists())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A data sync has been detected and the app must restart before continuing");
            builder.setCancelable(false);
            builder.setPositiveButton("Restart",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent mStartActivity = new Intent(appContext, mainActivityClass);
                            int mPendingIntentId = 123456;
                            PendingIntent mPendingIntent =
                                    PendingIntent.getActivity(appContext, mPendingIntentId, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                            // Schedules the main activity to start 100 ms later through
                            // AlarmManager, then ends the process; the alarm brings the app back
                            // with a fresh load.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                    mPendingIntent);
                            System.exit(0);
                        }
                    });
            builder.show();
            return true;
        }
        return false;
    }
    /**
     * Builds the filter dialog in code. Each spinner lists its choices with "None" appended last
     * and preselects the current filter. Done stores, saves and applies the filters; Cancel leaves
     * them unchanged.
     */
    private void showFilterDialog()
    {
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(params);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage("Select filters");
        builder2.setView(ll);
        builder2.setCancelable(true);

        TextView tv1 = new TextView(this);
        tv1.setText("Last _ Days:");
        ll.addView(tv1);

        daysInput = new EditText(this);
        daysInput.setMaxLines(1);
        daysInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        daysInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Starts with the current day limit, 99999 when unfiltered.
        daysInput.setText(maxDays.toString());
        ll.addView(daysInput);

        TextView tv2 = new TextView(this);
        tv2.setText("Plot Filter:");
        ll.addView(tv2);

        String[] plotListNames = listPlots();
        // One extra slot for "None": plots ["A.jpg","B.jpg"] give ["A.jpg","B.jpg","None"].
        String[] namesArray = new String[plotListNames.length+1];
        int i = 0;
        for(String p : plotListNames)
        {
            namesArray[i++] = p;
        }
        namesArray[i] = "None";

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, namesArray);

        final Spinner spinnerPlots = new Spinner(this);
        spinnerPlots.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Apply the adapter to the spinner
        spinnerPlots.setAdapter(adapter1);
        ll.addView(spinnerPlots);
        // plotIndex returns the list length when the name is not found, which is the position of
        // the appended "None".
        spinnerPlots.setSelection(plotIndex(plotFilter));

        TextView tv3 = new TextView(this);
        tv3.setText("User Filter:");
        ll.addView(tv3);

        String[] userNames = userNames();
        namesArray = new String[userNames.length+1];
        i = 0;
        for(String u : userNames)
        {
            namesArray[i++] = u;
        }
        namesArray[i] = "None";

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, namesArray);

        final Spinner spinnerUsers = new Spinner(this);
        spinnerUsers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Apply the adapter to the spinner
        spinnerUsers.setAdapter(adapter2);
        ll.addView(spinnerUsers);
        // userIndex returns users.size() for an unknown id such as -1, which is the position of
        // the appended "None".
        spinnerUsers.setSelection(userIndex(userFilter));

        builder2.setPositiveButton("Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing "None" finds no user and stores -1, unless a user is literally
                        // named "None".
                        userFilter = userIdByName(spinnerUsers.getSelectedItem().toString());
                        plotFilter = spinnerPlots.getSelectedItem().toString();
                        String daysStr = daysInput.getText().toString();
                        // An empty or non-numeric entry falls back to 99999 days, meaning no
                        // practical date limit.
                        if(daysStr.equals(""))
                            daysStr = "99999";
                        try {
                            maxDays = Integer.parseInt(daysStr);
                        } catch (NumberFormatException e) {
                            maxDays = 99999;
                        }
                        // Filters are saved before they are applied, so they persist even if the
                        // apply step fails.
                        saveFilters();
                        // Two independent threads: this one overlays a progress bar and disables
                        // the main layout's children; the next one runs applyFilters off the UI
                        // thread, which re-enables them when done.
                        new Thread() {
                            public void run() {
                                try {
                                    synchronized (this) {
                                        wait(1);
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Update UI Thread here like update progressbar and showing status
                                                progressBar = new ProgressBar(selfActivity, null, android.R.attr.progressBarStyleLarge);

                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.FILL_PARENT,
                                                        ViewGroup.LayoutParams.FILL_PARENT);
                                                params.gravity = Gravity.CENTER;

                                                RelativeLayout mainLayout = findViewById(R.id.bg);
                                                for (int i = 0; i < mainLayout.getChildCount(); i++) {
                                                    View child = mainLayout.getChildAt(i);
                                                    child.setEnabled(false);
                                                }
                                                addContentView(progressBar, params);

                                            }
                                        });
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        // applyFilters runs its database calls on this worker thread and posts its
                        // UI work back itself.
                        new Thread() {
                            public void run() {
                                try {
                                    synchronized (this) {
                                        wait(1);
                                        applyFilters();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                });

        builder2.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert2 = builder2.create();
        alert2.show();
    }
    /**
     * Builds the login dialog only while nobody is logged in. The dialog cannot be cancelled and
     * stays open until a correct PIN is entered through the Log In button or the keyboard's
     * Enter/Done action.
     */
    private void showLoginDialog(){
        if(!loggedIn){
            String[] namesArray = userNames();

            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(params);

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, namesArray);

            final Spinner spinnerUsers = new Spinner(this);
            spinnerUsers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Apply the adapter to the spinner
            spinnerUsers.setAdapter(adapter1);
            // Finds the position of lastUserId in users; userNames keeps the same order, so this
            // index is also the spinner position.
            int lastItem = 0;
            if (settings.lastUserId != -1) {
                for (UserEntry u : users) {
                    if (u.userId == settings.lastUserId)
                        break;

                    lastItem++;
                }
            }
            // When lastUserId is not found the loop runs to users.size(), and the selection falls
            // back to the first user.
            spinnerUsers.setSelection(lastItem < users.size() ? lastItem : 0);
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setMessage("Please log in");
            builder3.setView(ll);
            builder3.setCancelable(false);

            pinInput = new EditText(this);
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            ll.addView(spinnerUsers);
            ll.addView(pinInput);

            // Refresh re-reads barcodes, users, settings and filters from disk and rebuilds the
            // name spinner. It does not unpack thumbnails or reload cuts.
            Button refresh = new Button(this);
            refresh.setText("Refresh");
            refresh.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    loadBarcodes();
                    loadUsers();
                    loadSettings();
                    loadFilters();

                    String[] namesArray = userNames();
                    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(selfActivity,
                                android.R.layout.simple_spinner_item, namesArray);
                    // attaching data adapter to spinner
                    spinnerUsers.setAdapter(adapter1);
                }
            });

            ll.addView(refresh);

            // Left empty on purpose. A builder button dismisses the dialog on any click, so the
            // real handler is attached after show() below, where a wrong PIN can keep the dialog
            // open.
            builder3.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            final AlertDialog alt1 = builder3.create();

            // Lets the keyboard's Enter key or Done action submit the PIN the same way as the Log
            // In button.
            pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware Enter arrives with a KeyEvent, while the soft keyboard's Done
                    // arrives as IME_ACTION_DONE with a possibly null event; both are accepted.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        // Enter key is pressed
                        if (users.size() > 0) {
                            InputMethodManager keyboard = (InputMethodManager)
                                    getSystemService(INPUT_METHOD_SERVICE);
                            // The spinner's text is matched back to a user by name, so users with
                            // the same name resolve to the first one.
                            int logedId = authenticateUser(spinnerUsers.getSelectedItem().toString(), pinInput.getText().toString());
                            if (logedId > -1) {
                                keyboard.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                                loggedUserId = logedId;
                                loggedIn = true;
                                saveSettings();
                                loginSucceeded = true;
                                logEvent("*****************************User " + logedId + " logged in on version 1.75**************************");
                                alt1.dismiss();
                            } else {
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(selfActivity);
                                builder3.setTitle("Pin Incorrect");
                                builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                                final AlertDialog ls1 = builder3.create();
                                ls1.show();
                                // getButton only returns a button once the dialog is shown, so the
                                // listener is replaced after show().
                                Button b = ls1.getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View onClick) {
                                        ls1.dismiss();
                                        InputMethodManager keyboard = (InputMethodManager)
                                        getSystemService(INPUT_METHOD_SERVICE);
                                        // Closing the error brings the keyboard back so the PIN
                                        // can be retyped at once.
                                        keyboard.toggleSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                                    }
                                });
                            }
                        }
                        if (loginSucceeded) {
                            alt1.dismiss();
                        }
                    }
                    // Returning false leaves the editor's default action handling in place.
                    return false;
                }
            });
            alt1.show();
            // Buttons exist only after show(). Replacing the listener here overrides the builder's
            // auto-dismiss, so a wrong PIN keeps the login dialog open.
            Button b = alt1.getButton(AlertDialog.BUTTON_POSITIVE);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View onClick) {
                    if (users.size() > 0) {
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        int logedId = authenticateUser(spinnerUsers.getSelectedItem().toString(), pinInput.getText().toString());
                        if (logedId > -1) {
                            keyboard.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                            loggedUserId = logedId;
                            loggedIn = true;
                            saveSettings();
                            loginSucceeded = true;
                            logEvent("*****************************User " + logedId + " logged in on version 1.75**************************");
                            // Unlike the Enter-key path, this path also refreshes the barcode
                            // counts in the status line after login.
                            updateCountStatus();
                            alt1.dismiss();
                        } else {
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(selfActivity);
                            builder4.setTitle("Pin Incorrect");
                            builder4.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            final AlertDialog alt2 = builder4.create();
                            alt2.show();
                            Button b = alt2.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View onClick) {
                                    alt2.dismiss();
                                    InputMethodManager keyboard = (InputMethodManager)
                                            getSystemService(INPUT_METHOD_SERVICE);
                                    keyboard.toggleSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                                }
                            });

                        }
                    }
                    if (loginSucceeded) {
                        alt1.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Shows a message on the main layout that stays until the user presses Ok; the Ok action only
     * closes it.
     */
    private void showSnackbar(String message){
        View v = findViewById(R.id.bg);
        Snackbar snackbar = Snackbar
                .make(v, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }
    /**
     * Runs on a worker thread from the filter dialog. The cutoff is maxDays before now, formatted
     * "yyyy-MM-dd HH:mm:ss"; with maxDays 30 it is the same clock time 30 days ago. That cutoff,
     * the user id and the plot name go to the database, and the progress overlay is then removed
     * on the UI thread.
     */
    private void applyFilters()
    {
        filterCalendar =  Calendar.getInstance();
        filterCalendar.add(Calendar.DATE, -maxDays);
        Date d = filterCalendar.getTime();
        String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        // markNewAsSent runs before resetScanStatus, so the filter is applied to a freshly reset
        // set of records.
        dataStore.markNewAsSent();
        userFilter.toString();
        formatted.toString();

        plotFilter.toString();
        // userFilter -1 and plotFilter "None" are passed through unchanged, as stored by the
        // dialog.
        dataStore.resetScanStatus(userFilter, formatted, plotFilter);
        updateCountStatus();
        new Thread() {
            public void run() {
                try {
                    synchronized (this) {
                        wait(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the overlay added by the filter dialog and re-enables the
                                // layout, then rebuilds the grid from the filtered records.
                                progressBar.setVisibility(View.GONE);
                                RelativeLayout mainLayout = findViewById(R.id.bg);
                                for (int i = 0; i < mainLayout.getChildCount(); i++) {
                                    View child = mainLayout.getChildAt(i);
                                    child.setEnabled(true);
                                }
                                ((ThumbnailAdapter) imageGrid.getAdapter()).reloadThumbnails();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * Reads Projects.txt from the app folder root, not from a project folder, since no project is
     * chosen yet. Each line is "id,name", and entries are appended to projects. A missing file
     * leaves the list empty.
     */
    private void loadProjects(){
        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String storageRoot = picturesFolder.getParent();
        File appFolder = new File(storageRoot,"TelvoTro");
        File projectsFile = new File(appFolder, "Projects.txt");
        ArrayList<String> lines = new ArrayList<String>();
        if(projectsFile.exists()) {
            try {
                FileInputStream fin = new FileInputStream(projectsFile);
                BufferedReader reader= new BufferedReader(new InputStreamReader(fin));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                showSnackbar("Could not read the projects file - " + msg);
            }

            for(String l : lines)
            {
                String[] values = l.split(",");
                ProjectEntry p = new ProjectEntry();
                // A line without a comma or with a non-numeric id throws here; this loop is
                // outside the try above.
                p.projectId = Integer.parseInt(values[0]);
                p.projectName = values[1];
                projects.add(p);
            }
        }
    }
    /**
     * Load barcodes from BarcodeList.txt in the project folder
     */
    private void loadBarcodes(){
        // Starts from an empty database and cut list, so repeated loads (project open, Refresh) do
        // not duplicate records.
        dataStore.clearAll();
        cutsList.clear();
        ensureDirectories();
        File root_location = getProjectDir();
        File barFile = new File(root_location, "BarcodeList.txt");
        ArrayList<MarkRecord> barcodeEntries = new ArrayList<MarkRecord>();
        // A missing barcode file is created empty, so a new project loads with no records instead
        // of failing the read below.
        if(!barFile.exists()) {
            // file doesn't exist, so create it
            try {
                barFile.createNewFile();
            } catch (Exception e) {
                showSnackbar("Could not create the barcodes file - please check storage permission for the app.");
                integrityError = true;
            }
        }
        try {
            FileInputStream fin = new FileInputStream(barFile);
            BufferedReader reader= new BufferedReader(new InputStreamReader(fin));
            String line;
            // Each line is parsed by parseRecord. Any parse error aborts the rest of the file, but
            // the records already parsed are still inserted below.
            while ((line = reader.readLine()) != null) {
                barcodeEntries.add(parseRecord(line));
            }
            reader.close();

        } catch (Exception e) {
            showSnackbar("Data integrity error - Sync this device before proceeding!");
            integrityError = true;
        }
        // Base records are inserted first; loadUpdates then applies the Updates files on top of
        // them; the cut list is inserted last, so cuts from both sources are included.
        dataStore.insertScanData(barcodeEntries);
        dataStore.insertElevations(barcodeEntries);
        loadUpdates();
        dataStore.insertAssetCuts(cutsList);
        dataStore.countPending();
        updateCountStatus();
    }

    /**
     * Format a barcode as a zero padded string of length 6
     */
    private String formatBarcode(int markNumber) {
        // Zero-pads to at least six digits: 42 becomes "000042", while 1234567 stays "1234567".
        return String.format("%06d", markNumber);
    }

    /**
     * Builds <projectDir>/<name>_0.jpg; thumbPath("THUMB_42") is <projectDir>/THUMB_42_0.jpg.
     */
    private String thumbPath(String imageName){
        return getProjectDir()+"/"+ imageName +"_0.jpg";
    }

    /**
     * The app folder sits beside the public Pictures directory, that is in its parent, with one
     * subfolder per project id. Before a project is chosen this resolves to a folder named -1.
     */
    private File getProjectDir()
    {
        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String storageRoot = picturesFolder.getParent();
        File appFolder = new File(storageRoot,"TelvoTro");
        return new File(appFolder, Integer.toString(projectId));
    }

    /**
     * Returns the position of plotName in listPlots(), or the list length when absent, which
     * matches the "None" slot in the filter spinner.
     */
    private Integer plotIndex(String plotName){
        Integer item = 0;
        for(String p : listPlots())
        {
            if(p.equals(plotName))
                return item;
            item++;
        }
        return item;
    }
    /**
     * The Plots folder is created by ensureDirectories during loadBarcodes. File.list returns
     * names in no guaranteed order, and the filter spinner shows them in that order.
     */
    private String[] listPlots()
    {
        // List the files in the project's Plots folder
        File root_location = getProjectDir();
        File input_dir = new File(root_location + "/Plots");
        String[] dir_list = input_dir.list();
        return dir_list;
    }

    private int projectIdByName(String projectName)
    {
        for(ProjectEntry p : projects)
        {
            if(p.projectName == projectName)
                return p.projectId;
        }
        return -1;
    }

    /**
     * Returns the id of the first user with this name, or -1 when none matches, which is how the
     * "None" choice becomes no user filter.
     */
    private Integer userIdByName(String userName){
        Integer uuserId = -1;
        for(UserEntry u : users)
        {
            if(u.name.equals(userName))
            {
                uuserId = u.userId;
                break;
            }
        }
        return uuserId;
    }

    /**
     * Returns the position of userId in users, or users.size() when absent, which is the "None"
     * slot in the filter spinner.
     */
    private Integer userIndex(Integer userId){
        Integer item = 0;
        for(UserEntry u : users)
        {
            if(u.userId == userId)
                return item;
            item++;
        }
        return item;
    }

    /**
     * Keeps users' order, so spinner positions line up with indexes in users, as showLoginDialog
     * assumes.
     */
    private String[] userNames(){
        List<String> namesList = new ArrayList<String>();

        for(UserEntry u : users)
            namesList.add(u.name);

        String[] namesArray = namesList.toArray(new String[0]);
        return namesArray;
    }

    /**
     * The line count of the cuts file becomes the baseline that saveCuts checks against before
     * overwriting the file.
     */
    private void loadCuts(){
        ArrayList<String> lines = readTextLines( "Cuts/CutsList");
        previousCount = lines.size();
        dataStore.insertCuts(lines);
    }

    /**
     * The status text is posted from a short-lived thread, while the project list is read and the
     * picker shown directly on the calling thread.
     */
    private void startLoading()
    {
            new Thread() {
                public void run() {
                    try {
                        synchronized (this) {
                            wait(1);

                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  statusView.setText("Loading...");
                                              }
                                          }

                            );
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        loadProjectsAndPicker();
    }

    /**
     * Reads Days=, Plot= and User= lines as written by saveFilters; other keys are ignored. A
     * missing file leaves the defaults.
     */
    private void loadFilters()
    {
        ArrayList<String> lines = readTextLines( "Settings/filters");
        for(String line : lines)
        {
            String[] linesFields = line.split("=");
            switch (linesFields[0]){
                case "Days":
                    maxDays = Integer.parseInt(linesFields[1]);
                    break;
                case "Plot":
                    plotFilter = linesFields[1];
                    break;
                case "User":
                    userFilter = Integer.parseInt(linesFields[1]);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The picker is built from the projects just read, so it must follow loadProjects.
     */
    private void loadProjectsAndPicker()
    {
        loadProjects();
        showProjectPicker();
    }
    /**
     * Load settings such as last user etc from settings.txt in the project's Settings folder
     */
    private void loadSettings()
    {
        // Reads the key=value lines written by saveSettings into settings. lastPlot and
        // lastElevation become "" when written with an empty value, and matrix text goes through
        // parseMatrix.
        ArrayList<String> lines = readTextLines( "Settings/settings");
        for(String line : lines)
        {
            String[] lineFields = line.split("=");
            switch (lineFields[0]){
                case "lastUserID":
                    if (lineFields.length>0)
                        settings.lastUserId = Integer.parseInt(lineFields[1]);
                        break;
                case "lastPlot":
                    if (lineFields.length>0){
                        if (lineFields.length>1) {
                            settings.lastPlot = lineFields[1];
                        }
                        else
                            settings.lastPlot = "";
                    }
                    break;
                case "lastMatrix":
                    if (lineFields.length>0){
                        settings.lastMatrix = parseMatrix(lineFields[1]);
                    }
                    break;
                case "lastElevation":
                    if (lineFields.length>0){
                        if (lineFields.length>1)
                            settings.lastElevation = lineFields[1];
                        else
                            settings.lastElevation = "";
                    }
                    break;
                case "lastElevationMatrix":
                    if (lineFields.length>0){
                        settings.lastElevationMatrix = parseMatrix(lineFields[1]);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Applies every file in the project's Updates folder, each line parsed like a BarcodeList
     * record: the elevation is saved first, then the scan data for that mark is updated.
     * File.listFiles gives no guaranteed order, so the order between files is not fixed. A failing
     * file stops at that line and sets integrityError, but later files are still read.
     */
    private void loadUpdates(){

        File updateFolder = new File(getProjectDir(), "Updates");
        File[] updateFiles = updateFolder.listFiles();

        for(File updateFile : updateFiles) {
            try {
                FileInputStream fin = new FileInputStream(updateFile);
                BufferedReader reader= new BufferedReader(new InputStreamReader(fin));
                String line;
                while ((line = reader.readLine()) != null) {
                    MarkRecord entry = parseRecord(line);
                    dataStore.saveElevation(entry.getMarkId(), entry.getElevationId(), entry.getElevationX(), entry.getElevationY());
                    dataStore.updateScanData(entry.getMarkId(), entry);
                }
                reader.close();

            } catch (Exception e) {
                showSnackbar("Data integrity error - Sync this device before proceeding!");
                integrityError = true;
            }
        }

    }
    /**
     * Load users from Users.txt in the project's Settings folder
     */
    private void loadUsers(){
        // Cleared first so Refresh and repeated project loads do not duplicate users.
        users.clear();

        ArrayList<String> lines = readTextLines( "Settings/Users");
        for(String line : lines)
        {
            UserEntry userEntry = new UserEntry();
            String[] userFields = line.split(",");
            // Each line is "name,pin,id". The PIN is kept as text and compared exactly, so "0123"
            // and "123" are different PINs.
            userEntry.name = userFields[0];
            userEntry.pin = userFields[1];
            userEntry.userId = Integer.valueOf(userFields[2]);
            users.add(userEntry);
        }
    }

    /**
     * First of all check for storage permission
     * On permission granted start loading the projects
     */
    @SuppressLint("NewApi")
    public void requestStoragePermission() {
        // Request code 0 here matches the case handled in onRequestPermissionsResult, which starts
        // loading when the user grants access.
        statusView.setText("Loading...");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
        }
        else {
            startLoading();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Counts are refreshed for every result. A 9001 result other than 14 or 16 rebuilds the
        // grid and saves the cuts. Result 14 reopens AssetData for the barcode it returns in the
        // NewBarcode extra.
        updateCountStatus();
        // If this is the return call from the asset data activity
        if (requestCode == 9001 && resultCode != 16 && resultCode != 14) {
            // Clear the currently loaded items from the thumbnail adapter
            ((ThumbnailAdapter) imageGrid.getAdapter()).clearItems();
            // Reload the thumbnails
            ((ThumbnailAdapter) imageGrid.getAdapter()).reloadThumbnails();
            // While a sync is in progress, the save is delayed 2000 ms behind an indefinite
            // message, then waits for syncing to clear before dismissing it and saving.
            if (syncing) {
                View v = findViewById(R.id.bg);
                Snackbar snackbar = Snackbar
                        .make(v, "Please wait a moment - This message will close when it is safe to continue.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });

                snackbar.setActionTextColor(Color.WHITE);
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.YELLOW);
                snackbar.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        while (syncing) {
                        }
                        snackbar.dismiss();
                        saveCuts();
                    }
                }, 2000);
            }
            else {
                saveCuts();
            }
        }
        else if (requestCode == 9001 && resultCode == 14) {
            // The extra defaults to -1 when absent, and that value is passed on to AssetData as
            // the barcode.
            int scanedBarcode = data.getIntExtra("NewBarcode",-1);
            openAssetData(scanedBarcode);
        }
    }
    /**
     * Starts AssetData for a known barcode with the logged-in user and project, unless the restart
     * prompt is shown instead.
     */
    private void openAssetData(Integer barcode){
        if(promptRestartAfterSync())
            return;
        Intent mainScreenIntent = new Intent(selfActivity, AssetData.class);
        mainScreenIntent.putExtra("UserID", loggedUserId);
        mainScreenIntent.putExtra( "Barcode", barcode);
        mainScreenIntent.putExtra("Project_ID", projectId);
        startActivityForResult(mainScreenIntent, 9001);
    }
    @Override
    public void onClick(View v) {
        // Any earlier load failure blocks scanning until the device is synced and the app reloads.
        if(integrityError) {
            showSnackbar("Warning data integrity issues found - please sync this device before continuing");
            return;
        }
        if (v.getId() == R.id.read_barcode) {
                // No Barcode extra is passed here, unlike openAssetData, so AssetData starts
                // without a chosen mark.
                Intent mainScreenIntent = new Intent(selfActivity, AssetData.class);
                mainScreenIntent.putExtra("UserID", loggedUserId);
                mainScreenIntent.putExtra("Project_ID", projectId);
                startActivityForResult(mainScreenIntent, 9001);
            }
        }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 0 is used here; a denial or empty result leaves the screen at
            // "Loading...".
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLoading();
                }
            }
            default: {}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the user id and login flag across recreation of the activity.
        savedInstanceState.putInt("LogedUserID",loggedUserId);
        savedInstanceState.putBoolean("LoggedIn",loggedIn);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The user id is restored with 0 as the default when the key is absent.
        loggedUserId = savedInstanceState.getInt("LogedUserID",0);
    }
    /**
     * Feeds the grid with one thumbnail per record from dataStore.getNewScans(). Images are loaded
     * on a worker thread and the list is swapped on the UI thread, while a progress overlay blocks
     * the screen.
     */
    private class ThumbnailAdapter extends BaseAdapter {

        private class ThumbnailItem {
            ThumbnailItem(Integer barcode, Bitmap bitmap) {
                this.barcode = barcode;
                this.bitmap = bitmap;
            }

            final Integer barcode;
            final Bitmap bitmap;
        }

        private LayoutInflater inflater;
        /**
         * Only replaced on the UI thread, so getCount and getView never see a list that is half
         * filled.
         */
        private List<ThumbnailItem> items = new ArrayList<ThumbnailItem>();

        public ThumbnailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Creating the adapter starts the first load at once; the grid stays empty until the
            // worker thread posts its results.
            reloadThumbnails();
        }

        /**
         * Does not notify the grid itself; onActivityResult calls reloadThumbnails straight after,
         * which refreshes the views.
         */
        public void clearItems() {
            items.clear();
        }

        /**
         * Starts two threads: one posts the progress overlay, the other builds the new item list
         * and then posts the swap and the overlay removal.
         */
        public void reloadThumbnails() {

            new Thread() {
                public void run() {
                    try {
                        synchronized (this) {
                            wait(1);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Update UI Thread here like update progressbar and showing status
                                    progressBar = new ProgressBar(selfActivity, null, android.R.attr.progressBarStyleLarge);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT);
                                    params.gravity = Gravity.CENTER;

                                    RelativeLayout mainLayout = findViewById(R.id.bg);
                                    for (int i = 0; i < mainLayout.getChildCount(); i++) {
                                        View child = mainLayout.getChildAt(i);
                                        child.setEnabled(false);
                                    }
                                    addContentView(progressBar, params);

                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            new Thread() {
                public void run() {
                    try {
                        synchronized (this) {
                            wait(1);
                            // Filled here and handed to the adapter on the UI thread, which reads `items`.
                            final List<ThumbnailItem> loaded = new ArrayList<ThumbnailItem>();
                            // Only records returned by getNewScans appear in the grid, so the
                            // active filters decide which thumbnails are built.
                            for (MarkRecord record : dataStore.getNewScans()) {
                                File tb_file;
                                Bitmap myBitmap;
                                Integer barcode = record.getMarkId();
                                String barcodeString = barcode.toString();
                                String tb_path = thumbPath("THUMB_" + barcodeString);
                                Log.d("BarcodeMain", tb_path);
                                tb_file = new File(tb_path);
                                // An existing THUMB_<barcode>_0.jpg is used first, scaled to
                                // 128x128.
                                if (tb_file.exists()) {
                                    try {
                                        myBitmap = BitmapFactory.decodeFile(tb_file.getAbsolutePath());
                                        myBitmap = Bitmap.createScaledBitmap(myBitmap, 128, 128, false);
                                        loaded.add(new ThumbnailItem(barcode, myBitmap));
                                    } catch (Exception e) {
                                        Snackbar snackbar = Snackbar
                                                .make(imageGrid, "Error the Component image for barcode " + barcodeString + " appears to be corrupt, please check its integrity.", Snackbar.LENGTH_INDEFINITE)
                                                .setAction("Ok", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                    }
                                                });
                                        snackbar.setActionTextColor(Color.WHITE);
                                        View sbView = snackbar.getView();
                                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.YELLOW);
                                        snackbar.show();
                                    }
                                } else { //The thumbnail for barcode doesn't exist so attempt to load the match mark image
                                    // Without a cached thumbnail, the full image <barcode>_0.jpg
                                    // is tried next.
                                    String tb_path2 = thumbPath(barcodeString);
                                    tb_file = new File(tb_path2);

                                    if (tb_file.exists()) {
                                        try {
                                            myBitmap = BitmapFactory.decodeFile(tb_file.getAbsolutePath());
                                            // Scaled to 64x64 and cached as THUMB_<barcode>_0.jpg,
                                            // so later reloads take the faster first branch.
                                            myBitmap = Bitmap.createScaledBitmap(myBitmap, 64, 64, false);
                                            String path = thumbPath("THUMB_" + barcodeString);
                                            FileOutputStream stream = new FileOutputStream(path);
                                            // PNG data is written under a .jpg name; BitmapFactory
                                            // detects the format from the file content, so the
                                            // first branch still decodes it.
                                            myBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                                            stream.close();
                                            loaded.add(new ThumbnailItem(barcode, myBitmap));
                                        } catch (Exception ex) {
                                            Snackbar snackbar = Snackbar
                                                    .make(imageGrid, "Error the Component image for barcode " + barcodeString + " appears to be corrupt, please check its integrity.", Snackbar.LENGTH_INDEFINITE)
                                                    .setAction("Ok", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                        }
                                                    });
                                            snackbar.setActionTextColor(Color.WHITE);
                                            View sbView = snackbar.getView();
                                            TextView textView = sbView.findViewById(R.id.snackbar_text);
                                            textView.setTextColor(Color.YELLOW);
                                            snackbar.show();
                                            // A corrupt full image is reported and shown with the
                                            // shared no-image bitmap.
                                            loaded.add(new ThumbnailItem(record.getMarkId(), noImageBitmap));
                                        }
                                    } else {
                                        // A mark with neither image still gets a cell, shown with
                                        // the no-image bitmap.
                                        loaded.add(new ThumbnailItem(record.getMarkId(), noImageBitmap));
                                    }
                                }
                            }
                            // The results go back through another short-lived thread that posts to
                            // the UI thread, where the overlay is hidden, the layout re-enabled
                            // and the list swapped.
                            new Thread() {
                                public void run() {
                                    try {
                                        synchronized (this) {
                                            wait(1);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    RelativeLayout mainLayout = findViewById(R.id.bg);
                                                    for (int i = 0; i < mainLayout.getChildCount(); i++) {
                                                        View child = mainLayout.getChildAt(i);
                                                        child.setEnabled(true);
                                                    }
                                                    items.clear();
                                                    items.addAll(loaded);
                                                    // invalidateViews redraws the visible cells from the
                                                    // new items without replacing the adapter.
                                                    imageGrid.invalidateViews();
                                                }
                                            });
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used; a grid tap reads the barcode from the cell's R.id.mr_art tag
            // instead.
            return 0;
        }

        /**
         * Recycled cells keep their image and text views as tags, so findViewById runs only when a
         * cell is first inflated.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v = view;
            ImageView pictureView;
            TextView nameView;
            if (v == null) {
                v = inflater.inflate(R.layout.gridview_item, viewGroup, false);
                v.setTag(R.id.picture, v.findViewById(R.id.picture));
                v.setTag(R.id.text, v.findViewById(R.id.text));
            }

            pictureView = (ImageView) v.getTag(R.id.picture);
            nameView = (TextView) v.getTag(R.id.text);

            ThumbnailItem item = (ThumbnailItem) getItem(position);

            pictureView.setImageBitmap(item.bitmap);
            Integer barcode = item.barcode;

            String name = formatBarcode(barcode).toString();

            // Six-digit results get one more leading zero: barcode 42 becomes "000042" and is
            // shown as "0000042". Longer numbers are shown unchanged.
            String itemName = name.length() == 6 ? "0" + name : name;

            nameView.setText(itemName);

            // The grid's click listener parses this tag back into the barcode for openAssetData.
            v.setTag(R.id.mr_art, barcode);

            return v;
        }

    }
}
