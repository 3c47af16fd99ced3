/*
 * Shows a chosen cake picture as a zoomed, panned background under a 5 by 6 grid of framed cells,
 * each holding an animated decoration. When a cell is tapped, it saves that cell's index as a
 * preference and closes the hosting activity. surfaceCreated decodes every bitmap and starts a
 * DrawThread; surfaceDestroyed stops that thread, waits for it and recycles the bitmaps. On its
 * first pass the thread calls readselect, which loads the background choice and view settings from
 * shared preferences and lays out 30 decorations from the current view size, then redraws in a
 * loop, sleeping DELAY milliseconds between frames. Drawing and touch handling take the same lock
 * on the surface holder.
 */
package rhpa.Cake;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;

class EventView extends SurfaceView implements SurfaceHolder.Callback {
	DrawThread mThread;
	/**
	 * Frames for each decoration row, indexed by the cell's kind minus the row's first kind, so
	 * kinds 5 to 9 use bm_balloons 0 to 4. All are decoded in surfaceCreated and recycled and
	 * nulled in surfaceDestroyed, so they hold bitmaps only while a draw thread can run.
	 */
	Bitmap[]  bm_candle= new Bitmap[5];
	Bitmap[]  bm_balloons= new Bitmap[5];
	Bitmap[]  bm_heart= new Bitmap[5];
	Bitmap[]  bm_light= new Bitmap[5];
	Bitmap[]  bm_star= new Bitmap[5];
	Bitmap[]  bm_twinkle= new Bitmap[5];
	/**
	 * Flame frames for the candle row; the draw loop picks only between the first two.
	 */
	Bitmap[]  bm_fire= new Bitmap[4];	
	/**
	 * Background picture, set by select_cake and recycled in surfaceDestroyed; every frame reads
	 * its width and height.
	 */
	Bitmap    cake_btm;
	/**
	 * Frame counter, advanced once per frame and reset to 0 on reaching selectsize, so it runs 0
	 * to 254 and drives the bob, pulse and fade of the decorations.
	 */
	int       m_timer	=0;	
	/**
	 * Current view size in pixels, set through DrawThread.SizeChange; drawing and the tap test
	 * split it into 5 equal columns and 6 equal rows with integer division.
	 */
	int 	 		m_screen_x	 	= 0;	
	int 	 		m_screen_y  	= 0;
	int             language        = 1;
	int             screen_mode     = 1 ;
	/**
	 * Must be set before the draw thread's first frame, since readselect reads preferences through
	 * it and a tap uses it to save and finish.
	 */
	EventActivity   mEventActivity  = null;
	int             m_cake_num      = 0;
	/**
	 * When true, m_cake_num picks a built-in picture; when false, CakePath names an image file to
	 * load instead.
	 */
	boolean         CakeStyleDef = true;
	String          CakePath     = "";
	int             m_music_num = 0;
	int             m_candle_num     = 0;
	int  		      	m_candle_size	   = 2; 	
	/**
	 * Milliseconds the draw thread sleeps after each frame.
	 */
	static final int	DELAY			= 20;
	static final int	selectsize		= 255;
	public static final int GET_PICTURE = 1;
	public static final int GET_AUDIO   = 2;
	/**
	 * Cleared by the draw thread just before its one readselect call, so the grid lists are built
	 * once per view; later surfaces see false and reload only the background.
	 */
	boolean isFirst = true; 
	/**
	 * Parallel lists with one entry per grid cell in row-major order: centre x, base y, size step
	 * and kind. readselect appends to them, so a second call would add a second set of 30 cells.
	 */
	ArrayList<Float> candle_x = new ArrayList<Float>();
	ArrayList<Float> candle_y = new ArrayList<Float>();
	ArrayList<Integer> candle_size = new ArrayList<Integer>();		
	ArrayList<Integer> candle_kind = new ArrayList<Integer>();
	Context mContext; 
	SoundPool pool; 
	int click; 
	/**
	 * zoom divides the screen size to get the part of the background shown, and move_x, move_y
	 * shift that part's centre in background pixels.
	 */
	double zoom;
	int	move_x;		
	int	move_y;
	SurfaceHolder mHolder;
	/**
	 * The one-stream SoundPool and the click sample id are kept for the tap sound in onTouchEvent.
	 */
	public EventView(Context context) {
		super(context);
		mContext = context; 
		pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		click = pool.load(mContext, R.raw.click, 1); 
		zoom = 1.0;
		move_x		=	0;		
		move_y		=	0;			
	    // 初始化holder  并设置自己为Callback    
	    mHolder = getHolder();    
	    mHolder.addCallback(this);	
	}
	/**
	 * Called by readselect once the choice fields are read, and by surfaceCreated for each later
	 * surface, because surfaceDestroyed recycles the picture.
	 */
	public void select_cake (){    
		if(!CakeStyleDef){
			if(cake_btm!=null){
				cake_btm.recycle();
				cake_btm=null;				
			}
			// The previous custom picture is recycled before loading; CakePath is taken as a plain
			// file path and decoded through the activity's content resolver.
			try {    
		        File file    = new File(CakePath);    
		        Uri uri      = Uri.fromFile(file);    
		        cake_btm = MediaStore.Images.Media.getBitmap(mEventActivity.getContentResolver(), uri);    	
			} catch(Exception e) {    
			        // Any failure reading the file switches to the built-in style and decodes
			        // cake00, so the draw loop still has a background.
			        e.printStackTrace();    
			        CakeStyleDef = true;
					m_cake_num = 1;	            
					cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake00);	           
			}		
		}else{
			// Numbers 0 to 17 each map to one built-in picture; any other number leaves cake_btm
			// as it was.
			if(m_cake_num==0){					
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake00);	
			}
	    	if(m_cake_num==1){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake01);	
			}
			if(m_cake_num==2){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake02);	
			}	
			if(m_cake_num==3){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake03);	
			}
			if(m_cake_num==4){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake04);	
			}	
			if(m_cake_num==5){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake05);	
			}	
			if(m_cake_num==6){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake06);	
			}	
			if(m_cake_num==7){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake07);	
			}	
			if(m_cake_num==8){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake08);	
			}
			if(m_cake_num==9){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake09);	
			}
			if(m_cake_num==10){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake10);	
			}	
			if(m_cake_num==11){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake11);	
			}	
			if(m_cake_num==12){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake12);	
			}	
			if(m_cake_num==13){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake13);	
			}	
			if(m_cake_num==14){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake14);	
			}
			if(m_cake_num==15){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake15);	
			}
			if(m_cake_num==16){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake16);	
			}	
			if(m_cake_num==17){
				cake_btm = BitmapFactory.decodeResource(getResources(),R.drawable.cake17);	
			}
		}
	}	
	/**
	 * Saves m_candle_num under the same preference file and key that a tap writes.
	 */
	public void writeselect(){  
		SharedPreferences pref = mEventActivity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);     
	    Editor editor = pref.edit();
	    editor.putInt("m_candle_num", m_candle_num);	
		editor.commit(); 
	}	
	/**
	 * Must run after the view size is known, since decoration positions are computed once here and
	 * are not recomputed when the size changes. Missing keys fall back to built-in picture 0, zoom
	 * 1 and no shift.
	 */
	public void readselect(){		
 	    SharedPreferences prefs = mEventActivity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);
	   	m_cake_num     		= prefs.getInt("m_cake_num",   		0);
		CakeStyleDef = prefs.getBoolean("CakeStyleDef", true);
		CakePath 	= prefs.getString("CakePath",""); 	
		zoom = prefs.getFloat("biul", 1);
		move_x      = prefs.getInt("move_x", 0);  		
		move_y      = prefs.getInt("move_y", 0); 	    
	    for(int idx_y=0;idx_y<6;idx_y++){
	    	for(int idx_x=0;idx_x<5;idx_x++){
	    		// Each x is a column centre: on a 480-wide view, 480/5 = 96, so the columns sit at
	    		// 48, 144, 240, 336 and 432.
	    		candle_x.add((float)(m_screen_x/5*idx_x + (m_screen_x/5/2) ));
	    		// The top row gets size step 1 and an offset of height/65*10 within its row, the
	    		// others step 4 and height/70*10; on an 800-high view row 0's base y is 120 and
	    		// row 1's is 133 + 110 = 243.
	    		if(idx_y==0){		    					
	    			candle_size.add(1);
	    			candle_y.add((float)(m_screen_y/6*idx_y + (m_screen_y/65*10) ));
	    		}else{					    					
	    			candle_size.add(4);
	    			candle_y.add((float)(m_screen_y/6*idx_y + (m_screen_y/70*10) ));
	    		}	    			    				    					    					
	    		// Kind equals the cell index, so each row holds one family of five variants:
	    		// candles 0 to 4, balloons 5 to 9, then hearts, lights, stars and twinkles.
	    		candle_kind.add(idx_y*5+idx_x);	    					    		
	    	}	    			    		
	    }
		// Loads the background only after CakeStyleDef, CakePath and m_cake_num have been read.
		select_cake ();  		  	
	}

	/**
	 * Runs for every new surface; it decodes all decoration bitmaps again because surfaceDestroyed
	 * recycled them.
	 */
	public void surfaceCreated(SurfaceHolder holder) {	       
		bm_candle[0] = BitmapFactory.decodeResource(getResources(),R.drawable.candle_1);
		bm_candle[1] = BitmapFactory.decodeResource(getResources(),R.drawable.candle_2);
	    bm_candle[2] = BitmapFactory.decodeResource(getResources(),R.drawable.candle_3); 
	    bm_candle[3] = BitmapFactory.decodeResource(getResources(),R.drawable.candle_4); 
	    bm_candle[4] = BitmapFactory.decodeResource(getResources(),R.drawable.candle_5); 
	    
	    bm_balloons[0] = BitmapFactory.decodeResource(getResources(),R.drawable.balloons1);
	    bm_balloons[1] = BitmapFactory.decodeResource(getResources(),R.drawable.balloons2);
	    bm_balloons[2] = BitmapFactory.decodeResource(getResources(),R.drawable.balloons3); 
	    bm_balloons[3] = BitmapFactory.decodeResource(getResources(),R.drawable.balloons4); 
	    bm_balloons[4] = BitmapFactory.decodeResource(getResources(),R.drawable.balloons5); 
	    
	    bm_heart[0] = BitmapFactory.decodeResource(getResources(),R.drawable.heart1); 
	    bm_heart[1] = BitmapFactory.decodeResource(getResources(),R.drawable.heart2); 
	    bm_heart[2] = BitmapFactory.decodeResource(getResources(),R.drawable.heart3); 
	    bm_heart[3] = BitmapFactory.decodeResource(getResources(),R.drawable.heart4); 
	    bm_heart[4] = BitmapFactory.decodeResource(getResources(),R.drawable.heart5); 
	    
	    bm_light[0] = BitmapFactory.decodeResource(getResources(),R.drawable.light1); 
	    bm_light[1] = BitmapFactory.decodeResource(getResources(),R.drawable.light2); 
	    bm_light[2] = BitmapFactory.decodeResource(getResources(),R.drawable.light3); 
	    bm_light[3] = BitmapFactory.decodeResource(getResources(),R.drawable.light4); 
	    bm_light[4] = BitmapFactory.decodeResource(getResources(),R.drawable.light5); 
	    
	    bm_star[0] = BitmapFactory.decodeResource(getResources(),R.drawable.star1); 
	    bm_star[1] = BitmapFactory.decodeResource(getResources(),R.drawable.star2); 
	    bm_star[2] = BitmapFactory.decodeResource(getResources(),R.drawable.star3); 
	    bm_star[3] = BitmapFactory.decodeResource(getResources(),R.drawable.star4); 
	    bm_star[4] = BitmapFactory.decodeResource(getResources(),R.drawable.star5); 
	    
	    bm_twinkle[0] = BitmapFactory.decodeResource(getResources(),R.drawable.twinkle1); 
	    bm_twinkle[1] = BitmapFactory.decodeResource(getResources(),R.drawable.twinkle2); 
	    bm_twinkle[2] = BitmapFactory.decodeResource(getResources(),R.drawable.twinkle3); 
	    bm_twinkle[3] = BitmapFactory.decodeResource(getResources(),R.drawable.twinkle4); 
	    bm_twinkle[4] = BitmapFactory.decodeResource(getResources(),R.drawable.twinkle5); 
	    
	    
	    bm_fire[0] = BitmapFactory.decodeResource(getResources(),R.drawable.fire1); 
	    bm_fire[1] = BitmapFactory.decodeResource(getResources(),R.drawable.fire2); 
	    bm_fire[2] = BitmapFactory.decodeResource(getResources(),R.drawable.fire3); 
	    bm_fire[3] = BitmapFactory.decodeResource(getResources(),R.drawable.fire4); 
	    
	    
	    // A new surface after the first gets back the cake that surfaceDestroyed recycled.
	    if(isFirst==false){
	    	select_cake();
	    }
	    // The thread starts only after every bitmap array is filled, because run() draws from
	    // them, and with the view's size, because readselect places the grid from it.
	    mThread = new DrawThread(mHolder);
	    mThread.SizeChange(getWidth(), getHeight());
	    mThread.start();       
	}

		/**
		 * Sets bExit and waits for the draw thread to end before recycling, because a frame still
		 * being drawn reads these bitmaps.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {	       
		    mThread.bExit = true;
	        while (true) {
	            try {
	            	mThread.join();
	            } catch (Exception e) {
	            	// An interrupted join simply tries again, so the method does not return until
	            	// the thread has ended.
	            	continue;
	            }
	        	// Every entry, and cake_btm, is recycled and nulled, so the next surfaceCreated
	        	// must decode them all again.
	        	for(int i=0;i<5;i++){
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
	        	
	        	bm_fire[0].recycle();
	    		bm_fire[1].recycle();
	    		bm_fire[2].recycle();
	    		bm_fire[3].recycle();
	    		
	    		bm_fire[0] = null;
	    		bm_fire[1] = null;
	    		bm_fire[2] = null;
	    		bm_fire[3] = null;
	    		
				cake_btm.recycle();
				cake_btm=null;
	        	
	            break;
	        }	       
	    }

	    /**
	     * Passes the new size to the running thread; only the cell frames and the tap test follow
	     * it, since readselect fixed the decoration positions.
	     */
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {   
	        if (mThread != null){	        
           	 mThread.SizeChange(width, height);
	        }
	    }

	    /**
	     * Only a press is handled. Boxes are tested in the same row-major order as candle_kind, so
	     * the saved number equals the tapped cell's kind.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        // Takes the lock the draw thread holds while drawing, so a tap never runs in the
		        // middle of a frame.
		        synchronized (mHolder) {
		        	pool.play(click, 1, 1, 0, 0, 1);
			        int c_number = 0; 

			        // store the index of the tapped cell in the 5x6 grid and close
		    		for(int idx_y=0;idx_y<6;idx_y++){
			    		for(int idx_x=0;idx_x<5;idx_x++){
			    			// Each box is centred on its cell and spans 90 percent of a half cell
			    			// each way: on a 480-wide view the half cell is 48 and c_size_x is 48
			    			// - 4 = 44, so column 0 accepts x from 5 to 91.
			    			int c_x_r = m_screen_x/5*idx_x + (m_screen_x/5/2);        				    					
			    			int c_y_r = m_screen_y/6*idx_y + (m_screen_y/6/2);
			    			int c_size_x = m_screen_x/5/2 - (m_screen_x/5/2/10);
			    			int c_size_y = m_screen_y/6/2 - (m_screen_y/6/2/10);
			    				
			    		    // The bounds are strict, so a press on a box edge or in the gap
			    		    // between boxes matches no cell and leaves the screen open.
			    		    if(    c_x_r-c_size_x             < (int)event.getX() &&
			    		    	      (int)event.getX() < c_x_r+c_size_x &&
			    		    	   c_y_r-c_size_y             < (int)event.getY() &&
			    		    	      (int)event.getY() < c_y_r+c_size_y){	        				    		    	
			    		    	// The tapped index is committed under key m_candle_num before the
			    		    	// activity is finished.
			    		    	SharedPreferences pref = mEventActivity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);     
			    			    Editor editor = pref.edit();
			    			    editor.putInt("m_candle_num", c_number);	
			    				editor.commit();				    		    					
			    	    		mEventActivity.finish();	        				    		    		    
								return true;
			    			} 
			    			c_number++;	    					    		
			    		}	    			    		
			    	}		    	
			    }          
	        }
	        // Every event is consumed, whether it matched a cell or not.
	        return true;
	    }

	    /**
	     * Draw loop on its own thread; it shares the view's fields and locks the same
	     * SurfaceHolder object that onTouchEvent locks.
	     */
	    class DrawThread extends Thread {    
	        SurfaceHolder mHolder;       
	        boolean bExit;   

	        DrawThread(SurfaceHolder Holder) {
	            this.mHolder = Holder;
	            bExit = false;
	        }
	        
	        /**
	         * Writes the outer view's size fields, which the frame and tap code read directly.
	         */
	        public void SizeChange(int Width, int Height) { 
	        	m_screen_x=Width;
	        	m_screen_y=Height;
			}

	        /**
	         * Each pass advances the timer, draws one full frame under the holder lock and sleeps;
	         * it stops when bExit is set or no canvas can be locked.
	         */
	        @SuppressWarnings("deprecation")
	        public void run() {
	        	int inner_size_x;
	        	int inner_size_y;		
	            while (bExit == false) {        		
	        		if(isFirst){        			
	        			isFirst = false;
	        			readselect();	                
	        		}

	        		m_timer++;
	        		if (m_timer>=selectsize)
	        			m_timer=0;

	                Canvas canvas=null;
	                synchronized (mHolder) {       	
	                    canvas = mHolder.lockCanvas();
	                    // A null canvas ends the thread instead of retrying.
	                    if (canvas == null){
	                    	break;
	                    }
	                    if (bExit){
	                    	// If a stop was requested while waiting for the lock, the locked
	                    	// canvas is still posted before leaving, so the surface is unlocked.
	                    	mHolder.unlockCanvasAndPost(canvas);
	                    	break;
	                    }
	                    
	                    {//clean
	                        Paint m_paint;
	                        // A fresh paint each frame, so alpha set by decorations in the
	                        // previous frame does not carry over.
	                        m_paint = new Paint();
	                        m_paint.setAntiAlias(true);
	                        m_paint.setFilterBitmap(true);
	                        m_paint.setDither(true);
	                        m_paint.setColor( 0xffaaaaaa);
	                        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
	                        // Integer size of the background region shown: on a 480 by 800 view
	                        // with zoom 1.5 it is 320 by 533.
	                        inner_size_x = (int)(m_screen_x/zoom);
	                        inner_size_y = (int)(m_screen_y/zoom);
	                        // The source rectangle is centred on the bitmap, shifted by
	                        // move_x/move_y, and spans screen/zoom pixels. With zoom 2 on a
	                        // 480-wide screen, 240 bitmap pixels are stretched over 480.
	                        int c_x = cake_btm.getWidth()/2 + move_x;
	                        int c_y = cake_btm.getHeight()/2 + move_y;                        
	                        if(	(c_x-inner_size_x/2<0)||(c_y-inner_size_y/2<0)||
	                        	((c_x+inner_size_x/2)>cake_btm.getWidth())||
	                        	((c_y+inner_size_y/2)>cake_btm.getHeight()) ){
	                        	// When the region reaches past any edge of the background, the
	                        	// screen is filled grey before the picture is drawn; otherwise
	                        	// this fill is skipped.
	                        	canvas.drawRect(new Rect(0, 0,m_screen_x, m_screen_y),m_paint);
	                        }
	                        canvas.drawBitmap(cake_btm,
	                        		new Rect(c_x-inner_size_x/2,c_y-inner_size_y/2,c_x+inner_size_x/2,c_y+inner_size_y/2),
	                        		new Rect(0, 0,m_screen_x, m_screen_y),m_paint);

	                        // Cell frames are stroked three times per cell, shifted 3, 1 and 2
	                        // pixels in dark, light and mid grey. They are recomputed from the
	                        // current size each frame, the same way as the tap boxes.
	                        m_paint.setStyle(Paint.Style.STROKE);
	        	    		for(int idx_y=0;idx_y<6;idx_y++){
	        		    		for(int idx_x=0;idx_x<5;idx_x++){
	        		    			int c_x_r = m_screen_x/5*idx_x + (m_screen_x/5/2);        				    					
	        		    			int c_y_r = m_screen_y/6*idx_y + (m_screen_y/6/2);
	        		    			int c_size_x = m_screen_x/5/2 - (m_screen_x/5/2/10);
	        		    			int c_size_y = m_screen_y/6/2 - (m_screen_y/6/2/10);

	        		    			{//Shadow
	        		    				m_paint.setColor( 0xff111111);
	        		    				canvas.drawRect(new Rect(c_x_r-c_size_x+3, c_y_r-c_size_y+3,c_x_r+c_size_x+3, c_y_r+c_size_y+3),m_paint);
	        		    			}
	        		    			{//Up
	        		    				m_paint.setColor( 0xffdddddd);
	        		    				canvas.drawRect(new Rect(c_x_r-c_size_x+1, c_y_r-c_size_y+1,c_x_r+c_size_x+1, c_y_r+c_size_y+1),m_paint);
	        		    			}
	        		    			{//Mi
	        		    				m_paint.setColor( 0xffaaaaaa);
	        		    				canvas.drawRect(new Rect(c_x_r-c_size_x+2, c_y_r-c_size_y+2,c_x_r+c_size_x+2, c_y_r+c_size_y+2),m_paint);
	        		    			}
	        		    		}	    			    		
	        		    	}
	                    }  
	                    
	                    {//Draw
	                        Paint m_paint;
	                        m_paint = new Paint();
	                        m_paint.setAntiAlias(true);
	                        m_paint.setFilterBitmap(true);
	                        m_paint.setDither(true);	                        

	                        {//candle                        	
			    				// The branches below test disjoint kind ranges, so exactly one
			    				// draws for each kind from 0 to 29.
			    				for(int idx=0;idx<candle_x.size();idx++){
			    					int x = candle_x.get(idx).intValue();
			    					int y = candle_y.get(idx).intValue();			    					
				    				// Size scales with view width: on a 480-wide view i is 10, so
				    				// step 1 gives 45*10/60 = 7 and step 4 gives 90*10/60 = 15.
				    				int i = m_screen_x/48; 
				    				int size = ((candle_size.get(idx)-2)*15+60)*i/60;
				    				
				    				// Folds the timer into a wave rising from 0 to 255 and back:
				    				// m_timer 15 gives 300, folded to 300 - 90 = 210. Since
				    				// m_timer*20 is even, the top value 510 folds to 0, never
				    				// below it.
				    				int timer = (m_timer*20) %512;
				    				if(timer>255){
				    					timer = timer - (timer-255)*2;
				    				}
				    				
				    				//draw candle
				    				if(candle_kind.get(idx)>=0&&candle_kind.get(idx)<5){
				    					// A candle is size*2 wide and size*10 high, standing on
				    					// the base y.
				    					canvas.drawBitmap(bm_candle[candle_kind.get(idx)],
					    				null,
					    	                new Rect(x-size,y-size*10,x+size,y),m_paint);
				    					
				    					// The flame flickers by picking fire frame 0 or 1 at
				    					// random each frame, drawn wider than the candle and above
				    					// its top.
				    					int fire_kind = (int)(Math.random()*2);
				    					canvas.drawBitmap(bm_fire[fire_kind],
							    		null,
							                new Rect(x-size*2,y-size*14,x+size*2,y-size*9),m_paint);
				    				}
	        						//draw balloons
				    				if(5<=candle_kind.get(idx)&&candle_kind.get(idx)<10){
				    					// Balloons rise by timer/20, up to 12 pixels, and sink
				    					// back as the wave falls.
				    					canvas.drawBitmap(bm_balloons[candle_kind.get(idx)-5],
							    		null,
							                new Rect(x-size*2,y-size*6-(timer/20),x+size*2,(y+size*2)-(timer/20)),m_paint);	
				    						
				    				}
				    				//draw heart
				    				if(10<=candle_kind.get(idx)&&candle_kind.get(idx)<15){
				    					// Hearts grow by timer/20 on every side, up to 12 pixels,
				    					// giving a pulse.
				    					canvas.drawBitmap(bm_heart[candle_kind.get(idx)-10],
							    		null,
							                new Rect(x-(size*2)-(timer/20),y-size*5-(timer/20),x+(size*2)+(timer/20),y-size*1+(timer/20)),m_paint);	
				    					
				    				}
				    				//draw light
				    				if(15<=candle_kind.get(idx)&&candle_kind.get(idx)<20){
				    					// Lights, stars and twinkles fade with alpha 255 - timer.
				    					// The alpha stays on the shared paint, but these rows come
				    					// after the candle, balloon and heart rows, so those are
				    					// drawn at full alpha.
				    					m_paint.setAlpha(255-timer);
				    					canvas.drawBitmap(bm_light[candle_kind.get(idx)-15],
							    		null,
							                new Rect(x-size*3,y-size*6,x+size*3,y),m_paint);
				    				}
				    				//draw star
				    				if(20<=candle_kind.get(idx)&&candle_kind.get(idx)<25){	
				    					m_paint.setAlpha(255-timer);
				    					canvas.drawBitmap(bm_star[candle_kind.get(idx)-20],
							    		null,
							                new Rect(x-size*2,y-size*7,x+size*2,y+size*1),m_paint);
				    				}
				    				//draw twinkle
				    				if(25<=candle_kind.get(idx)&&candle_kind.get(idx)<30){
				    					m_paint.setAlpha(255-timer);
				    					canvas.drawBitmap(bm_twinkle[candle_kind.get(idx)-25],
							    		null,
							                new Rect(x-size*3,y-size*6,x+size*3,y),m_paint);
				    				}
					    			
			    				 }
	                        }
	                    		                        
	                    }//Draw

	           			// Posting before leaving the lock means a tap cannot run between lock and
	           			// post.
	           			mHolder.unlockCanvasAndPost(canvas);
	                }    
	                
	                try { 
	                	// The sleep is outside the lock so a tap can take it between frames; each
	                	// frame takes at least DELAY milliseconds.
	                	Thread.sleep(DELAY);
	                } catch(Exception e) {
	                }
	            }    
	        }
	   }
}
