/*
 * Builds the main screen as a FrameLayout holding a drawing view under a bottom bar, creates a
 * fresh drawing view on every resume, and passes accelerometer readings to it between onResume and
 * onPause. A picked image's path goes into the shared preferences, which the next view reads. Each
 * replaced view, and the last one on destroy, has its pool released.
 */
package rhpa.Cake;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen: a SurfView filling the screen with the ad strip over its bottom edge.
 */
public class CakeActivity extends Activity {
	FrameLayout frame;
	LinearLayout layout;
	// Stand-in for the ad banner: a plain bar with the word "Ad", no ad SDK.
	View adView;
	SurfView mSurfView;
	SensorManager mSensorManager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags and the no-title feature must be set before setContentView, which comes
		// further down.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView ad = new TextView(this);
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.DKGRAY);
		ad.setGravity(Gravity.CENTER);
		adView = ad;

		layout = new LinearLayout(this);
		// The bar is 50 dp tall, and the density turns that into pixels, e.g. 100 pixels at
		// density 2.
		layout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));

		frame = new FrameLayout(this);
		frame.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(frame);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * SurfView reads the saved choices once per view, so each return to this screen gets a fresh
	 * one.
	 */
	protected void onResume() {
		super.onResume();
		if (mSurfView != null) {
			// The old view leaves the frame and its pool is released before the replacement is
			// built.
			frame.removeView(mSurfView);
			mSurfView.pool.release();
		}
		mSurfView = new SurfView(this);
		mSurfView.mCakeActivity = this;
		// Index 0 places the view beneath the bar layout, so the bar keeps drawing on top of it.
		frame.addView(mSurfView, 0);
		adView.setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);

		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	protected void onPause() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}

	protected void onDestroy() {
		// This relies on onResume having created mSurfView.
		mSurfView.pool.release();
		super.onDestroy();
	}

	SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			mSurfView.setrotate(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The picked image's file path becomes the cake that the next SurfView loads.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == SurfView.GET_PICTURE) && (resultCode == RESULT_OK)) {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Only the file-path column is requested, and the value from its first row is the one
			// stored.
			Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
			if (cursor.moveToFirst()) {
				SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CakePath", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
				// Setting CakeStyleDef to false makes the next view load CakePath instead of a
				// numbered cake.
				editor.putBoolean("CakeStyleDef", false);
				editor.commit();
			}
			cursor.close();
		}
	}
}
