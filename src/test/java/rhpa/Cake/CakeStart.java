/*
 * Provides the shared test harness. phone installs Robolectric media and microphone sources,
 * launch builds the activity after them, show attaches a bitmap-backed surface, and touch, tap and
 * pinch send motion events straight to a view. ScreenHolder counts posted frames, which waitFrames
 * polls, and waitUntil polls any condition; both give up with an AssertionError.
 */
package rhpa.Cake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric hosts the app in place of a phone. This class does the phone's part (a
 * drawing surface, media info for the sound files, a microphone) and no more; the tests reuse it.
 * Run it with {@code mvn test -Dtest=CakeStart}: it draws the main screen for about a second and
 * writes it to target/cake-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class CakeStart {
	/**
	 * The surface size in pixels uses the same numbers as the configured qualifier.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	/** What the microphone hears: one block of samples, repeated. Silence unless a test sets it. */
	static volatile short[] micSound = new short[256];
	/** How many samples the app has read from the microphone. */
	static volatile long micSamples;

	/** A surface whose canvas draws on a screen-sized bitmap, standing in for the phone's. */
	static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Every lockCanvas wraps this one bitmap, so each frame draws over the last and the bitmap
		 * holds the latest state.
		 */
		final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		/**
		 * This is volatile because the draw thread increments it while test threads read it.
		 */
		volatile int frames;

		public Canvas lockCanvas() {
			return new Canvas(screen);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		/** Reads a pixel between frames. */
		int pixel(int x, int y) {
			synchronized (this) {
				return screen.getPixel(x, y);
			}
		}

		/** Waits until the draw thread has posted n more frames. */
		void waitFrames(int n) throws InterruptedException {
			// The target counts from the frames already posted, so n means new frames. 3000 sleeps
			// of 10 ms cap the wait near 30 s.
			int until = frames + n;
			for (int i = 0; (frames < until) && (i < 3000); i++) {
				Thread.sleep(10);
			}
			if (frames < until) {
				throw new AssertionError("the draw thread posted no frames");
			}
		}
	}

	/** Media info for every sound (2 s long) and a microphone that delivers micSound in real time. */
	static void phone() {
		// Each call resets the sound to silence, so a tone set by an earlier test does not carry
		// over.
		micSound = new short[256];
		// Every data source reports a 2000 ms duration and a 0 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// Sleeping size/8 ms paces delivery at about 8000 samples a second, e.g. 256
					// samples take 32 ms.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				short[] sound = micSound;
				for (int i = 0; i < size; i++) {
					// Each call starts again at sound[0] and wraps, e.g. a size of 300 reuses the
					// first 44 of 256 samples.
					data[offset + i] = sound[i % sound.length];
				}
				micSamples += size;
				return size;
			}
		});
	}

	static ActivityController<CakeActivity> launch() {
		phone();
		// The sources are installed before setup, so the activity's first lifecycle calls already
		// see them.
		return Robolectric.buildActivity(CakeActivity.class).setup();
	}

	/** Gives a view its surface as Android does: surfaceCreated, then surfaceChanged. */
	static ScreenHolder show(SurfaceHolder.Callback view) {
		ScreenHolder holder = new ScreenHolder();
		// This sets the view's own mHolder before the callbacks: SurfView, or else EventView, and
		// any other type fails the cast.
		if (view instanceof SurfView) {
			((SurfView) view).mHolder = holder;
		} else {
			((EventView) view).mHolder = holder;
		}
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		return holder;
	}

	/** The preferences that every screen of the app reads and writes. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE);
	}

	/** Polls until the condition holds, for up to 30 s: the machines are slow and shared. */
	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 3000) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** One finger: the action at (x, y), as the touch screen reports it. */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers moving, at (x1, y1) and (x2, y2). */
	static void pinch(View view, float x1, float y1, float x2, float y2) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[0].x = x1;
		coords[0].y = y1;
		coords[1].x = x2;
		coords[1].y = y2;
		long now = SystemClock.uptimeMillis();
		// Only a two-pointer ACTION_MOVE is sent, with no down events before it. The zeros are
		// meta state, button state, device, edge flags, source and flags, and the two 1s are the x
		// and y precision.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void start() throws Exception {
		CakeActivity activity = launch().get();
		ScreenHolder holder = show(activity.mSurfView);
		// Fifty frames give the animation time to run before the shot.
		holder.waitFrames(50);

		Bitmap shot;
		// The copy is taken under the holder's lock, the same lock that pixel takes.
		synchronized (holder) {
			shot = holder.screen.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(shot);
		// The bar layout is not part of the surface bitmap, so it is drawn over the copy at its
		// own position.
		canvas.translate(activity.layout.getLeft(), activity.layout.getTop());
		activity.layout.draw(canvas);
		File file = new File("target/cake-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to " + file);
		// This test destroys its surface by hand because it does not use CakeScreenCase's cleanup.
		activity.mSurfView.surfaceDestroyed(holder);
	}
}
