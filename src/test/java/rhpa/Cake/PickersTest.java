/*
 * Checks the three pickers the main screen opens and how their results reach the next drawing
 * view: a photo through onActivityResult, a song through Mp3ListsActivity, and a decoration
 * through EventActivity, each saved to the shared preferences. Each test taps a menu zone, leaves
 * the main screen, drives the picker, then resumes and calls show to get the new view that reads
 * the saved choice. PhoneImages decodes real image files, and PhoneMedia answers content queries
 * from a MatrixCursor set by each test.
 */
package rhpa.Cake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The three pickers that the main screen opens: photo, song list and decorations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", shadows = PickersTest.PhoneImages.class)
public class PickersTest extends CakeScreenCase {
	/** Robolectric hands out a blank bitmap for any image; a phone decodes the file, or fails. */
	@Implements(MediaStore.Images.Media.class)
	public static class PhoneImages {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// openInputStream throws for a missing file, and decodeStream returns null for bytes
			// it cannot decode.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}


	/** Stands in for the phone's media library (authority "media"): answers every query with rows. */
	public static class PhoneMedia extends ContentProvider {
		/**
		 * This is static so a test can set it before the provider exists; every query gets this
		 * same cursor, whatever the uri, projection or selection.
		 */
		static MatrixCursor rows;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	void open() throws InterruptedException {
		Robolectric.setupContentProvider(PhoneMedia.class, "media");
		super.open();
	}

	@Test
	public void aPickedPhotoBecomesTheCakeAndACancelChangesNothing() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap blue = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
			blue.eraseColor(Color.BLUE);
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// One row whose DATA column is the photo's path, which onActivityResult stores.
		PhoneMedia.rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		PhoneMedia.rows.addRow(new Object[] { photo.getPath() });
		// The uri only needs the media authority, because PhoneMedia ignores the rest.
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		open();

		CakeStart.tap(view, 120, 30);
		// The photo request goes through startActivityForResult with GET_PICTURE, the code that
		// onActivityResult checks.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		assertEquals(SurfView.GET_PICTURE, request.requestCode);
		leave();
		// A cancelled result leaves CakePath unset.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, picked);
		assertFalse(CakeStart.prefs().contains("CakePath"));

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertEquals(photo.getPath(), CakeStart.prefs().getString("CakePath", ""));
		// Resuming builds a new view that loads CakePath, so the blue photo fills the centre.
		controller.resume();
		show();
		assertFalse(view.CakeStyleDef);
		assertEquals(Color.BLUE, holder.pixel(240, 400));
	}

	@Test
	public void aPhotoThatCannotBeLoadedFallsBackToTheFirstCake() throws Exception {
		// The path cannot be loaded, so the view falls back to CakeStyleDef true and cake 0
		// despite the saved 4.
		CakeStart.prefs().edit().putBoolean("CakeStyleDef", false).putString("CakePath", "/gone.png")
				.putInt("m_cake_num", 4).commit();
		open();
		assertTrue(view.CakeStyleDef);
		assertEquals(0, view.m_cake_num);
		assertEquals(Color.rgb(178, 34, 34), holder.pixel(240, 400)); // cake00
	}

	@Test
	public void aSongPickedFromThePhoneIsPlayed() throws Exception {
		PhoneMedia.rows = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE });
		// Sizes are given as strings: 1536 bytes shows as 1.5 KB, while 0 and null both show as a
		// dash.
		PhoneMedia.rows.addRow(new Object[] { 1, 1, "/sdcard/Music/a.mp3", "Song A", "1536" });
		PhoneMedia.rows.addRow(new Object[] { 2, 1, "/sdcard/Music/b.mp3", "Song B", "0" });
		PhoneMedia.rows.addRow(new Object[] { 3, 1, "/sdcard/Music/c.mp3", "Song C", null });
		open();

		CakeStart.tap(view, 238, 30);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Mp3ListsActivity.class.getName(), intent.getComponent().getClassName());
		leave();
		// The list is built with the same intent that the main screen sent.
		Mp3ListsActivity list = Robolectric.buildActivity(Mp3ListsActivity.class, intent).setup().get();
		ListView songs = list.findViewById(R.id.PhoneVideoList);
		// Rows are built straight from the adapter, without laying out the list.
		View row = songs.getAdapter().getView(0, null, songs);
		assertEquals("Song A", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.size_text)).getText().toString());
		View empty = songs.getAdapter().getView(1, null, songs);
		assertEquals("-", ((TextView) empty.findViewById(R.id.size_text)).getText().toString());
		View unknown = songs.getAdapter().getView(2, null, songs);
		assertEquals("-", ((TextView) unknown.findViewById(R.id.size_text)).getText().toString());

		// The edit button opens a store page for a sound editor.
		list.findViewById(R.id.soundeditbtn).performClick();
		assertEquals("market://details?id=com.dandelionsoft.mp3edit",
				shadowOf(list).getNextStartedActivity().getDataString());

		// Choosing the first row closes the list and sets MusicStyleDef to false, so the next view
		// plays a.mp3 from its path.
		songs.performItemClick(row, 0, 0);
		assertTrue(list.isFinishing());
		assertFalse(CakeStart.prefs().getBoolean("MusicStyleDef", true));

		controller.resume();
		show();
		CakeStart.tap(view, 291, 30); // Play
		assertTrue(SurfView.audio_play.isPlaying());
		assertEquals(DataSource.toDataSource("/sdcard/Music/a.mp3"), shadowOf(SurfView.audio_play).getDataSource());
	}

	@Test
	public void thePickedDecorationIsTheNextCandle() throws Exception {
		open();
		CakeStart.tap(view, 344, 30);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
		leave();
		EventActivity picker = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		CakeStart.ScreenHolder grid = new CakeStart.ScreenHolder();
		picker.mEventView.mHolder = grid;
		picker.mEventView.surfaceCreated(grid);
		grid.waitFrames(2); // the first frames come before the size
		// Grid positions are set by surfaceChanged: at width 480, candle_x at index 4 becomes 432.
		picker.mEventView.surfaceChanged(grid, PixelFormat.RGBA_8888, CakeStart.WIDTH, CakeStart.HEIGHT);
		assertEquals(432, picker.mEventView.candle_x.get(4), 0);
		picker.mEventView.surfaceDestroyed(grid); // and back from the background
		grid = CakeStart.show(picker.mEventView);
		grid.waitFrames(2);

		// A touch outside every cell neither finishes the picker nor saves m_candle_num.
		CakeStart.touch(picker.mEventView, MotionEvent.ACTION_DOWN, 96, 332); // between two cells
		assertFalse(picker.isFinishing());
		assertFalse(CakeStart.prefs().contains("m_candle_num"));

		// A touch inside a cell saves that decoration's number and finishes the picker at once, on
		// ACTION_DOWN.
		CakeStart.touch(picker.mEventView, MotionEvent.ACTION_DOWN, 336, 332); // row 3, column 4
		assertTrue(picker.isFinishing());
		assertEquals(13, CakeStart.prefs().getInt("m_candle_num", -1));
		picker.mEventView.surfaceDestroyed(grid);

		controller.resume();
		show();
		// The new view reads m_candle_num, so the next tapped candle uses kind 13.
		CakeStart.tap(view, 240, 400);
		assertEquals(Arrays.asList(13), view.candle_kind);
	}
}
