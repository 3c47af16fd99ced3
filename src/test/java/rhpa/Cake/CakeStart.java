package rhpa.Cake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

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
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	/** What the microphone hears: one block of samples, repeated. Silence unless a test sets it. */
	static volatile short[] micSound = new short[256];
	/** How many samples the app has read from the microphone. */
	static volatile long micSamples;

	/** A surface whose canvas draws on a screen-sized bitmap, standing in for the phone's. */
	static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		volatile int frames;

		public Canvas lockCanvas() {
			return new Canvas(screen);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		/** Waits until the draw thread has posted n more frames. */
		void waitFrames(int n) throws InterruptedException {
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
		micSound = new short[256];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				short[] sound = micSound;
				for (int i = 0; i < size; i++) {
					data[offset + i] = sound[i % sound.length];
				}
				micSamples += size;
				return size;
			}
		});
	}

	static ActivityController<CakeActivity> launch() {
		phone();
		return Robolectric.buildActivity(CakeActivity.class).setup();
	}

	/** Gives a view its surface as Android does: surfaceCreated, then surfaceChanged. */
	static ScreenHolder show(SurfaceHolder.Callback view) {
		ScreenHolder holder = new ScreenHolder();
		if (view instanceof SurfView) {
			((SurfView) view).mHolder = holder;
		} else {
			((EventView) view).mHolder = holder;
		}
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		return holder;
	}

	@Test
	public void start() throws Exception {
		CakeActivity activity = launch().get();
		ScreenHolder holder = show(activity.mSurfView);
		holder.waitFrames(50);

		Bitmap shot;
		synchronized (holder) {
			shot = holder.screen.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(shot);
		canvas.translate(activity.layout.getLeft(), activity.layout.getTop());
		activity.layout.draw(canvas);
		File file = new File("target/cake-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to " + file);
		activity.mSurfView.surfaceDestroyed(holder);
	}
}
