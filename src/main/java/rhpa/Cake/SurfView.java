/*
 * Draws a birthday-cake scene on a full-screen surface and lets the user put out its candles by
 * blowing into the microphone. A DrawThread started in surfaceCreated repaints every DELAY ms. On
 * its first pass it restores saved settings through readselect, and after each frame it calls
 * checkBlowing, which scores the newest audio block that the AudioReader listener copied into db.
 * onTouchEvent runs on the UI thread and handles pinch zoom, dragging, the top menu row, the
 * bottom buttons and placing candles. screen_mode moves from 1 to 2 to 3 to 4 and back to 1.
 * Selections, view offset and candles are kept in the SharedPreferences file "PrefName", and tap
 * handling and frame drawing both lock on mHolder.
 */
package rhpa.Cake;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class SurfView extends SurfaceView implements SurfaceHolder.Callback {

	private static final int SEND_OK_MESSAGE = 1;

	/**
	 * Made anew in each surfaceCreated; surfaceDestroyed sets its bExit flag and joins it before
	 * any bitmap is recycled.
	 */
	DrawThread mThread;

	/**
	 * candle_kind picks the array by range: 0-4 bm_candle, 5-9 bm_balloons, 10-14 bm_heart, 15-19
	 * bm_light, 20-24 bm_star, 25-29 bm_twinkle, each indexed by kind minus the range start.
	 */
	Bitmap[] bm_candle = new Bitmap[5];
	Bitmap[] bm_balloons = new Bitmap[5];
	Bitmap[] bm_heart = new Bitmap[5];
	Bitmap[] bm_light = new Bitmap[5];
	Bitmap[] bm_star = new Bitmap[5];
	Bitmap[] bm_twinkle = new Bitmap[5];
	/**
	 * bm_fire frames are picked at random each frame, bm_smoke is indexed by candle_smoke minus 1,
	 * and bm_bomb is indexed by each firework's bomb_kind.
	 */
	Bitmap[] bm_fire = new Bitmap[4];
	Bitmap[] bm_smoke = new Bitmap[9];
	Bitmap[] bm_bomb = new Bitmap[4];
	/**
	 * now_db is the latest loudness score; bef_db is a ring of the last 20 scores, and
	 * bef_db_count is the slot written most recently.
	 */
	int now_db = 0;
	int[] bef_db = new int[20];
	int bef_db_count = 0;

	/**
	 * Filled with the first 256 samples of each block by the AudioReader listener; checkBlowing
	 * reads only db[0] to db[128].
	 */
	short[] db = new short[256];

	Bitmap menu, cake_btm, draw, start, share, wind;

	/**
	 * Frame counter in 0..254 that drives the pulsing animations, the smoke countdown and the
	 * firework spawning.
	 */
	int m_timer = 0;

	/**
	 * selectsize + 1 = 256 is both the block size asked of AudioReader and the number of samples
	 * copied; selectsize also wraps m_timer.
	 */
	static final int DELAY = 20;
	static final int selectsize = 255;

	public static final int GET_PICTURE = 1;
	public static final int GET_AUDIO = 2;

	/**
	 * Display size in pixels from DisplayMetrics rather than the surface size. m_button_y is the
	 * height of the top menu row and of the bottom button strip.
	 */
	int m_screen_x = 0;
	int m_screen_y = 0;
	int m_button_y = 0;

	int language = 1;

	int screen_mode = 1; // 1:ready 2:song playing 3:song finished 4:fireworks

	/**
	 * Static, so one player is shared by every instance; each select_music call stops and releases
	 * the old one before making a new one.
	 */
	static MediaPlayer audio_play;

	/**
	 * Has to be set before the surface is created, because SizeChange, readselect and the touch
	 * handlers all dereference it.
	 */
	CakeActivity mCakeActivity = null;
	Context mContext;

	/**
	 * With CakeStyleDef true, m_cake_num picks a built-in cake from 0 to 17; with it false, the
	 * picture at CakePath is used.
	 */
	int m_cake_num = 0;
	boolean CakeStyleDef = true;
	String CakePath = "";

	/**
	 * With MusicStyleDef true, m_music_num picks a built-in tune from 0 to 4; with it false, the
	 * file at MusicPath is played.
	 */
	int m_music_num = 0;
	boolean MusicStyleDef = true;
	String MusicPath = "";

	/**
	 * Kind and size given to new candles; the menu button cycles the size through 1..5.
	 */
	int m_candle_num = 0;
	int m_candle_size = 2;

	/**
	 * One stream at a time; click and bomb hold the sample IDs returned by load.
	 */
	SoundPool pool;
	int click, bomb;

	/**
	 * zoom is the committed scale, s_distance the starting finger distance, and e_zoom the pending
	 * pinch ratio (1 when none). Effective zoom is zoom + e_zoom - 1, so 2 with a pinch of 1.5
	 * gives 2.5.
	 */
	double zoom;
	double s_distance;
	double e_zoom;

	/**
	 * Loads the two effect sounds and registers for surface callbacks. Nothing is drawn until
	 * surfaceCreated starts the thread.
	 */
	public SurfView(Context context) {
		super(context);
		mContext = context;
		m_AudioReader = new AudioReader();

		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		click = pool.load(context, R.raw.click, 1);
		bomb = pool.load(context, R.raw.fire, 1);

		zoom = 1;
		s_distance = 1;
		e_zoom = 1;
		zoom_mode = false;
		move_mode = false;
		move_x = 0;
		move_y = 0;
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	int rotate_x = 0;
	int rotate_y = 0;
	int rotate_z = 0;

	/**
	 * The values are truncated to int, and r_x is multiplied by 8 first. rotate_x is added to
	 * every flame's rotation angle in degrees. Always returns true.
	 */
	public boolean setrotate(float r_x, float r_y, float r_z) {
		rotate_x = (int) (8 * r_x);
		rotate_y = (int) (r_y);
		rotate_z = (int) (r_z);
		return true;
	}

	/**
	 * Loads cake_btm. A user picture is decoded through MediaStore, and if that fails the choice
	 * falls back to built-in cake 0. A built-in number outside 0..17 matches no branch and leaves
	 * cake_btm as it was.
	 */
	public void select_cake() {
		if (CakeStyleDef == false) {
			if (cake_btm != null) {
				cake_btm.recycle();
				cake_btm = null;
			}

			try {
				// Any exception thrown here, from a missing file to a failed decode, resets the
				// choice to built-in cake 0, so cake_btm is non-null afterwards.
				File file = new File(CakePath);
				Uri uri = Uri.fromFile(file);
				cake_btm = MediaStore.Images.Media.getBitmap(
						mCakeActivity.getContentResolver(), uri);
			} catch (Exception e) {
				e.printStackTrace();
				CakeStyleDef = true;
				m_cake_num = 0;
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake00);
			}

		} else {
			if (m_cake_num == 0) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake00);
			}
			if (m_cake_num == 1) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake01);
			}
			if (m_cake_num == 2) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake02);
			}
			if (m_cake_num == 3) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake03);
			}
			if (m_cake_num == 4) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake04);
			}
			if (m_cake_num == 5) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake05);
			}
			if (m_cake_num == 6) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake06);
			}
			if (m_cake_num == 7) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake07);
			}
			if (m_cake_num == 8) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake08);
			}
			if (m_cake_num == 9) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake09);
			}
			if (m_cake_num == 10) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake10);
			}
			if (m_cake_num == 11) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake11);
			}
			if (m_cake_num == 12) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake12);
			}
			if (m_cake_num == 13) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake13);
			}
			if (m_cake_num == 14) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake14);
			}
			if (m_cake_num == 15) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake15);
			}
			if (m_cake_num == 16) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake16);
			}
			if (m_cake_num == 17) {
				cake_btm = BitmapFactory.decodeResource(getResources(),
						R.drawable.cake17);
			}
		}
	}

	/**
	 * Replaces audio_play with a player for the current choice. Fireworks mode always gets the
	 * ending tune, whatever the user picked. Exceptions from prepare are swallowed, so the caller
	 * always gets a player object back.
	 */
	public void select_music() {
		
		if(audio_play != null){
			audio_play.stop();
			audio_play.release();
			audio_play = null;	
		}
		
		if ((MusicStyleDef == true) || (screen_mode == 4)) {
			// Fireworks mode is tested first, so a user tune never plays during mode 4.
			if (screen_mode == 4) {
				audio_play = MediaPlayer.create(mContext, R.raw.music_end);
			} else {
				if (m_music_num == 0) {
					audio_play = MediaPlayer.create(mContext, R.raw.music1);
				}
				if (m_music_num == 1) {
					audio_play = MediaPlayer.create(mContext, R.raw.music2);
				}
				if (m_music_num == 2) {
					audio_play = MediaPlayer.create(mContext, R.raw.music3);
				}
				if (m_music_num == 3) {
					audio_play = MediaPlayer.create(mContext, R.raw.music4);
				}
				if (m_music_num == 4) {
					audio_play = MediaPlayer.create(mContext, R.raw.music5);
				}
			}
			audio_play.setOnCompletionListener(onCom);
			try {
				audio_play.prepare();
				audio_play.setLooping(false);
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		} else {
			// A user file is loaded through setDataSource; an IOException, such as an unreadable
			// path, falls back to built-in tune 0 and resets the selection to match.
			audio_play = new MediaPlayer();
			audio_play.setOnCompletionListener(onCom);
			try {
				audio_play.setDataSource(MusicPath);
				audio_play.prepare();
				audio_play.setLooping(false);
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
				m_music_num = 0;
				MusicStyleDef = true;
				audio_play.release();
				audio_play = MediaPlayer.create(mContext, R.raw.music1);
				audio_play.setOnCompletionListener(onCom);
			}
		}
	}

	/**
	 * Writes every selection, the zoom under key "biul", the view offset and the candle lists.
	 * Each candle goes under indexed keys such as candle_x0 and candle_y0, with the count under
	 * candle_idx. commit writes to disk before returning.
	 */
	public void writeselect() {
		SharedPreferences prefs = mCakeActivity.getSharedPreferences(
				"PrefName", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("m_cake_num", m_cake_num);
		editor.putBoolean("CakeStyleDef", CakeStyleDef);
		editor.putString("CakePath", CakePath);
		editor.putInt("m_music_num", m_music_num);
		editor.putBoolean("MusicStyleDef", MusicStyleDef);
		editor.putString("MusicPath", MusicPath);
		editor.putFloat("biul", (float) zoom);
		editor.putInt("move_x", move_x);
		editor.putInt("move_y", move_y);
		editor.putInt("candle_idx", candle_x.size());

		// Keys from a longer earlier list stay in the file, but readselect stops at candle_idx, so
		// they are never read back.
		for (int idx = 0; idx < candle_x.size(); idx++) {
			editor.putInt("candle_x" + Integer.toString(idx),
					candle_x.get(idx).intValue());
			editor.putInt("candle_y" + Integer.toString(idx),
					candle_y.get(idx).intValue());
			editor.putInt("candle_size" + Integer.toString(idx), candle_size
					.get(idx).intValue());
			editor.putInt("candle_kind" + Integer.toString(idx), candle_kind
					.get(idx).intValue());
			editor.putInt("candle_smoke" + Integer.toString(idx), candle_smoke
					.get(idx).intValue());
		}
		editor.commit();
	}

	/**
	 * Restores the state that writeselect saved, then loads the cake, the music and the microphone
	 * reader. It runs on the draw thread during its first pass.
	 */
	public void readselect() {
		SharedPreferences prefs = mCakeActivity.getSharedPreferences(
				"PrefName", Context.MODE_PRIVATE);
		m_cake_num = prefs.getInt("m_cake_num", 0);
		CakeStyleDef = prefs.getBoolean("CakeStyleDef", true);
		CakePath = prefs.getString("CakePath", "");
		m_music_num = prefs.getInt("m_music_num", 0);
		MusicStyleDef = prefs.getBoolean("MusicStyleDef", true);
		MusicPath = prefs.getString("MusicPath", "");
		zoom = prefs.getFloat("biul", 1);
		move_x = prefs.getInt("move_x", 0);
		move_y = prefs.getInt("move_y", 0);
		int candle_idx = prefs.getInt("candle_idx", 0);
		candle_x.clear();
		candle_y.clear();
		candle_kind.clear();
		candle_size.clear();
		for (int idx = 0; idx < candle_idx; idx++) {
			candle_x.add(prefs.getInt("candle_x" + Integer.toString(idx), 0));
			candle_y.add(prefs.getInt("candle_y" + Integer.toString(idx), 0));
			candle_size.add(prefs.getInt("candle_size" + Integer.toString(idx),
					0));
			candle_kind.add(prefs.getInt("candle_kind" + Integer.toString(idx),
					0));
			candle_smoke.add(prefs.getInt("candle_smoke"
					+ Integer.toString(idx), 0));
		}
		m_candle_num = prefs.getInt("m_candle_num", 0);

		select_cake();
		// Zoom 1 on the default cake is treated as never set, and the zoom is raised until the
		// bitmap covers the screen. Example: screen 480x800 and bitmap 600x600 give rat_x 0.8 and
		// rat_y 1.333, so zoom 1.333 shows a 360x600 window that fits inside the bitmap.
		if ((m_cake_num == 0) && (zoom == 1)) {
			double rat_x = (double) m_screen_x / cake_btm.getWidth();
			double rat_y = (double) m_screen_y / cake_btm.getHeight();
			double max_rat = Math.max(rat_x, rat_y);
			zoom = max_rat;
		}
		select_music();
		startRecording();
	}

	/**
	 * True until the draw thread's first pass has run readselect. After that, surfaceCreated
	 * restores the player and the reader itself.
	 */
	boolean isFirst = true;

	/**
	 * Only the end of the song in mode 2 advances to mode 3 and shows the ad and layout again.
	 */
	MediaPlayer.OnCompletionListener onCom = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (screen_mode == 2) {
				screen_mode = 3;
				mCakeActivity.adView.setVisibility(View.VISIBLE);
				mCakeActivity.layout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Decodes every bitmap and then starts the thread. cake_btm is loaded first because every
	 * frame reads its size, and SizeChange runs before start so the screen fields are set for the
	 * first frame.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		select_cake();
		// A new surface for a view that has drawn before gets back the player and the reader that
		// surfaceDestroyed released. The first surface gets them from readselect.
		if (isFirst == false) {
			select_music();
			startRecording();
		}

		bm_candle[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_1);
		bm_candle[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_2);
		bm_candle[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_3);
		bm_candle[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_4);
		bm_candle[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.candle_5);
		bm_balloons[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.balloons1);
		bm_balloons[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.balloons2);
		bm_balloons[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.balloons3);
		bm_balloons[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.balloons4);
		bm_balloons[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.balloons5);
		bm_heart[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.heart1);
		bm_heart[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.heart2);
		bm_heart[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.heart3);
		bm_heart[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.heart4);
		bm_heart[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.heart5);
		bm_light[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.light1);
		bm_light[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.light2);
		bm_light[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.light3);
		bm_light[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.light4);
		bm_light[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.light5);
		bm_star[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star1);
		bm_star[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star2);
		bm_star[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star3);
		bm_star[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star4);
		bm_star[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star5);
		bm_twinkle[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.twinkle1);
		bm_twinkle[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.twinkle2);
		bm_twinkle[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.twinkle3);
		bm_twinkle[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.twinkle4);
		bm_twinkle[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.twinkle5);
		bm_fire[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.fire1);
		bm_fire[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.fire2);
		bm_fire[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.fire3);
		bm_fire[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.fire4);
		bm_smoke[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke01);
		bm_smoke[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke02);
		bm_smoke[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke03);
		bm_smoke[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke04);
		bm_smoke[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke05);
		bm_smoke[5] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke06);
		bm_smoke[6] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke07);
		bm_smoke[7] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke08);
		bm_smoke[8] = BitmapFactory.decodeResource(getResources(),
				R.drawable.smoke09);

		bm_bomb[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.bomb1);
		bm_bomb[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.bomb2);
		bm_bomb[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.bomb3);
		bm_bomb[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.bomb4);

		menu = BitmapFactory.decodeResource(getResources(), R.drawable.menu);
		start = BitmapFactory.decodeResource(getResources(), R.drawable.start);
		share = BitmapFactory.decodeResource(getResources(), R.drawable.share);
		draw = BitmapFactory.decodeResource(getResources(), R.drawable.draw);
		wind = BitmapFactory.decodeResource(getResources(), R.drawable.wind);

		mThread = new DrawThread(mHolder);
		mThread.SizeChange(getWidth(), getHeight());
		mThread.start();
	}

	/**
	 * Teardown order matters: the draw thread is stopped and joined first, so no frame can touch a
	 * bitmap after it is recycled. The join is retried until it succeeds.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		mThread.bExit = true;
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (Exception e) {
			}
		}

		// The reader and the player are released here and brought back by surfaceCreated.
		m_AudioReader.stopReader();
		
		if(audio_play != null)
		{
			audio_play.stop();
			audio_play.release();
			audio_play = null;
		}

		for (int i = 0; i < 5; i++) {
			bm_candle[i].recycle();
			bm_candle[i] = null;
			bm_balloons[i].recycle();
			bm_balloons[i] = null;
			bm_heart[i].recycle();
			bm_heart[i] = null;
			bm_light[i].recycle();
			bm_light[i] = null;
			bm_star[i].recycle();
			bm_star[i] = null;
			bm_twinkle[i].recycle();
			bm_twinkle[i] = null;
		}

		bm_bomb[0].recycle();
		bm_bomb[1].recycle();
		bm_bomb[2].recycle();
		bm_bomb[3].recycle();
		bm_bomb[0] = null;
		bm_bomb[1] = null;
		bm_bomb[2] = null;
		bm_bomb[3] = null;

		bm_smoke[0].recycle();
		bm_smoke[1].recycle();
		bm_smoke[2].recycle();
		bm_smoke[3].recycle();
		bm_smoke[4].recycle();
		bm_smoke[5].recycle();
		bm_smoke[6].recycle();
		bm_smoke[7].recycle();
		bm_smoke[8].recycle();
		bm_smoke[0] = null;
		bm_smoke[1] = null;
		bm_smoke[2] = null;
		bm_smoke[3] = null;
		bm_smoke[4] = null;
		bm_smoke[5] = null;
		bm_smoke[6] = null;
		bm_smoke[7] = null;
		bm_smoke[8] = null;

		bm_fire[0].recycle();
		bm_fire[1].recycle();
		bm_fire[2].recycle();
		bm_fire[3].recycle();
		bm_fire[0] = null;
		bm_fire[1] = null;
		bm_fire[2] = null;
		bm_fire[3] = null;

		menu.recycle();
		menu = null;
		start.recycle();
		start = null;
		share.recycle();
		share = null;
		draw.recycle();
		draw = null;
		wind.recycle();
		wind = null;

		cake_btm.recycle();
		cake_btm = null;
	}

	/**
	 * Passes the new size to the running thread; mThread is null before the first surface exists.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mThread != null) {
			mThread.SizeChange(width, height);
		}
	}

	/**
	 * True while a pinch or a drag is in progress. Either one hides the adView and layout and
	 * stops the menu from being drawn.
	 */
	boolean zoom_mode;
	boolean move_mode;

	/**
	 * Set by SizeChange to the centre of the surface.
	 */
	int rotateX, rotateY;
	float angle;
	float deltaAngle;
	float thisAngle;
	float FirstAngle;

	/**
	 * move_x and move_y are the committed shift of the view centre from the bitmap centre, in
	 * bitmap pixels. s_move holds the screen point where a drag started, and e_move holds the
	 * pending drag that frames add until it is committed.
	 */
	int move_x = 0;
	int move_y = 0;
	int s_move_x, s_move_y;
	int e_move_x, e_move_y;

	/**
	 * Handles events in three stages: a two-finger move is a pinch, a one-finger move is a drag,
	 * and ACTION_UP commits either one. A single-finger lift that ended no gesture is then handled
	 * as a tap according to screen_mode. The method always returns true, so the view keeps getting
	 * the rest of each gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int touchCount = event.getPointerCount();

		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;
		// Pointer coordinates are read only when exactly two fingers are down; otherwise they stay
		// 0.
		if (touchCount == 2) {
			x1 = (int) event.getX(0);
			y1 = (int) event.getY(0);
			x2 = (int) event.getX(1);
			y2 = (int) event.getY(1);
		}

		// Set when this lift ended a zoom or a real drag, so the same lift is not also taken as a
		// tap.
		boolean notouch = false;
		if ((touchCount == 2) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
			if (zoom_mode == false) {
				// A pinch starts only when both fingers are below the menu row. s_distance records
				// the finger distance at that moment as the baseline for the ratio.
				if ((y1 > m_button_y) && (y2 > m_button_y)) {
					zoom_mode = true;
					mCakeActivity.adView.setVisibility(View.INVISIBLE);
					mCakeActivity.layout.setVisibility(View.GONE);
					s_distance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
							* (y1 - y2));
				}
			} else {
				// ratio is the current finger distance over the starting one. The pinch is kept
				// only while the source window stays under twice the bitmap size in both axes.
				// Beyond that, the last kept part is folded into zoom and the distance
				// re-baselined, so zooming out stops at the limit. Example: screen 480, bitmap 600
				// wide, zoom 1: a ratio of 0.4 would need 1200 and is refused.
				double ratio = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
						* (y1 - y2))
						/ s_distance;
				int inner_size_x = (int) (m_screen_x / (zoom + ratio - 1));
				int inner_size_y = (int) (m_screen_y / (zoom + ratio - 1));

				if ((inner_size_x < cake_btm.getWidth() * 2)
						&& (inner_size_y < cake_btm.getHeight() * 2)) {
					e_zoom = ratio;
				} else {
					s_distance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
							* (y1 - y2));
					// Folds the pending ratio into zoom before re-baselining, so the zoom already
					// reached is kept.
					zoom = zoom + e_zoom - 1;
					e_zoom = 1;
				}
			}
		} else if ((touchCount == 1)
				&& (event.getAction() == MotionEvent.ACTION_MOVE)) {
			if (move_mode == true) {
				// Finger travel is divided by zoom to turn screen pixels into bitmap pixels. The
				// sign makes the picture follow the finger.
				int drag_x = (int) ((s_move_x - event.getX()) / zoom);
				int drag_y = (int) ((s_move_y - event.getY()) / zoom);

				// Size of the visible bitmap window at the current effective zoom, the same
				// formula run uses.
				int inner_size_x = (int) (m_screen_x / (zoom + e_zoom - 1));
				int inner_size_y = (int) (m_screen_y / (zoom + e_zoom - 1));

				int c_x = cake_btm.getWidth() / 2 + move_x + drag_x;
				int c_y = cake_btm.getHeight() / 2 + move_y + drag_y;

				// The drag is taken only if the window would still overlap the bitmap. Otherwise
				// e_move keeps its last accepted value and the picture stops at the edge.
				if ((cake_btm.getWidth() > (c_x - inner_size_x / 2))
						&& (cake_btm.getHeight() > (c_y - inner_size_y / 2))
						&& ((inner_size_x / 2 + c_x) > 0)
						&& ((inner_size_y / 2 + c_y) > 0)) {
					// A jump of at least m_screen_x / 5 from the last accepted drag, in either
					// axis, cancels the drag and drops it. On a 480-wide screen the limit is 96.
					if ((Math.abs(e_move_x - drag_x) < (m_screen_x / 5))
							&& (Math.abs(e_move_y - drag_y) < (m_screen_x / 5))) {
						e_move_x = drag_x;
						e_move_y = drag_y;
					} else {
						move_mode = false;
						mCakeActivity.adView.setVisibility(View.VISIBLE);
						mCakeActivity.layout.setVisibility(View.VISIBLE);
						e_move_x = 0;
						e_move_y = 0;
					}
				}
			} else {
				// A drag starts only below the menu row. Returning at once keeps this first move
				// from being handled any further.
				if ((int) event.getY() > m_button_y) {
					move_mode = true;
					mCakeActivity.adView.setVisibility(View.INVISIBLE);
					mCakeActivity.layout.setVisibility(View.GONE);
					s_move_x = (int) event.getX();
					s_move_y = (int) event.getY();
					return true;
				}
			}
		}
		// Lifting a finger ends whichever gesture is running and saves its result.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (zoom_mode == true) {
				zoom_mode = false;
				mCakeActivity.adView.setVisibility(View.VISIBLE);
				mCakeActivity.layout.setVisibility(View.VISIBLE);
				// Commits the pinch and saves only the zoom.
				zoom = zoom + e_zoom - 1;
				e_zoom = 1;
				notouch = true;
				SharedPreferences prefs = mCakeActivity
						.getSharedPreferences("PrefName",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putFloat("biul", (float) zoom);
				editor.commit();
			}

			if (move_mode == true) {
				move_mode = false;
				mCakeActivity.adView.setVisibility(View.VISIBLE);
				mCakeActivity.layout.setVisibility(View.VISIBLE);
				// A drag of 8 bitmap pixels or less is dropped, and notouch stays false, so the
				// lift still counts as a tap. Example: e_move of (5, 6) has length 7.8 and is
				// discarded.
				if (Math.sqrt(e_move_x * e_move_x + e_move_y * e_move_y) > 8) {
					move_x += e_move_x;
					move_y += e_move_y;
					e_move_x = 0;
					e_move_y = 0;
					notouch = true;
					SharedPreferences prefs = mCakeActivity
							.getSharedPreferences("PrefName",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("move_x", move_x);
					editor.putInt("move_y", move_y);
					editor.commit();
				} else {
					e_move_x = 0;
					e_move_y = 0;
				}
			}
		}

		// Tap handling locks mHolder, the same lock the draw thread holds for a whole frame, so
		// state never changes in the middle of a frame.
		if (touchCount == 1) {
			if ((notouch == false)
					&& (event.getAction() == MotionEvent.ACTION_UP)) {
				synchronized (mHolder) {
					// The reader is stopped while the click sound starts and is then restarted
					// with a new listener.
					m_AudioReader.stopReader();
					pool.play(click, 1, 1, 0, 0, 1);
					startRecording();

					if (screen_mode == 1) {

						// The menu row is split into a sixth, a sixth, and then ninths, with
						// integer division. On a 480-wide screen the bounds are 80, 160, 212, 265,
						// 318, 371, 424 and 477. A tap exactly on a bound, or at x 477 to 479,
						// matches no button.
						if (((int) event.getY() > 0)
								&& ((int) event.getY() < m_button_y)) {
							if (((int) event.getX() > 0)
									&& ((int) event.getX() < m_screen_x / 6)) {
								CakeStyleDef = true;
								m_cake_num = m_cake_num + 1;
								if (m_cake_num > 17) {
									m_cake_num = 0;
								}

								// A new cake resets the view: zoom is set to cover the screen, as
								// in readselect, and the offset goes back to the centre.
								select_cake();
								double rat_x = (double) m_screen_x
										/ cake_btm.getWidth();
								double rat_y = (double) m_screen_y
										/ cake_btm.getHeight();
								double max_rat = Math.max(rat_x, rat_y);

								zoom = max_rat;
								move_x = 0;
								move_y = 0;

								writeselect();
								return true;

							} else if (((m_screen_x / 6) * 1 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 6) * 2)) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								// Opens the system picker for any image under request code
								// GET_PICTURE.
								mCakeActivity.startActivityForResult(intent, GET_PICTURE);
								return true;
							} else if (((m_screen_x / 6) * 2 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 4)) {
								// Only the index moves here; the player is rebuilt by select_music
								// the next time music is played.
								MusicStyleDef = true;
								m_music_num = m_music_num + 1;
								if (m_music_num > 4) {
									m_music_num = 0;
								}
								writeselect();
								return true;
							} else if (((m_screen_x / 9) * 4 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 5)) {
								Intent mintent = new Intent(mCakeActivity,
										Mp3ListsActivity.class);
								mCakeActivity.startActivity(mintent);
								return true;
							} else if (((m_screen_x / 9) * 5 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 6)) {
								// Both branches call select_music, which stops any current
								// playback first. So a tap while playing stops the music, and a
								// tap while stopped starts the chosen tune.
								if (audio_play.isPlaying() == true) {
									select_music();
								} else {
									select_music();
									audio_play.start();
								}
								return true;
							} else if (((m_screen_x / 9) * 6 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 7)) {
								Intent mintent = new Intent(mCakeActivity,
										EventActivity.class);
								mCakeActivity.startActivity(mintent);
								return true;
							} else if (((m_screen_x / 9) * 7 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 8)) {
								// Cycles the size for new candles 1, 2, 3, 4, 5, 1; candles
								// already placed keep their own size.
								m_candle_size = m_candle_size + 1;
								if (m_candle_size > 5) {
									m_candle_size = 1;
								}
								return true;
							} else if (((m_screen_x / 9) * 8 < (int) event.getX())
									&& ((int) event.getX() < (m_screen_x / 9) * 9)) {
								// Removes every candle, clearing all five lists so they stay the
								// same length, and saves the empty list.
								candle_x.clear();
								candle_y.clear();
								candle_kind.clear();
								candle_size.clear();
								candle_smoke.clear();
								writeselect();
								return true;
							}
						}

						// Bottom strip between m_screen_y - 2 * m_button_y and m_screen_y -
						// m_button_y, with x bounds scaled from a 480-wide layout: draw 80-160,
						// start 160-320 and share 320-400 on a 480-wide screen. These are the same
						// rectangles run draws.
						if (((m_screen_x - m_screen_x * 400 / 480) < (int) event
								.getX())
								&& ((int) event.getX() < (m_screen_x - m_screen_x * 320 / 480))
								&& ((m_screen_y - m_button_y * 2) < (int) event
										.getY())
								&& ((int) event.getY() < (m_screen_y - m_button_y))) {
							// Asks the user first and opens a store details page with ACTION_VIEW
							// only on Yes.
							AlertDialog.Builder adialog = new AlertDialog.Builder(
									mCakeActivity);
							adialog.setTitle("Information");
							adialog.setMessage(R.string.drawmessage);
							adialog.setNeutralButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent marketLaunch = new Intent(
													Intent.ACTION_VIEW);
											marketLaunch.setData(Uri
													.parse("market://details?id=rhpa.DrawPicture"));
											mCakeActivity
													.startActivity(marketLaunch);
										}
									});
							adialog.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							adialog.show();
							return true;
						} else if (((m_screen_x - m_screen_x * 320 / 480) < (int) event
								.getX())
								&& ((int) event.getX() < (m_screen_x - m_screen_x * 160 / 480))
								&& ((m_screen_y - m_button_y * 2) < (int) event
										.getY())
								&& ((int) event.getY() < (m_screen_y - m_button_y))) {
							// Start: hides the overlays, relights every candle, enters mode 2 and
							// plays the tune. onCom moves to mode 3 when the song ends.
							mCakeActivity.adView.setVisibility(View.INVISIBLE);
							mCakeActivity.layout.setVisibility(View.GONE);
							
							for (int idx = 0; idx < candle_x.size(); idx++) {
								candle_smoke.set(idx, 10);
							}
							screen_mode = 2;
							select_music();
							audio_play.start();
							return true;
						} else if (((m_screen_x - m_screen_x * 160 / 480) < (int) event
								.getX())
								&& ((int) event.getX() < (m_screen_x - m_screen_x * 80 / 480))
								&& ((m_screen_y - m_button_y * 2) < (int) event
										.getY())
								&& ((int) event.getY() < (m_screen_y - m_button_y))) {
							AlertDialog.Builder adialog = new AlertDialog.Builder(
									mCakeActivity);
							adialog.setTitle("Information");
							adialog.setMessage(R.string.sharemessage);
							adialog.setNeutralButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent marketLaunch = new Intent(
													Intent.ACTION_VIEW);
											marketLaunch.setData(Uri
													.parse("market://details?id=rhpa.PhotoMessage"));
											mCakeActivity
													.startActivity(marketLaunch);
										}
									});
							adialog.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							adialog.show();
							return true;
						} else {
							// Any other tap in mode 1 either removes the first candle within
							// m_screen_x / 25 of the tap (19 pixels on a 480-wide screen) or adds
							// a lit candle there. The kind and size are the current menu choice,
							// and the position is in screen pixels, so candles do not move with
							// zoom or drag.
							for (int idx = 0; idx < candle_x.size(); idx++) {
								int x = candle_x.get(idx).intValue();
								int y = candle_y.get(idx).intValue();

								if (Math.sqrt(((int) event.getX() - x)
										* ((int) event.getX() - x)
										+ ((int) event.getY() - y)
										* ((int) event.getY() - y)) < m_screen_x / 25) {
									candle_x.remove(idx);
									candle_y.remove(idx);
									candle_kind.remove(idx);
									candle_size.remove(idx);
									candle_smoke.remove(idx);

									writeselect();
									return true;
								}
							}
							candle_x.add((int) event.getX());
							candle_y.add((int) event.getY());
							candle_kind.add(m_candle_num);
							candle_size.add(m_candle_size);
							candle_smoke.add(10);

							writeselect();
						}
					}

					// A tap while the song plays skips straight to fireworks. A tap in mode 3
					// relights the candles and starts fireworks. A tap during fireworks clears the
					// bursts and returns to mode 1.
					if (screen_mode == 2) {
						mCakeActivity.adView.setVisibility(View.VISIBLE);
						mCakeActivity.layout.setVisibility(View.VISIBLE);
						
						screen_mode = 4;
						select_music();
						audio_play.start();
					} else if (screen_mode == 3) {
						for (int idx = 0; idx < candle_x.size(); idx++) {
							candle_smoke.set(idx, 10);
						}
						screen_mode = 4;
						select_music();
						audio_play.start();
					} else if (screen_mode == 4) {
						bomb_x.clear();
						bomb_y.clear();
						bomb_size.clear();
						bomb_kind.clear();
						screen_mode = 1;
					}
				}
			}
		}
		return true;
	}

	AudioReader m_AudioReader;

	/**
	 * Starts the reader with 8000 and a 256-sample block. Each block's listener copies it into db,
	 * where checkBlowing picks it up after the next frame.
	 */
	public void startRecording() {

		m_AudioReader.startReader(8000, selectsize + 1, new AudioReader.Listener() {
			public final void onReadComplete(short[] sdata) {
				for (int i = 0; i < selectsize + 1; i++)
					db[i] = sdata[i];
			}

			public void CloseComplete() {
			}

			public void onReadError(int error) {
			}
		});
	}

	/**
	 * Scores loudness as the mean absolute difference between neighbouring samples over db[0] to
	 * db[128]. Example: samples alternating 0 and 1000 give 1000. Blowing counts when at least 8
	 * of ring slots 0 to 11 are over 600. At most one lit candle is put out per call, and only
	 * while music is stopped.
	 */
	public void checkBlowing() {
		if(db != null){
			double gap = 0;
			for (int i = 0; i < 128; i++) {
				gap = gap + Math.abs(db[i] - db[i + 1]);
			}
			gap = gap / 128;
			now_db = (int) gap;

			// The index moves before the write, so slots are filled 1, 2 … 19, 0, 1 and so on.
			bef_db_count = bef_db_count + 1;
			if (bef_db_count > 19)
				bef_db_count = 0;
			bef_db[bef_db_count] = now_db;

			int big_noise = 0;
			boolean noise = true;
			for (int i = 0; i < 12; i++) {
				if (bef_db[i] > 600) {
					big_noise++;
				}
			}

			if (big_noise < 8) {
				noise = false;
			}

			if (screen_mode != 2) {
				// any_lit is true while at least one candle still has value 10 (lit).
				boolean any_lit = false;
				for (int idx = 0; idx < candle_x.size(); idx++) {
					if (candle_smoke.get(idx).intValue() == 10) {
						any_lit = true;
					}
				}

				// In mode 3, once every candle is out, the candles are relit and fireworks start
				// with the ending tune.
				if ((screen_mode == 3) && (any_lit == false)) {
					for (int idx = 0; idx < candle_x.size(); idx++) {
						candle_smoke.set(idx, 10);
					}
					screen_mode = 4;
					select_music();
					audio_play.start();

				} else if ((noise == true) && (any_lit == true)) {
					if ((audio_play != null)
							&& (audio_play.isPlaying() == false)) {
						boolean change_ok = false;
						// This loop ends only because any_lit guarantees a candle with value 10.
						// With an empty list any_lit stays false and the loop is never entered,
						// so Math.random() * 0 never indexes an empty list.
						while (change_ok == false) {
							int idx = (int) (Math.random() * candle_smoke
									.size());
							if (candle_smoke.get(idx).intValue() == 10) {
								// Setting 9 starts the smoke countdown that run steps down to 0.
								candle_smoke.set(idx, 9);
								change_ok = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parallel lists: index i in each one describes the same candle, so every add and remove
	 * touches all five.
	 */
	ArrayList<Integer> candle_x = new ArrayList<Integer>();
	ArrayList<Integer> candle_y = new ArrayList<Integer>();
	ArrayList<Integer> candle_size = new ArrayList<Integer>();
	ArrayList<Integer> candle_kind = new ArrayList<Integer>();
	ArrayList<Integer> candle_smoke = new ArrayList<Integer>(); // 10:lit 1-9:smoke frame 0:out

	/**
	 * Fireworks bursts in parallel lists; a burst's size grows each frame until it is removed.
	 */
	ArrayList<Integer> bomb_size = new ArrayList<Integer>();
	ArrayList<Integer> bomb_kind = new ArrayList<Integer>();
	ArrayList<Integer> bomb_x = new ArrayList<Integer>();
	ArrayList<Integer> bomb_y = new ArrayList<Integer>();

	/**
	 * Lock shared by the draw thread and tap handling.
	 */
	SurfaceHolder mHolder;

	/**
	 * Repaints until bExit is set. Each frame locks mHolder, draws the cake, menu, candles and
	 * effects, posts the canvas and then scores the audio.
	 */
	class DrawThread extends Thread {
		SurfaceHolder mHolder;
		boolean bExit;

		DrawThread(SurfaceHolder Holder) {
			mHolder = Holder;
			bExit = false;
		}

		/**
		 * The screen fields come from the display metrics and ignore the arguments; only the
		 * rotation centre uses the surface size. Example: width 480 gives m_button_y = 480 * 78 /
		 * 492 = 76.
		 */
		public void SizeChange(int Width, int Height) {
			DisplayMetrics metrics = new DisplayMetrics();
			mCakeActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			m_screen_x = metrics.widthPixels;
			m_screen_y = metrics.heightPixels;

			m_button_y = m_screen_x * 78 / 492;

			rotateX = Width / 2;
			rotateY = Height / 2;
		}

		public void run() {
			while (!bExit) {
				// init
				if (isFirst == true) {
					isFirst = false;
					readselect();
				}

				m_timer = m_timer + 1;
				if (m_timer >= selectsize) {
					m_timer = 0;
				}

				synchronized (mHolder) {
					Canvas canvas = mHolder.lockCanvas();
					// A null canvas ends the thread; no frames are drawn until a new surface
					// starts a new thread.
					if (canvas == null)
						return;

					// bExit may be set while this thread waits for the canvas, so it is checked
					// again and the canvas posted before leaving.
					if (bExit) {
						mHolder.unlockCanvasAndPost(canvas);
						return;
					}

					Paint m_paint = new Paint();
					m_paint.setAntiAlias(true);
					m_paint.setFilterBitmap(true);
					m_paint.setDither(true);

					// default
					m_paint.setColor(0xFFAAAAAA);
					m_paint.setStyle(Paint.Style.FILL_AND_STROKE);

					// Cake
					int inner_size_x = (int) (m_screen_x / (zoom + e_zoom - 1));
					int inner_size_y = (int) (m_screen_y / (zoom + e_zoom - 1));

					int c_x = cake_btm.getWidth() / 2 + move_x + e_move_x;
					int c_y = cake_btm.getHeight() / 2 + move_y + e_move_y;

					// When the window runs past the bitmap edge, grey is filled first so the
					// uncovered area is not left holding old pixels.
					if (((c_x - inner_size_x / 2) < 0)
							|| ((c_y - inner_size_y / 2) < 0)
							|| ((inner_size_x / 2 + c_x) > cake_btm.getWidth())
							|| ((inner_size_y / 2 + c_y) > cake_btm.getHeight())) {
						canvas.drawRect(new Rect(0, 0, m_screen_x, m_screen_y),
								m_paint);
					}

					canvas.drawBitmap(
							cake_btm,
							new Rect(c_x - inner_size_x / 2, c_y
									- inner_size_y / 2, inner_size_x / 2 + c_x,
									inner_size_y / 2 + c_y), new Rect(0, 0,
									m_screen_x, m_screen_y), m_paint);

					// The menu and buttons are drawn only in ready mode and when no pinch or drag
					// is running.
					if ((screen_mode == 1) && (zoom_mode == false)
							&& (move_mode == false)) {
						canvas.drawBitmap(
								menu,
								null,
								new Rect(0, 0, m_screen_x, m_button_y), m_paint);
						// A small bar drawn on the menu while music is playing.
						if ((audio_play != null)
								&& (audio_play.isPlaying() == true)) {
							m_paint.setColor(0xFFFDFDFD);
							m_paint.setStyle(Paint.Style.FILL);

							canvas.drawRect(new Rect(m_screen_x * 288 / 480,
									m_button_y * 61 / 100, m_screen_x * 300
											/ 480, m_button_y * 77 / 100),
									m_paint);
						}

						canvas.drawBitmap(
								draw,
								null,
								new Rect(m_screen_x - m_screen_x * 400 / 480,
										m_screen_y - m_button_y * 2,
										m_screen_x - m_screen_x * 320 / 480,
										m_screen_y - m_button_y), m_paint);
						canvas.drawBitmap(
								start,
								null,
								new Rect(m_screen_x - m_screen_x * 320 / 480,
										m_screen_y - m_button_y * 2,
										m_screen_x - m_screen_x * 160 / 480,
										m_screen_y - m_button_y), m_paint);
						canvas.drawBitmap(
								share,
								null,
								new Rect(m_screen_x - m_screen_x * 160 / 480,
										m_screen_y - m_button_y * 2,
										m_screen_x - m_screen_x * 80 / 480,
										m_screen_y - m_button_y), m_paint);

						// Preview size grows with m_candle_size; on a 480-wide screen with size 2
						// it is 10 * 74 / 64 = 11.
						int size = (m_screen_x / 48)
								* (64 + (m_candle_size - 1) * 10) / 64;
						if ((m_candle_num >= 0) && (m_candle_num < 5)) {
							// The plain candle preview uses a fixed crop of its bitmap; the other
							// kinds draw the whole bitmap.
							canvas.drawBitmap(bm_candle[m_candle_num],
									new Rect(0, 30, 20, 80), new Rect(
											m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}
						if ((5 <= m_candle_num) && (m_candle_num < 10)) {
							canvas.drawBitmap(bm_balloons[m_candle_num - 5],
									null, new Rect(m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}
						if ((10 <= m_candle_num) && (m_candle_num < 15)) {
							canvas.drawBitmap(bm_heart[m_candle_num - 10], null,
									new Rect(m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}
						if ((15 <= m_candle_num) && (m_candle_num < 20)) {
							canvas.drawBitmap(bm_light[m_candle_num - 15], null,
									new Rect(m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}
						if ((20 <= m_candle_num) && (m_candle_num < 25)) {
							canvas.drawBitmap(bm_star[m_candle_num - 20], null,
									new Rect(m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}
						if ((25 <= m_candle_num) && (m_candle_num < 30)) {
							canvas.drawBitmap(bm_twinkle[m_candle_num - 25],
									null, new Rect(m_screen_x * 454 / 480 - size,
											m_button_y * 0 / 40, m_screen_x * 454 / 480
													+ size, m_button_y * 18 / 40),
									m_paint);
						}

						// Each label is drawn twice, a black stroked pass and then a yellow fill
						// on top, which outlines the text.
						m_paint.setTextSize(m_screen_x / 28);
						m_paint.setStrokeWidth(2);
						m_paint.setTextAlign(Paint.Align.CENTER);
						m_paint.setColor(0xFF000000);
						m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
						String cakestr = "";
						String musicstr = "";

						if (MusicStyleDef == true) {
							if (m_music_num == 0) {
								musicstr = "Birthday";
							}
							if (m_music_num == 1) {
								musicstr = "생일";
							}
							if (m_music_num == 2) {
								musicstr = "Event";
							}
							if (m_music_num == 3) {
								musicstr = "Christmas";
							}
							if (m_music_num == 4) {
								musicstr = "Comic";
							}
						} else {
							musicstr = "User Select";
						}
						if (CakeStyleDef == true) {
							cakestr = "Num:"
									+ Integer.toString(m_cake_num + 1);
						} else {
							cakestr = "User Select";
						}
						canvas.drawText(cakestr, m_screen_x / 9 * 20 / 10,
								m_button_y * 14 / 40, m_paint);
						canvas.drawText(musicstr, m_screen_x / 9 * 51 / 10,
								m_button_y * 14 / 40, m_paint);
						canvas.drawText(
								"Size:" + Integer.toString(m_candle_size),
								m_screen_x / 9 * 78 / 10, m_button_y * 14 / 40,
								m_paint);

						m_paint.setColor(0xFFFFFF00);
						m_paint.setStyle(Paint.Style.FILL);
						canvas.drawText(cakestr, m_screen_x / 9 * 20 / 10,
								m_button_y * 14 / 40, m_paint);
						canvas.drawText(musicstr, m_screen_x / 9 * 51 / 10,
								m_button_y * 14 / 40, m_paint);
						canvas.drawText(
								"Size:" + Integer.toString(m_candle_size),
								m_screen_x / 9 * 78 / 10, m_button_y * 14 / 40,
								m_paint);
					}

					m_paint.setColor(0xFF0000FF);
					// Draws every candle at its saved screen point. Size grows 15/60 of a unit per
					// step; with a unit of 10 (480 wide), sizes 1, 2 and 5 give 7, 10 and 17.
					for (int idx = 0; idx < candle_x.size(); idx++) {
						int x = candle_x.get(idx).intValue();
						int y = candle_y.get(idx).intValue();

						int i = m_screen_x / 48;
						int size = i * (60 + (candle_size.get(idx).intValue() - 2) * 15) / 60;

						// Triangle wave from 0 up to 255 and back. Example: m_timer 15 gives 300,
						// reflected to 210.
						int temp = (m_timer * 20) % 512;
						if (temp > 255) {
							temp = temp - (temp - 255) * 2;
						}

						// In ready mode each candle gets a pulsing oval around its base, as wide
						// as the tap radius used for removal.
						if (screen_mode == 1) {
							m_paint.setColor(0xFFFF0000 + temp * 256);
							m_paint.setStyle(Paint.Style.STROKE);
							m_paint.setStrokeWidth(3);
							canvas.drawOval(new RectF(x - m_screen_x / 25, y
									- m_screen_x / 50, m_screen_x / 25 + x,
									m_screen_x / 50 + y), m_paint);
						}

						// Later kinds lower the alpha, so it is reset for every candle.
						m_paint.setAlpha(255);
						if ((candle_kind.get(idx).intValue() >= 0)
								&& (candle_kind.get(idx).intValue() < 5)) {
							// The candle is drawn with its base at (x, y) and a height of 10 *
							// size.
							canvas.drawBitmap(
									bm_candle[candle_kind.get(idx).intValue()],
									null, new Rect(x - size, y - size * 10, x
											+ size, y), m_paint);

							// Fire, rotate, Smoke
							int rotate_wind = 0;
							int fire_kind = 0;

							i = m_screen_x / 48;
							size = i * (60 + (candle_size.get(idx).intValue() - 2) * 15) / 60;

							// Above 1000 the flame uses frames 1 to 3 and tilts at random.
							// Example: now_db 1200 gives a tilt of -2 to 1 degrees while music
							// plays and -6 to 5 while it is stopped. Otherwise frames 0 or 1 are
							// used and there is no tilt.
							if (now_db > 1000) {
								fire_kind = (int) (Math.random() * 3) + 1;
								if (audio_play.isPlaying() == true) {
									rotate_wind = (int) (Math.random()
											* ((double) now_db / 300))
											- now_db / 600;
								} else {
									rotate_wind = (int) (Math.random()
											* ((double) now_db / 100))
											- now_db / 200;
								}
							} else {
								fire_kind = (int) (Math.random() * 2);
							}
							int canvas_rotate_x = rotate_x;
							// Rotates around the flame point at y - 9.5 * size; the matching
							// rotate below undoes it so later drawing is not tilted.
							canvas.rotate(canvas_rotate_x + rotate_wind, x, y
									- size * 95 / 10);
							// Values 1 to 9 draw smoke frame value - 1 and step down once every
							// third frame. At 0 the candle stays out in modes 2 and 3 and is relit
							// at once in modes 1 and 4.
							if (candle_smoke.get(idx).intValue() != 10) {

								if (candle_smoke.get(idx).intValue() != 0) {
									canvas.drawBitmap(
											bm_smoke[candle_smoke.get(idx)
													.intValue() - 1],
											null,
											new Rect(x - size * 3, y - size
													* 14, size * 3 + x, y - size
													* 5), m_paint);
									if ((m_timer % 3) == 1) {
										candle_smoke.set(idx,
												candle_smoke.get(idx)
														.intValue() - 1);
									}
								} else if ((screen_mode == 1)
										|| (screen_mode == 4)) {
									candle_smoke.set(idx, 10);
								}
							} else {
								canvas.drawBitmap(bm_fire[fire_kind], null,
										new Rect(x - size * 2, y - size * 14, size * 2+ x,
												y - size * 9), m_paint);
							}

							canvas.rotate(-canvas_rotate_x - rotate_wind, x, y
									- size * 95 / 10);
						}

						// Balloons bob upward by up to 12 pixels with the pulse.
						if ((5 <= candle_kind.get(idx).intValue())
								&& (candle_kind.get(idx).intValue() < 10)) {
							canvas.drawBitmap(
									bm_balloons[candle_kind.get(idx).intValue() - 5],
									null, new Rect(x - size * 2, y - size * 6
											- temp / 20, size * 2 + x, size * 2
											+ y - temp / 20), m_paint);
						}

						// Hearts grow by up to 12 pixels on each side with the pulse.
						if ((10 <= candle_kind.get(idx).intValue())
								&& (candle_kind.get(idx).intValue() < 15)) {
							canvas.drawBitmap(
									bm_heart[candle_kind.get(idx).intValue() - 10],
									null, new Rect(x - size * 2 - temp / 20, y
											- size * 5 - temp / 20, size * 2 + x
											+ temp / 20, y - size * 1 + temp
											/ 20), m_paint);
						}

						// Each candle's phase is shifted by 128, so neighbouring lights, stars and
						// twinkles fade out of step.
						int temp2 = (m_timer * 20 + idx * 128) % 512; // timing
						if (temp2 > 255) {
							temp2 = temp2 - (temp2 - 255) * 2;
						}

						if ((15 <= candle_kind.get(idx).intValue())
								&& (candle_kind.get(idx).intValue() < 20)) {
							m_paint.setAlpha(255 - temp2);
							canvas.drawBitmap(
									bm_light[candle_kind.get(idx).intValue() - 15],
									null, new Rect(x - size * 3, y - size * 6,
											size * 3 + x, y), m_paint);
						}

						if ((20 <= candle_kind.get(idx).intValue())
								&& (candle_kind.get(idx).intValue() < 25)) {
							m_paint.setAlpha(255 - temp2);
							canvas.drawBitmap(
									bm_star[candle_kind.get(idx).intValue() - 20],
									null, new Rect(x - size * 2, y - size * 7, size * 2 + x,
											size * 1 + y), m_paint);
						}

						if ((25 <= candle_kind.get(idx).intValue())
								&& (candle_kind.get(idx).intValue() < 30)) {
							m_paint.setAlpha(255 - temp2);
							canvas.drawBitmap(
									bm_twinkle[candle_kind.get(idx).intValue() - 25],
									null, new Rect(x - size * 3, y - size * 6, size * 3 + x, y),
									m_paint);
						}
					}

					// Wind hint shown in ready and finished modes; it pulses twice as fast as the
					// candles, fading and rising together.
					if ((screen_mode == 1) || (screen_mode == 3)) {

						int temp = (m_timer * 40) % 512;
						if (temp > 255) {
							temp = temp - (temp - 255) * 2;
						}
						m_paint.setAlpha(255 - temp);

						canvas.drawBitmap(wind, null, new Rect(
								m_screen_x * 160 / 480, m_screen_y * 640 / 800
										- (temp / 10), m_screen_x * 240 / 480,
								m_screen_y * 740 / 800 - (temp / 10)), m_paint);
					}

					// Fireworks: every 12th frame a burst of random kind is added at a random
					// point with the bomb sound. Each burst starts at m_screen_x / 80 and grows by
					// m_screen_x / 40 per frame. On 480 wide it starts at 6, grows by 12 and
					// passes 360 after 30 frames.
					if (screen_mode == 4) {
						if (m_timer % 12 == 1) {
							m_AudioReader.stopReader();
							pool.play(bomb, 1, 1, 0, 0, 1);
							startRecording();

							bomb_size.add(m_screen_x / 80);
							bomb_kind.add((int) (Math.random() * 4));
							bomb_x.add((int) (Math.random() * m_screen_x));
							bomb_y.add((int) (Math.random() * m_screen_y));
						}

						for (int idx = 0; idx < bomb_x.size(); idx++) {
							int size = bomb_size.get(idx).intValue();
							if (size > m_screen_x * 3 / 4) {
								bomb_x.remove(idx);
								bomb_y.remove(idx);
								bomb_size.remove(idx);
								bomb_kind.remove(idx);
							}
						}
						for (int idx = 0; idx < bomb_x.size(); idx++) {
							int x = bomb_x.get(idx).intValue();
							int y = bomb_y.get(idx).intValue();
							int size = bomb_size.get(idx).intValue();

							// Fades as it grows: at size 360 on 480 wide, 360 * 255 / 480 = 191,
							// then * 4 / 3 = 254, so the alpha is 1.
							m_paint.setAlpha(255 - size * 255 / m_screen_x * 4 / 3);

							canvas.drawBitmap(bm_bomb[bomb_kind.get(idx).intValue()],
									null, new Rect(x - size, y - size, x + size, y + size),
									m_paint);

							bomb_size.set(idx, m_screen_x / 40 + size);
						}
					}
					// The canvas is posted before the audio is scored, and scoring still holds
					// mHolder, so a tap waits until it is done.
					mHolder.unlockCanvasAndPost(canvas);

					checkBlowing();
				}
				// Pauses DELAY ms between frames on top of drawing time.
				try {
					Thread.sleep(DELAY);
				} catch (Exception e) {
				}
			}
		}
	}

}
