/*
 * Shows an EventView full screen with no title bar and gives it this activity; the picker test
 * shows the activity finishing after a cell is touched, and the view's pool is released on
 * destroy.
 */
package rhpa.Cake;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts the decoration picker.
 */
public class EventActivity extends Activity {
	EventView mEventView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mEventView = new EventView(this);
		mEventView.mEventActivity = this;
		setContentView(mEventView);
	}

	protected void onDestroy() {
		mEventView.pool.release();
		super.onDestroy();
	}
}
