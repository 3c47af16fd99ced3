/*
 * Follows a party on the main screen: Start plays the song with the bar hidden, the song's end
 * shows the bar again, taps switch to and from fireworks, and microphone sound puts candles out
 * before Start. songEnds moves the main looper past the 2 s sound length that CakeStart.phone
 * reports, and readerAlive finds the microphone thread by name.
 */
package rhpa.Cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Start, the song, blowing the candles out and the fireworks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PartyTest extends CakeScreenCase {
	void openWithTwoCandles() throws InterruptedException {
		// Two lit candles, each with smoke 10, on the same row.
		CakeStart.prefs().edit().putInt("candle_idx", 2).putInt("candle_x0", 150).putInt("candle_y0", 400)
				.putInt("candle_size0", 2).putInt("candle_smoke0", 10).putInt("candle_x1", 330)
				.putInt("candle_y1", 400).putInt("candle_size1", 2).putInt("candle_smoke1", 10).commit();
		open();
	}

	static void songEnds() {
		// Three idle seconds outlast the 2000 ms media duration, so the player completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static boolean readerAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// AudioReader gives its thread this name, so any live thread with it means the
			// microphone is still being read.
			if (thread.getName().equals("AudioReader") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	static short[] blowing() {
		short[] sound = new short[256];
		for (int i = 0; i < sound.length; i++) {
			// A square wave of 3000 and -3000, loud enough to count as blowing.
			sound[i] = (short) ((i % 2 == 0) ? 3000 : -3000);
		}
		return sound;
	}

	@Test
	public void startPlaysTheSongThenTapsGoToFireworksAndBack() throws Exception {
		openWithTwoCandles();
		CakeStart.tap(view, 240, 686); // Start
		assertEquals(2, view.screen_mode);
		assertEquals(Arrays.asList(10, 10), view.candle_smoke);
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		assertEquals(View.GONE, activity.layout.getVisibility());
		assertTrue(SurfView.audio_play.isPlaying());

		songEnds();
		assertEquals(3, view.screen_mode);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		assertEquals(View.VISIBLE, activity.layout.getVisibility());

		CakeStart.tap(view, 240, 300);
		assertEquals(4, view.screen_mode);
		assertTrue(SurfView.audio_play.isPlaying());
		// Fireworks appear on the draw thread, so this polls for the first one.
		CakeStart.waitUntil("a firework", () -> view.bomb_x.size() > 0);
		CakeStart.tap(view, 240, 300);
		assertEquals(1, view.screen_mode);
		assertTrue(view.bomb_x.isEmpty());

		CakeStart.tap(view, 240, 686);
		// A tap during the song skips straight to fireworks and shows the bar.
		CakeStart.tap(view, 240, 300); // during the song
		assertEquals(4, view.screen_mode);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void blowingPutsCandlesOutAndAfterTheSongStartsFireworks() throws Exception {
		openWithTwoCandles();
		// Thirty frames of silence leave both candles lit.
		holder.waitFrames(30);
		assertEquals(Arrays.asList(10, 10), view.candle_smoke);

		CakeStart.micSound = blowing();
		CakeStart.waitUntil("a candle to go out", () -> view.candle_smoke.stream().anyMatch(smoke -> smoke < 10));
		// db holds the last microphone block: its first sample is 3000 or -3000 and its last is
		// the opposite, as in the 256-sample wave.
		assertEquals(3000, Math.abs(view.db[0]));
		assertEquals(-view.db[0], view.db[255]);

		CakeStart.tap(view, 240, 686); // Start: every candle lit, blowing is ignored during the song
		// Twenty frames pass with the blowing sound still on.
		holder.waitFrames(20);
		assertEquals(Arrays.asList(10, 10), view.candle_smoke);
		songEnds();
		CakeStart.waitUntil("fireworks", () -> view.screen_mode == 4);

		view.surfaceDestroyed(holder);
		holder = null;
		// Destroying the surface also ends the microphone thread.
		assertFalse(readerAlive());
	}

	@Test
	public void aReadErrorEndsTheReader() throws Exception {
		// phone runs first, then a source whose every read fails replaces the silent one.
		CakeStart.phone();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		AtomicInteger error = new AtomicInteger();
		AtomicBoolean closed = new AtomicBoolean();
		AudioReader reader = new AudioReader();
		// The error reaches onReadError on the reader thread, which is why the test uses atomics
		// and polling.
		reader.startReader(8000, 256, new AudioReader.Listener() {
			public void onReadComplete(short[] sdata) {
			}

			public void CloseComplete() {
				closed.set(true);
			}

			public void onReadError(int code) {
				error.set(code);
			}
		});
		CakeStart.waitUntil("the read error", () -> error.get() == AudioRecord.ERROR_INVALID_OPERATION);
		// stopReader still releases the recorder after the thread has ended itself, so
		// CloseComplete runs.
		reader.stopReader();
		assertTrue(closed.get());
		assertFalse(readerAlive());
		reader.stopReader(); // nothing runs: harmless
	}
}
