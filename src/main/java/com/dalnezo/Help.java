/*
 * Shows the help string resource as the activity's only view, a bare TextView.
 */
package com.dalnezo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.help);
		setContentView(text);
	}
}
