/*
 * Lists the images in the project's Plots folder in a spinner, draws the current point on the
 * chosen one, and lets a tap move that point. A tap is turned from view coordinates into image
 * pixels with the inverse of the view's image matrix. The matrix saved under this kind's key is
 * restored before the first draw, so the image reopens at its last zoom and offset. Done rewrites
 * the whole settings file through saveSettings before handing the point back.
 */
package com.telvotro.matchmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a point on one of the project's Plots images: a plot position ("EE" 0) or an elevation
 * position ("EE" 1), starting from "XX", "YY" and "Plot". Done finishes with result 0 and "XX",
 * "YY" and the image's name as "Plot" or "Elevation", and remembers the image and the view's
 * matrix in Settings/settings.txt; Back finishes with 16.
 */
public class PlotPicket extends Activity {
    ImageView plotImage;
    Spinner plotSpinner;
    File storageDir;
    /**
     * The point is in the chosen image's pixels. It starts at XX and YY, each tap replaces it, and
     * choosing another image keeps it.
     */
    int pointX;
    int pointY;
    /**
     * Only an EE of exactly 1 means an elevation; a missing extra reads as 0, which is a plot
     * position.
     */
    boolean elevation;
    /**
     * The settings keys of this kind of position: lastPlot and lastMatrix, or lastElevation and
     * lastElevationMatrix.
     */
    String plotKey;
    String matrixKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plot_picket);
        // Set first so that any way out other than Done reports 16; Done replaces it with 0.
        setResult(16);

        Intent intent = getIntent();
        pointX = intent.getIntExtra("XX", 0);
        pointY = intent.getIntExtra("YY", 0);
        elevation = intent.getIntExtra("EE", 0) == 1;
        plotKey = elevation ? "lastElevation" : "lastPlot";
        matrixKey = elevation ? "lastElevationMatrix" : "lastMatrix";
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is the Pictures directory's parent, then TelvoTro, then the project id; with
        // no Project_ID the id is 0.
        storageDir = new File(new File(externalDir.getParent(), "TelvoTro"), Integer.toString(intent.getIntExtra("Project_ID", 0)));

        plotImage = findViewById(R.id.img_plot);
        plotSpinner = findViewById(R.id.sp_plots);

        // list() gives null when Plots is missing or unreadable. The empty array then leaves the
        // spinner empty, and showPlot draws nothing.
        String[] plots = new File(storageDir, "Plots").list();
        if (plots == null)
            plots = new String[0];
        // Sorting makes the spinner order and the index lookup below independent of the file
        // system's listing order.
        Arrays.sort(plots);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, plots);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plotSpinner.setAdapter(dataAdapter);
        // An empty, "null" or unknown plot selects the first image.
        plotSpinner.setSelection(Math.max(Arrays.asList(plots).indexOf(intent.getStringExtra("Plot")), 0));

        for (String line : readSettings()) {
            String[] charSeps = line.split("=");
            // Only the line for this kind's matrix key is used; a line with nothing after "=" is
            // skipped. If the key appears twice, the later line wins.
            if (charSeps[0].equals(matrixKey) && charSeps.length > 1) {
                plotImage.setScaleType(ImageView.ScaleType.MATRIX);
                // MATRIX scale type is needed for the view to honour the restored matrix instead
                // of fitting the image itself.
                plotImage.setImageMatrix(AssetData.parseMatrix(charSeps[1]));
            }
        }
        showPlot();

        plotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showPlot();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A tap picks the point in the image's own pixels.
        plotImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the finger lifting moves the point. Returning true on every event,
                // including ACTION_DOWN, keeps the gesture coming, so ACTION_UP still arrives.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Matrix inverse = new Matrix();
                    // Example: a matrix scaling by 2 and shifting by (10, 20) maps a touch at
                    // (110, 220) back to image pixel (50, 100). If the matrix cannot be inverted,
                    // invert leaves the new identity matrix, and view coordinates are used as they
                    // are.
                    plotImage.getImageMatrix().invert(inverse);
                    float[] point = { event.getX(), event.getY() };
                    inverse.mapPoints(point);
                    pointX = Math.round(point[0]);
                    pointY = Math.round(point[1]);
                    showPlot();
                }
                return true;
            }
        });

        findViewById(R.id.bt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no images the selected item is null, so the settings line holds the text
                // "null" and the extra is null.
                String plot = (String) plotSpinner.getSelectedItem();
                // The matrix is stored as Matrix.toString text, which the next opening reads back
                // through AssetData.parseMatrix.
                saveSettings(plot, plotImage.getImageMatrix().toString());

                Intent result = new Intent();
                result.putExtra("XX", pointX);
                result.putExtra("YY", pointY);
                result.putExtra(elevation ? "Elevation" : "Plot", plot);
                setResult(0, result);
                finish();
            }
        });
    }

    /**
     * Shows the chosen image with the point marked on it.
     */
    private void showPlot()
    {
        Object plot = plotSpinner.getSelectedItem();
        if (plot == null)
            return;
        // decodeFile returns null for a file that does not decode as an image; the view then keeps
        // what it showed.
        Bitmap bmpImage = BitmapFactory.decodeFile(new File(storageDir, "Plots/" + plot).getAbsolutePath());
        if (bmpImage == null)
            return;
        // Canvas draws only on a mutable bitmap, so the decoded image is copied into a mutable
        // ARGB_8888 one.
        bmpImage = bmpImage.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The radius follows the image's longer side: a 1000 x 600 image gets 4 + 1000 / 100 = 14
        // pixels, drawn in image pixels so it scales with the matrix.
        new Canvas(bmpImage).drawCircle(pointX, pointY, 4 + Math.max(bmpImage.getWidth(), bmpImage.getHeight()) / 100f, paint);
        plotImage.setImageBitmap(bmpImage);
    }

    private ArrayList<String> readSettings()
    {
        ArrayList<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(storageDir, "Settings/settings.txt"))));
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
            reader.close();
        } catch (Exception e) {

        }
        // A missing or unreadable file yields an empty list; lines read before an error are kept.
        return lines;
    }

    /**
     * Replaces this kind's two lines of Settings/settings.txt and keeps the others.
     */
    private void saveSettings(String plot, String matrix)
    {
        StringBuilder sb = new StringBuilder();
        for (String line : readSettings()) {
            if (!line.startsWith(plotKey + "=") && !line.startsWith(matrixKey + "="))
                sb.append(line).append(System.lineSeparator());
        }
        // The other keys keep their order, and this kind's two lines go to the end, the matrix
        // last with no line separator after it.
        sb.append(plotKey + "=" + plot + System.lineSeparator());
        sb.append(matrixKey + "=" + matrix);
        try {
            // The folder is created first so the write works in a project without Settings. Errors
            // are ignored, so a failed save still lets Done return the point.
            new File(storageDir, "Settings").mkdirs();
            FileOutputStream out = new FileOutputStream(new File(storageDir, "Settings/settings.txt"));
            out.write(sb.toString().getBytes());
            out.close();
        } catch (Exception e) {

        }
    }
}
