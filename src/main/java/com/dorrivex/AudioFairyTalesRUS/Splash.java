/*
 * Shows the splash layout and, after a 1000 ms delay, opens the fairy-tale database on a
 * background thread so copying it doesn't block the UI. It then starts SplashActivity and
 * finishes.
 */
package com.dorrivex.AudioFairyTalesRUS;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity {
	SQLiteDatabase database;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final FairyDataBaseHelper dbHelper = new FairyDataBaseHelper(this);
        
        // The delay runs on the main thread; only the database work moves to the new thread.
        new Handler().postDelayed( () -> {
			Thread timerThread = new Thread() {
				public void run() {
					database = dbHelper.openDataBase();
					Intent intent = new Intent();
					intent.setClass(Splash.this, SplashActivity.class);
					startActivity(intent);
					finish();
				}
			};
			timerThread.start();
        }, 1000);
    }
    
	@Override
	public void finish() {
		super.finish();
		// Closes the connection this activity opened once it is finishing.
		if(database != null) database.close();
	}
}
