package com.telvotro.matchmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Captures a barcode or a photo for AssetData. "Stage" says which: 0 a new barcode, 100 a barcode
 * to pair, 101 a cut barcode, 99 barcodes loaded into "ParentBarcode", 1 the component photo and 2
 * the context photo of "Barcode". Barcodes are typed into one field, as a handheld scanner types
 * them; photos are taken by the device's camera app. It finishes with result 0 and the extras its
 * caller reads, or with 16 when left without a barcode or a photo.
 */
public class BarcodeCaptureActivity extends Activity {
    EditText codeField;
    int stage;
    File storageDir;
    /**
     * Stage 99 only: the children already in the receptacle, from "LoadedCodes" and this screen.
     */
    ArrayList<String> loadedCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        Intent intent = getIntent();
        stage = intent.getIntExtra("Stage", 0);
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir = new File(new File(externalDir.getParent(), "TelvoTro"), Integer.toString(intent.getIntExtra("Project_ID", 0)));
        // Loading ends with 0 however the screen is left, so AssetData refreshes its loaded list.
        setResult(stage == 99 ? 0 : 16);

        if (stage == 1 || stage == 2) {
            if (savedInstanceState == null)
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), stage);
            return;
        }

        String codes = intent.getStringExtra("LoadedCodes");
        if (codes != null)
            loadedCodes.addAll(Arrays.asList(codes.split(",")));

        codeField = findViewById(R.id.tb_code);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    confirm();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
    }

    /**
     * Takes the typed barcode. Text that is not a number is refused and the screen stays.
     */
    private void confirm()
    {
        String text = codeField.getText().toString().trim();
        int code;
        try {
            code = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            showSnackbar("Not a barcode: " + text);
            return;
        }

        if (stage == 99) {
            loadBarcode(String.valueOf(code));
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(stage == 101 ? "code" : "Barcode", code);
        setResult(0, intent);
        finish();
    }

    /**
     * Writes the "Active=1" record of childCode in the receptacle, in the form of
     * AssetData.writeUnloadRecord, and stays for the next barcode.
     */
    private void loadBarcode(String childCode)
    {
        codeField.setText("");
        if (loadedCodes.contains(childCode)) {
            showSnackbar("Barcode " + childCode + " is already loaded");
            return;
        }

        int parentCode = getIntent().getIntExtra("ParentBarcode", -1);
        File file = new File(storageDir, "Transactions/" + parentCode + "_" + childCode + ".txt");
        String saveString = "ChildID=" + childCode + System.lineSeparator() +
                            "ParentID=" + parentCode + System.lineSeparator() +
                            "Date=" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + System.lineSeparator() +
                            "Time=" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + System.lineSeparator() +
                            "UserID=" + getIntent().getIntExtra("UserID", 0) + System.lineSeparator() +
                            "Active=1" + System.lineSeparator();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(saveString.getBytes());
            out.close();
            loadedCodes.add(childCode);
            showSnackbar("Loaded barcode " + childCode);
        } catch (Exception e) {
            showSnackbar("Could not load barcode " + childCode + ": " + e.getMessage());
        }
    }

    /**
     * The camera app's answer: its picture is saved as "<Barcode>_0.jpg" (stage 1) or
     * "<Barcode>_1.jpg" (stage 2).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            int barcode = getIntent().getIntExtra("Barcode", -1);
            try {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                FileOutputStream out = new FileOutputStream(new File(storageDir, barcode + "_" + (stage - 1) + ".jpg"));
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // The grid and AssetData prefer the thumbnail; MainActivity remakes it from the new
                // photo.
                if (stage == 1)
                    new File(storageDir, "THUMB_" + barcode + "_0.jpg").delete();
                setResult(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private void showSnackbar(String textStr)
    {
        Snackbar.make(codeField, textStr, Snackbar.LENGTH_LONG).show();
    }
}
