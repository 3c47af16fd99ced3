/*
 * Captures mono 16-bit microphone audio in fixed-size blocks: startReader opens the recorder and
 * starts a thread that fills one reused buffer and passes it to the listener, and stopReader
 * clears the shared volatile flag, joins that thread, then releases the recorder.
 */
package rhpa.Cake;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone on a background thread and hands each full block of samples to a Listener.
 */
class AudioReader {

	public interface Listener {
		void onReadComplete(short[] sdata);

		void CloseComplete();

		void onReadError(int error);
	}

	private AudioRecord audioInput;
	private Thread readerThread;
	private volatile boolean running;
	private Listener inputListener;

	/**
	 * Opens the microphone at rate Hz, mono 16-bit, and starts reading blocks of block samples.
	 */
	public synchronized void startReader(int rate, final int block, final Listener listener) {
		inputListener = listener;
		// The buffer holds at least one block in bytes, two per sample, so a block of 256 needs at
		// least 512.
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), block * 2);
		audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		if (audioInput.getState() != AudioRecord.STATE_INITIALIZED) {
			audioInput.release();
			audioInput = null;
			listener.onReadError(AudioRecord.ERROR);
			return;
		}
		audioInput.startRecording();
		running = true;
		final AudioRecord record = audioInput;
		readerThread = new Thread(new Runnable() {
			public void run() {
				short[] buffer = new short[block];
				while (running) {
					int count = 0;
					// Short reads are added up until the block is full, e.g. reads of 100 then 156
					// make one block of 256.
					while (running && (count < block)) {
						int read = record.read(buffer, count, block - count);
						// A negative count is an error code, so the thread ends itself, but the
						// recorder stays open until stopReader.
						if (read < 0) {
							running = false;
							listener.onReadError(read);
							return;
						}
						count = count + read;
					}
					// The same array is passed every time and then overwritten, so a listener must
					// copy whatever it keeps.
					if (count == block) {
						listener.onReadComplete(buffer);
					}
				}
			}
		}, "AudioReader");
		readerThread.start();
	}

	/**
	 * Ends the reading thread, waits for it and releases the microphone. Does nothing when nothing
	 * runs.
	 */
	public synchronized void stopReader() {
		running = false;
		if (readerThread != null) {
			boolean retry = true;
			while (retry) {
				try {
					readerThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			readerThread = null;
		}
		if (audioInput != null) {
			audioInput.stop();
			audioInput.release();
			audioInput = null;
			inputListener.CloseComplete();
		}
	}
}
