/*
 * Sets the imageview layout and looks up its TouchImageView by id; no further setup is done here.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.os.Bundle;

public class SlopeMapActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        TouchImageView img = (TouchImageView) findViewById(R.id.imageview); 
	}
}
