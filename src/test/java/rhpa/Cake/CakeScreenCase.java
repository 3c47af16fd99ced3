/*
 * Holds the controller, activity, drawing view and surface for one test. open launches and shows,
 * and show can be rerun after a resume to attach the activity's newest view.
 */
package rhpa.Cake;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** The main screen opened from the start, shared by the tests; its surface is destroyed after each. */
abstract class CakeScreenCase {
	ActivityController<CakeActivity> controller;
	CakeActivity activity;
	SurfView view;
	CakeStart.ScreenHolder holder;

	void open() throws InterruptedException {
		controller = CakeStart.launch();
		activity = controller.get();
		show();
	}

	/** Gives the activity's current view its surface and waits until it draws. */
	void show() throws InterruptedException {
		view = activity.mSurfView;
		holder = CakeStart.show(view);
		holder.waitFrames(2);
	}

	/** Leaves the main screen, as Android does when another screen opens over it. */
	void leave() {
		controller.pause();
		view.surfaceDestroyed(holder);
		// Null tells close that no surface is left, so the same surface is never destroyed twice.
		holder = null;
	}

	@After
	public void close() {
		if (holder != null) {
			view.surfaceDestroyed(holder);
		}
	}
}
