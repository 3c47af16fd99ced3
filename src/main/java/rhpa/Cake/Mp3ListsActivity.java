/*
 * Lists every audio file in the device's external media store, and saves the one the user taps as
 * the music choice. onCreate runs one media query, copies each cursor row into a NotiDataSet and
 * shows the rows through NoticeAdapter. The item click listener reads the file path from that same
 * cursor by list position. It writes the path to the "PrefName" preferences and closes the
 * activity. A separate button opens a store details page through an ACTION_VIEW intent.
 */
package rhpa.Cake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Mp3ListsActivity extends Activity {
    private ArrayList<NotiDataSet> mDataList = new ArrayList<NotiDataSet>();
    ListView songlist;
    SoundPool pool;
    int click;
    private Cursor songcursor;
    private int path_column_index;
    int count;
    private NoticeAdapter mNoticeAdapter;
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, so these window calls come
        // first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.music);
        
        findViewById(R.id.soundeditbtn).setOnClickListener(mClickListener);
       
        String[] proj = { 	
    			MediaStore.Audio.Media._ID,
    			MediaStore.Audio.Media.ALBUM_ID,
    			MediaStore.Audio.Media.DATA,
    			MediaStore.Audio.Media.DISPLAY_NAME,    			 			        
    			MediaStore.Audio.Media.SIZE                                            
    			};
    	// managedQuery ties the cursor to the activity's lifecycle, and the cursor stays open
    	// because clicks read paths from it later. A null selection and sort order return all
    	// audio rows in the provider's default order.
    	songcursor = managedQuery( 
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
    			proj, 										//select columns
    			null, 										//where clause
    			null, 										//values for where clause
    			null 										//sort order
    			);
		count = songcursor.getCount();	
		
        // The adapter holds the same list object as mDataList, so rows added below show up without
        // a new adapter.
        mNoticeAdapter = new NoticeAdapter(this, R.layout.innerlist, mDataList);
		
		 songlist = findViewById(R.id.PhoneVideoList);
		  songlist.setAdapter(mNoticeAdapter);
		
		 songlist.setOnItemClickListener(songlistener); 
		int titleColumn = songcursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
		int filenameColumn=songcursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		int filesizeColumn=songcursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		// An empty library has no first row to read
		if (songcursor.moveToFirst()) {
			do {
				NotiDataSet data = new NotiDataSet();
				data.title = songcursor.getString(titleColumn);
				data.filename = songcursor.getString(filenameColumn);
				data.filesize = songcursor.getString(filesizeColumn);
				
				mDataList.add(data);
			} while (songcursor.moveToNext());
		}

		// Rows were added after setAdapter, so the list view has to be told that its data changed.
		mNoticeAdapter.notifyDataSetChanged(); 		
		
		//  Affect sound effect        
	     pool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);    
	     // The returned sound ID is what play() needs; the pool plays one stream at a time.
	     click = pool.load(this, R.raw.click, 1);
    }
    protected void onDestroy() {
        // Frees the SoundPool created in onCreate.
        pool.release();
        super.onDestroy();
    }
    View.OnClickListener mClickListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
        	Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        	marketLaunch.setData(Uri.parse("market://details?id=com.dandelionsoft.mp3edit"));
        	startActivity(marketLaunch);
            
        }
    };
    private AdapterView.OnItemClickListener songlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) 
		{
									
			System.gc();		
			pool.play(click, 1, 1, 0, 0, 1); 
			path_column_index = songcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			int titleColumn=songcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
    		int albumidColumn=songcursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);			 
           	// mDataList was filled in cursor order, so a list position is also the cursor row for
           	// that song.
           	songcursor.moveToPosition(position);									
			String filename = songcursor.getString(path_column_index);	//get pointed file path
			songcursor.getString(titleColumn);	//get pointed file name
			songcursor.getInt(albumidColumn);	//get pointed file album_id
             //======== Pass parameters ===================================
             SharedPreferences prefs=getSharedPreferences("PrefName", MODE_PRIVATE);
	  		 // commit() writes synchronously, so the path is stored before finish() returns
	  		 // control to the previous screen.
	  		 SharedPreferences.Editor editor=prefs.edit();	
	  		 editor.putString("MusicPath", filename);
	  		 editor.putBoolean("MusicStyleDef", false);
	  		 editor.commit();	 		 		 						  	
			 //===============
	  		 finish();
		} 
    };  
    
    public class NoticeAdapter extends ArrayAdapter<NotiDataSet> {
		private LayoutInflater m_oInflater;
		private ArrayList<NotiDataSet> mItems = null;
	    
		public NoticeAdapter(Context a_oContext, int a_nTextViewResourceId, ArrayList<NotiDataSet> aItems) {
			super(a_oContext, a_nTextViewResourceId, aItems);
			
		     mItems = aItems;
		     m_oInflater = LayoutInflater.from(a_oContext);
		}

		public View getView(int position, View a_oConvertView, ViewGroup a_oParent) {
			
			// mItems is the activity's mDataList, passed in through the constructor.
			NotiDataSet item = mItems.get(position);
			
		    ViewHolder viewHolder = null;
			// Rows are inflated only when there is no recycled view; a ViewHolder kept in the
			// view's tag saves repeated findViewById lookups.
			if (a_oConvertView == null) {

				a_oConvertView = m_oInflater.inflate(R.layout.innerlist, null);

				viewHolder = new ViewHolder();
				viewHolder.title = a_oConvertView.findViewById(R.id.title_text);
				viewHolder.size = a_oConvertView.findViewById(R.id.size_text); 
								
				a_oConvertView.setTag(viewHolder);
			}
			else 
			{				
				viewHolder = (ViewHolder) a_oConvertView.getTag();
			}
						
			viewHolder.title.setText(item.title);			
			// A row without a size shows "-", as a size of 0 does.
			viewHolder.size.setText(readableFileSize(item.filesize == null ? 0 : Long.parseLong(item.filesize)));
			
			return a_oConvertView;
		}
		/**
		 * Picks the largest 1024-based unit from the base-1024 logarithm. For example, 1536 gives
		 * 1.058, truncated to 1, so 1536/1024 formats as "1.5 KB". A size of 0 gives negative
		 * infinity, which casts to a negative int and returns "-". Sizes from 1 to 1023 stay in
		 * bytes.
		 */
		public String readableFileSize(long size) {
		    String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    if (digitGroups < 0)
		    {
		    	return "-";
		    }
		    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}

	    class ViewHolder {
	    	TextView title;
	    	TextView size;
	    }
	}
    /**
     * Holds one media row; filesize keeps the cursor's text form and is parsed to long only when
     * the row is drawn.
     */
    public class NotiDataSet {
    	public String title;
    	public String filename;
    	public String filesize;
    }
}
