/*
 * Runs an animated live wallpaper whose engine loads a background, a logo and the mold frame
 * bitmaps, then redraws on a Handler loop. On each frame a mold may appear at a random spot, and
 * each mold plays its frames at a rate set by the speed preference until they run out and it is
 * removed. The constructor starts the loop, becoming visible restarts it, and hiding or destroying
 * the surface stops it. Touches delete molds under the finger and redraw at once. The surface size
 * from onSurfaceChanged rescales both images and bounds where molds spawn.
 */
package com.brirorio.moldwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class MoldWallpaperService extends WallpaperService {
	private static final String TAG = "MoldWallpaper";
	public static final int NFRAMES = 16;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }
    
    private class WallpaperEngine extends Engine {
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private Paint paint = new Paint();
        private Bitmap mBackground;
        private Bitmap mLogo;
        private boolean visible = true;
        /**
         * Live molds in spawn order; both draw and onTouchEvent remove entries while walking the
         * list by index.
         */
        private List<Mold> moldList;
        /**
         * While width and height are still 0, any mold spawned lands at (0, 0).
         */
        private int width, height, speed, maxNumber;
        private boolean touchEnabled;
        /**
         * One list of frame bitmaps per mold kind, indexed by Mold.kind and filled by
         * loadAnimation.
         */
        private List<List<Bitmap>> mBitmapLists = new ArrayList<List<Bitmap>>();
        
        public WallpaperEngine() {
        	super();
        	//load background; decoded afresh, as scaling recycles it and the resources' drawable
        	//cache would hand the same bitmap to the next engine
        	mBackground = BitmapFactory.decodeResource(MoldWallpaperService.this.getBaseContext()
        		.getResources(), R.drawable.background);
        	//load splash logo
        	mLogo = BitmapFactory.decodeResource(MoldWallpaperService.this.getBaseContext()
    			.getResources(), R.drawable.logo);
    		loadAnimation();
    		//load preferences
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoldWallpaperService.this);
    		// Preferences are read only here, so a change made while this engine runs is not
    		// picked up by it.
    		maxNumber = Integer.valueOf(prefs.getString("numberOfMolds", "10"));
    		speed = Integer.valueOf(prefs.getString("speed", "2"));
    		touchEnabled = prefs.getBoolean("touchEnabled", true);
    		setTouchEventsEnabled(touchEnabled);
    		moldList = new ArrayList<Mold>();
        	
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10);
            // Starts the redraw loop, since each draw call schedules the next one.
            handler.post(drawRunner);
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                // Dropping the pending callback halts the loop, and draw no longer reschedules
                // itself because visible is false.
                handler.removeCallbacks(drawRunner);
            }
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible stops any later draw call from rescheduling itself.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }
        
        @Override
    	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
    			int height) {
        	this.width = width;
        	this.height = height;
    		// Each size change rescales the current, already scaled bitmaps, not the decoded
    		// originals.
    		scaleBackground(width, height);
    		scaleLogo(width, height);
    		super.onSurfaceChanged(holder, format, width, height);
    	}

        private void scaleLogo(int w, int h) {
    		// Uniform factor that makes the logo one third of the surface width: a 540 px wide
    		// logo on a 1080 px surface gives 0.667, so it becomes 360 px wide with its aspect
    		// ratio kept.
    		float factor = w/3f/mLogo.getWidth();
    		Matrix matrix = new Matrix();                          
    		matrix.postScale(factor, factor); 
    		if (!mLogo.isRecycled()) {
    			Bitmap resizedImage = Bitmap.createBitmap(mLogo, 0, 0, 
    					mLogo.getWidth(), mLogo.getHeight(), matrix, false);
    			mLogo.recycle();
    			mLogo = resizedImage;
    		}
    	}
        
    	private void scaleBackground(float w, float h) {
    		// Separate factors stretch the background to fill the surface exactly, ignoring its
    		// aspect ratio: a 500 by 1000 image on a 1000 by 1500 surface scales by 2 and 1.5.
    		float wscale = w / mBackground.getWidth();
    		float hscale = h / mBackground.getHeight();
    		Matrix matrix = new Matrix();                          
    		matrix.postScale(wscale, hscale); 
    		if (!mBackground.isRecycled()) {
    			Bitmap resizedImage = Bitmap.createBitmap(mBackground, 0, 0, 
    					mBackground.getWidth(), mBackground.getHeight(), matrix, false);
    			mBackground.recycle();
    			mBackground = resizedImage;
    		}
    	}
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	if (touchEnabled) {
        		float x = event.getX();
        		float y = event.getY();

        		//find any mold that is hit and remove it from the list.
        		for ( int i = 0; i < moldList.size(); i++ ) {
        			Mold mold = moldList.get(i);
        			// The first frame's size serves as the mold's box, and the bounds are strict,
        			// so a touch exactly on an edge misses.
        			if (x > mold.x && x < mold.x + mBitmapLists.get(mold.kind).get(0).getWidth() &&
        				y > mold.y && y < mold.y + mBitmapLists.get(mold.kind).get(0).getHeight()) {
        				moldList.remove(i);
        			//adjust for given index change after removal.
        				i--;
        			}
        		}
        		// Redraws immediately so the removal shows without waiting for the next scheduled
        		// frame.
        		draw();
            	super.onTouchEvent(event);
        	}
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
					// The background covers the whole surface on every frame, so each frame is
					// rebuilt from scratch.
					canvas.drawBitmap(mBackground, 0,0,paint);
					// Places the logo's top-left corner at (h, h), where h is the scaled logo's
					// height.
					canvas.drawBitmap(mLogo, mLogo.getHeight(),mLogo.getHeight(),paint);
					long curTime = System.currentTimeMillis();
					// While below the limit, a new mold appears with about a 30% chance per frame,
					// at a random point from which it may extend past the right or bottom edge.
					if ( moldList.size() < maxNumber && Math.random() > 0.7 ) {
						moldList.add(new Mold(curTime, (int)(width*Math.random()),
								(int)(height*Math.random())));
					}
					for (int i = 0; i < moldList.size(); i++ ) {
						Mold mold = moldList.get(i);
						// Elapsed seconds times speed, truncated: at speed 2, a mold born 3600 ms
						// ago shows frame 7, and at 8000 ms it reaches 16 and is removed, so each
						// mold lives 8 seconds.
						int curFrameIdx = (int)((curTime-mold.birthTime) / 1000.0f * speed);
						if ( curFrameIdx != mold.curFrameIdx) {
							mold.curFrameIdx = curFrameIdx; // moves on to next frame
						}
						//draw only while the index from the elapsed time is within the animation
						if ( curFrameIdx < Mold.FRAMES_QUANTITIES[mold.kind]) {
							//draw the current frame's bitmap
							List<Bitmap> bitmaps = mBitmapLists.get(mold.kind);
							canvas.drawBitmap(bitmaps.get(curFrameIdx), mold.x, mold.y, paint);
						} else {
							//remove the animation from the ArrayList
							moldList.remove(i);
							// Stepping back keeps the element that shifted into slot i from being
							// skipped.
							i--;
						}
					}
                }
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            // Clearing any pending run first leaves a single loop alive when draw is also called
            // from onTouchEvent.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                // Waits half a frame period, 250 ms at speed 2, so no frame is missed. Speed 0 keeps
                // molds on their first frame and waits as speed 1 does.
                handler.postDelayed(drawRunner, (long) (1f / Math.max(speed, 1) / 2f * 1000f));
            }
        }
        
        /*
         * nframes refers to the number of pictures in the animation to
         * load. nframes must track the number of frame drawables in
         * res/drawable.
         */
        private void loadAnimation() {
        	int nframes;
        	// Clearing keeps list positions equal to kind numbers if this is called again.
        	mBitmapLists.clear();
        	for (int i = 0; i < Mold.KIND_QUANTITY; i++ ) {
	
        		List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        		
        		String nameFormat = Mold.FRAME_NAME_FORMATS[i];
        		nframes = Mold.FRAMES_QUANTITIES[i];
        		Context context = MoldWallpaperService.this.getBaseContext();
        		BitmapDrawable image;
        		for (int x = 0; x < nframes; x++) {
        			// Frame numbers start at 1, so the names of the first kind run from mold0001
        			// to mold0016.
        			String imageName = String.format(nameFormat, x+1);
        			Log.d(TAG, "loading animation frame: " + imageName);
        			int id = context.getResources().getIdentifier(imageName, "drawable",
        					context.getPackageName());
        			image = (BitmapDrawable)context.getResources().getDrawable(id);
        			// The drawables' bitmaps are used as they are and are never scaled or recycled
        			// here.
        			bitmapList.add(image.getBitmap());
        		}
        		mBitmapLists.add(bitmapList);
        	}
        }
}
}
