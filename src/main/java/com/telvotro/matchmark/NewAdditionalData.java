package com.telvotro.matchmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

/**
 * Asks for one title and value for a mark. OK finishes with result 0 and "DataTitle" and
 * "DataValue"; Back finishes with 16.
 */
public class NewAdditionalData extends Activity {
    EditText titleField;
    EditText valueField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_additional_data);
        setResult(16);

        titleField = findViewById(R.id.tb_title);
        valueField = findViewById(R.id.tb_value);

        findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleField.getText().toString();
                String value = valueField.getText().toString();
                // AssetData never shows an entry with an empty part.
                if (title.equals("") || value.equals("")) {
                    Snackbar.make(valueField, "Please enter a title and a value.", Snackbar.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("DataTitle", title);
                intent.putExtra("DataValue", value);
                setResult(0, intent);
                finish();
            }
        });
    }
}
