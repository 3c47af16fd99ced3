/*
 * Drives CakeActivity's drawing view through taps, drags, pinches and sensor events, then checks
 * its fields, the shared preferences and surface pixels. Tests seed the preferences before open,
 * because the view reads them when it is created, and read back what the view saved. Menu zones
 * sit along the top at y 30 and action buttons at y 686.
 */
package rhpa.Cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

/** The main screen's jobs, each from CakeActivity under the start's host set-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class MainScreenTest extends CakeScreenCase {
	@Test
	public void startRestoresTheSavedCakeSongZoomAndCandles() throws Exception {
		// Candles are stored as a count, candle_idx, plus indexed keys for each candle, e.g.
		// candle_x0 for the first.
		CakeStart.prefs().edit().putInt("m_cake_num", 5).putInt("m_music_num", 3).putFloat("biul", 2)
				.putInt("candle_idx", 1).putInt("candle_x0", 100).putInt("candle_y0", 500)
				.putInt("candle_size0", 3).putInt("candle_kind0", 7).putInt("candle_smoke0", 10).commit();
		open();
		// Two more frames let the restored cake and decoration draw before the pixels are read.
		holder.waitFrames(2);

		assertEquals(5, view.m_cake_num);
		assertEquals(3, view.m_music_num);
		assertEquals(2.0, view.zoom, 0);
		assertEquals(Arrays.asList(100), view.candle_x);
		assertEquals(Arrays.asList(7), view.candle_kind);
		// Each pixel check identifies the drawn image by a known colour at a fixed point.
		assertEquals(Color.rgb(60, 179, 113), holder.pixel(240, 300)); // cake05
		assertEquals(Color.YELLOW, holder.pixel(100, 470)); // balloons3
	}

	@Test
	public void menuZonesStepCakeSongAndSizeAndClearCandles() throws Exception {
		// Starting at cake 17 with a pan offset shows that the cake zone takes the number to 0 and
		// resets move_x.
		CakeStart.prefs().edit().putInt("m_cake_num", 17).putInt("move_x", 30).putInt("m_music_num", 4)
				.putInt("candle_idx", 1).putInt("candle_x0", 100).putInt("candle_y0", 500).commit();
		open();

		CakeStart.tap(view, 40, 30); // Cake
		assertEquals(0, view.m_cake_num);
		assertEquals(0, CakeStart.prefs().getInt("m_cake_num", -1));
		assertEquals(0, CakeStart.prefs().getInt("move_x", -1));

		CakeStart.tap(view, 186, 30); // Music
		assertEquals(0, view.m_music_num);
		assertEquals(0, CakeStart.prefs().getInt("m_music_num", -1));

		for (int i = 0; i < 4; i++) {
			// The starting size is 2, the size that new candles get in the candle test.
			CakeStart.tap(view, 397, 30); // Size: 3, 4, 5, then 1
		}
		assertEquals(1, view.m_candle_size);

		CakeStart.tap(view, 450, 30); // Clear
		assertTrue(view.candle_x.isEmpty());
		assertEquals(0, CakeStart.prefs().getInt("candle_idx", -1));
	}

	@Test
	public void playZoneStartsAndStopsTheSong() throws Exception {
		open();
		CakeStart.tap(view, 291, 30);
		assertTrue(SurfView.audio_play.isPlaying());
		CakeStart.tap(view, 291, 30);
		assertFalse(SurfView.audio_play.isPlaying());

		view.surfaceDestroyed(holder); // the same view gets a new surface
		show();
		CakeStart.tap(view, 291, 30);
		assertTrue(SurfView.audio_play.isPlaying());
	}

	@Test
	public void aFirstFrameBeforeTheSizeStillFitsTheCakeToTheScreen() throws Exception {
		// The surface is attached by hand so that frames are drawn after surfaceCreated but before
		// surfaceChanged gives the size.
		controller = CakeStart.launch();
		view = controller.get().mSurfView;
		holder = new CakeStart.ScreenHolder();
		view.mHolder = holder;
		view.surfaceCreated(holder);
		holder.waitFrames(2);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, CakeStart.WIDTH, CakeStart.HEIGHT);
		holder.waitFrames(2);
		assertEquals(1.0, view.zoom, 0);
		assertEquals(Color.rgb(178, 34, 34), holder.pixel(240, 400)); // cake00
	}

	@Test
	public void aFrameCutShortByTheSurfaceGoingStillUnlocksIt() throws Exception {
		controller = CakeStart.launch();
		view = controller.get().mSurfView;
		// lockCanvas sets bExit itself, so the loop must end after this one frame. A frame count
		// of 1 shows that unlockCanvasAndPost still ran.
		holder = new CakeStart.ScreenHolder() {
			public Canvas lockCanvas() {
				view.mThread.bExit = true; // surfaceDestroyed arrives just after the lock
				return super.lockCanvas();
			}
		};
		view.mHolder = holder;
		view.surfaceCreated(holder);
		// This waits at most 30 s for the draw thread to end.
		view.mThread.join(30000);
		assertEquals(1, holder.frames);
	}

	@Test
	public void tapsAddAndRemoveCandlesThatComeBackAfterARestart() throws Exception {
		open();
		CakeStart.tap(view, 240, 400);
		CakeStart.tap(view, 300, 450);
		assertEquals(Arrays.asList(240, 300), view.candle_x);
		assertEquals(Arrays.asList(2, 2), view.candle_size);
		assertEquals(Arrays.asList(10, 10), view.candle_smoke);

		// A tap near an existing candle removes it instead of adding one: (250, 405) is 10 and 5
		// pixels from (240, 400), both under 19.2.
		CakeStart.tap(view, 250, 405); // within 480/25 of the first
		assertEquals(Arrays.asList(300), view.candle_x);
		assertEquals(1, CakeStart.prefs().getInt("candle_idx", -1));

		view.surfaceDestroyed(holder);
		holder = null;
		// A new launch reads the candles back from the preferences, without the removed one.
		open();
		assertEquals(Arrays.asList(300), view.candle_x);
		assertEquals(Arrays.asList(450), view.candle_y);
	}

	@Test
	public void drawAndShareOfferTheirStorePages() throws Exception {
		open();
		CakeStart.tap(view, 120, 686); // Draw
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.drawmessage), shadowOf(dialog).getMessage());
		// Dialog button clicks arrive through a handler message, so the main looper is idled
		// before checking.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=rhpa.DrawPicture", market.getDataString());

		CakeStart.tap(view, 360, 686); // Share
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sharemessage), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only dismisses the dialog, and no activity starts.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pinchZoomsAndDragPansButAShortDragIsATap() throws Exception {
		open();
		// The first two-finger move sets a starting spread of 80 pixels and hides the bar; the
		// second doubles it to 160, which gives zoom 2.
		CakeStart.pinch(view, 200, 300, 280, 300);
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		CakeStart.pinch(view, 160, 300, 320, 300);
		// Lifting the finger saves the zoom under biul and shows the bar again.
		CakeStart.touch(view, MotionEvent.ACTION_UP, 160, 300);
		assertEquals(2.0, view.zoom, 0.001);
		assertEquals(2.0f, CakeStart.prefs().getFloat("biul", 0), 0.001);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());

		CakeStart.touch(view, MotionEvent.ACTION_DOWN, 240, 400);
		CakeStart.touch(view, MotionEvent.ACTION_MOVE, 240, 400);
		CakeStart.touch(view, MotionEvent.ACTION_MOVE, 200, 400);
		// A drag pans instead of placing a candle, so the candle list stays empty.
		CakeStart.touch(view, MotionEvent.ACTION_UP, 200, 400);
		assertEquals(20, view.move_x); // 40 screen pixels at zoom 2
		assertEquals(20, CakeStart.prefs().getInt("move_x", 0));
		assertTrue(view.candle_x.isEmpty());

		CakeStart.touch(view, MotionEvent.ACTION_DOWN, 240, 400);
		CakeStart.touch(view, MotionEvent.ACTION_MOVE, 240, 400);
		// A 4-pixel move counts as a tap: move_x stays at 20 and a candle lands where the finger
		// lifts, at 236.
		CakeStart.touch(view, MotionEvent.ACTION_MOVE, 236, 400);
		CakeStart.touch(view, MotionEvent.ACTION_UP, 236, 400);
		assertEquals(20, view.move_x);
		assertEquals(Arrays.asList(236), view.candle_x);
	}

	@Test
	public void accelerometerTiltsTheFlamesUntilPaused() throws Exception {
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		open();
		// The event goes through the shadow sensor manager to the listener registered in onResume.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, 0, 9.8f }).build());
		assertEquals(12, view.rotate_x);

		// Pausing must unregister mSensorListener.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity.mSensorListener));
	}
}
