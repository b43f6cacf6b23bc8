/*
 * Runs a full-screen lock-screen activity that hosts an lsView, loads album-art JPEGs from a
 * folder on external storage into the view, and plays one sound when shown and another when
 * closed. onCreate has a required order: the view is created, the lists are filled, lv.init picks
 * a song and starts the animation, and then soundInit uses the chosen index to pick an MP3. Key
 * events handle back, sound toggling and unlocking, and the sound choice is kept in a private
 * "setting" file. onDestroy plays the unlock sound, releases both players and starts
 * screenService.
 */
package com.pelritor.jubeatLockScreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class JubeatLockScreenActivity extends Activity {
	lsView lv;
    Button b;
    MediaPlayer s_viewOn, s_unlocked;
    boolean s_play;
    int back_timeout;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets this window dismiss a non-secure keyguard while it is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        //setting fullscreen and etc.
        
        updateLayout();
        
        // Must run after updateLayout because it fills lists on lv, and before lv.init because
        // changeSong reads albumart_path.
        loadData();

    	
        lv.init();
        Log.v("1", "form Create end");
        
        // Comes after lv.init because it builds the MP3 path from the title at albumart_index
        // chosen by changeSong.
        soundInit();
        
        // The stored value replaces the true that soundInit set. loadFile gives "0" when the file
        // cannot be opened, so sound starts off until a volume-up or camera key saves "1".
        s_play = Integer.parseInt(loadFile())==1;
    }
    
    private void updateLayout() {
    	lv = new lsView(this);
    	lv._parent = this;
    	setContentView(lv);
    	// Display width and height are copied into the view before init, which uses them to place
    	// stars and size the gradient.
    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	lv.scr_wid = display.getWidth();
    	lv.scr_hei = display.getHeight();
    	Log.e("screen", String.format("wid-%d, hei-%d", lv.scr_wid, lv.scr_hei));
    }
    
    public void loadData() {
    	try {
	    	// Every ".jpg" in this folder becomes one entry, added at the same index in
	    	// albumart_title and albumart_path so the two lists stay parallel.
	    	File f = new File("/sdcard/.kuna/jubeatLockScreen");
	    	// When the folder is missing, the lists and io_error are left as they were.
	    	if ( f.exists() ) {
	    		Log.e("file", "exist");
	    		
	    		lv.albumart_title.clear();
	    		lv.albumart_path.clear();
	    		
	    		for ( File _f : f.listFiles() ) {
	    			Log.e("load files", _f.getName());
	    			if ( _f.getName().endsWith(".jpg") ) {
	    				String s = _f.getName();
	    				// Removes the four-character extension, so "song.jpg" becomes the title
	    				// "song", which soundInit later turns into "song.mp3".
	    				lv.albumart_title.add(s.substring(0, s.length()-4));
	    				lv.albumart_path.add(_f.getPath());
	    			}
	    			// Runs for every entry, JPEG or not, so any folder with at least one file
	    			// clears io_error.
	    			lv.io_error = false;
	    		}
	    	}
    	
    	} catch (Throwable e) {
    		Log.e("fileErr", e.getMessage());
    		lv.io_error = true;
    	}
    }
    
    
    @Override
    public void onPause() {
    	Log.v("app", "pause");
    	// A stopped MediaPlayer must be prepared again before it can start, which is why
    	// splay_view calls prepare each time.
    	s_viewOn.stop();
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	Log.v("app", "stop");
    	s_viewOn.stop();
    	super.onStop();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Plays the view sound each time the activity returns to the foreground, subject to s_play
    	// and the ringer mode.
    	splay_view();
    	Log.v("app", "onResume");
    }

	@Override
    public void onDestroy() {
    	// Starts the unlock sound before the players are released below.
    	splay_unlock();
    	// Ends the view's Handler loop once the pending tick has run.
    	lv.stopTimer();
    	s_viewOn.release();
    	// A playing unlock sound is released when it ends.
    	if ( s_unlocked.isPlaying() )
    		s_unlocked.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { mp.release(); } });
    	else s_unlocked.release();
    	super.onDestroy();
    	Log.v("Destroy", "main form destroy");
    	// Starts screenService again as the lock screen closes.
    	Intent i = new Intent(this, screenService.class);
    	startService(i);
    }
	
	//개발용 키 막기용
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
    	// Starts as true, so any case that does not reassign it consumes the key.
    	boolean result = true;
    	boolean isUp = event.getAction() == KeyEvent.ACTION_UP;
        switch (event.getKeyCode()) {

          // Returns false without calling super, so the activity's own back handling never runs.
          case KeyEvent.KEYCODE_BACK: result = false; break;//아예 막어버리는 부분.
          // Only the key-up is passed on. The key-down is consumed.
          case KeyEvent.KEYCODE_FOCUS: if ( isUp ) result = super.dispatchKeyEvent(event); 
        								else {result = true;
        								Log.v("key event", "locked key");}break;
                    
          // Consumed here, so these keys turn this app's sound on instead of changing the system
          // volume.
          case KeyEvent.KEYCODE_VOLUME_UP:
          case KeyEvent.KEYCODE_CAMERA:
        	  s_play = true;
        	  Toast.makeText(this,  "소리를 켭니다.", Toast.LENGTH_SHORT).show();
        	  saveFile("1");
        	  break;
          
          case KeyEvent.KEYCODE_VOLUME_DOWN:
        	  // Stops any sound playing now, and the saved "0" keeps sound off on later launches.
        	  s_viewOn.stop();
        	  s_play = false;
        	  Toast.makeText(this,  "임시적으로 소리를 무음처리합니다.", Toast.LENGTH_SHORT).show();
        	  saveFile("0");
        	  break;
          
          case KeyEvent.KEYCODE_POWER:
        	Log.v("key event", "unlock key");
        	
        	// Finishing leads to onDestroy, which plays the unlock sound and restarts the service.
        	this.finish();
        	break;
            
          case KeyEvent.KEYCODE_MENU: lv.changeSong();
          // falls through to the default handling
          default: Log.e("keytest", String.format("%d", event.getKeyCode())); result = super.dispatchKeyEvent(event); break;
        }    	
        
        return result;
    }

    public void setBright(float bright) {
    	Window mywindow = getWindow();
    	WindowManager.LayoutParams lp = mywindow.getAttributes();
    	// Window brightness runs from 0 to 1, and a negative value means the user's default.
    	lp.screenBrightness = bright;
    	mywindow.setAttributes(lp);
    }

    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
    	super.onConfigurationChanged(newConfig);
		// Orientation changes are only logged. Layout coordinates in lsView are not recomputed.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("orientation", "screen Vertical");
		}  
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.v("orientation", "screen Horizontal");
		}
    }
    
    public void soundInit() {
    	s_viewOn = new MediaPlayer();
    	s_unlocked = new MediaPlayer();
    	
    	// Reset to true here, and any failure below turns it off. onCreate then overwrites it with
    	// the stored setting.
    	s_play = true;
    	
    	try {
    		// When no JPEGs were found, changeSong added its message as the title at index 0, so
    		// this path does not exist and the fallback s_viewOn.mp3 is tried.
    		File f = new File("/sdcard/.kuna/jubeatLockScreen/"+lv.albumart_title.get(lv.albumart_index)+".mp3");
    		if ( f.exists() )
    			s_viewOn.setDataSource("/sdcard/.kuna/jubeatLockScreen/"+lv.albumart_title.get(lv.albumart_index)+".mp3");
    		else {
    			Log.v("music", "s_view");
    			f = new File("/sdcard/.kuna/jubeatLockScreen/s_viewOn.mp3");
    			if ( f.exists() )
    				s_viewOn.setDataSource("/sdcard/.kuna/jubeatLockScreen/s_viewOn.mp3");
    		}
    	}catch (Throwable e) { Log.v("music", "no media source");s_play = false;}
    	try {
    		// The unlock sound is prepared once here because splay_unlock only calls start.
    		s_unlocked.setDataSource("/sdcard/.kuna/jubeatLockScreen/s_unlocked.mp3"); s_unlocked.prepare();}catch (Throwable e) { Log.v("music", "no media source");s_play = false;}
    }
    
    public void splay_view() {
    	if ( !s_play ) return;
    	
    	AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// Plays only in normal ringer mode, so silent and vibrate modes stay quiet. Failures are
    	// ignored.
    	if ( a.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
    		try {s_viewOn.prepare(); s_viewOn.start();}catch(Throwable e) {}
    	}
    }
    
    public void splay_unlock() {
    	if ( !s_play ) return;
    	
    	AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
    	if ( a.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
    		try {s_unlocked.start();}catch(Throwable e) {}
    	}
    }
    
    public void saveFile(String data) {
    	try {
	    	// A private file that is overwritten on each save.
	    	OutputStreamWriter out = new OutputStreamWriter(openFileOutput("setting",MODE_PRIVATE));
	    	out.write(data);
	    	out.close();
    	} catch (java.io.IOException e) {
			Log.v("error", e.getMessage());
		}
    }
    
    public String loadFile() {
    	try {
	    	InputStream in = openFileInput("setting");
	    	// Only the first line is read. A missing file throws and falls through to "0".
	    	if (in != null) {
	    	  BufferedReader reader=new BufferedReader(new InputStreamReader(in));
	    	  String str = reader.readLine();
        	  in.close();
        	  return str;

	    	}
    	} catch (java.io.IOException e) {
    	}
    	return "0";
    }
}
