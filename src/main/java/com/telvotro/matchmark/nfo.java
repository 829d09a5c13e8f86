/*
 * Activity that shows the activity_nfo layout and writes a fixed text into its textView4 label
 * when it is created.
 */
package com.telvotro.matchmark;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class nfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfo);
		
		TextView t = findViewById(R.id.textView4);
		t.setText("www.vendor.example v1.75");
	}

}
