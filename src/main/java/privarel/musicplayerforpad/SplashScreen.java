/*
 * Shows the splash layout, then opens MusicPlayer and closes itself. If MusicPlayer.Started is
 * already true, it switches at once. Otherwise a background thread waits up to 3000 ms on its own
 * monitor, and a touch-down notifies that same object to end the wait early.
 */
package privarel.musicplayerforpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	private Thread mSplashThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);   
        if (MusicPlayer.Started) {
    	    finish();
			Intent intent = new Intent();
	    	intent.setClass(this, MusicPlayer.class);
	    	startActivity(intent);         	
	    } else {
    		final SplashScreen screen=this;
	        mSplashThread =  new Thread(){
	                @Override
	                public void run(){
	                        try {
	                                synchronized(this){
	                                        // The thread waits on itself, so it is the same
	                                        // monitor that onTouchEvent locks through
	                                        // mSplashThread; notifyAll there wakes this wait.
	                                        wait(3000);
	                                }
	                        }
	                        catch(InterruptedException ex){                    
	                        }
	                        // A screen left with back during the wait opens nothing.
	                        if (isFinishing()) return;
	                        finish();
	                        Intent intent = new Intent();
	    	                intent.setClass(screen, MusicPlayer.class);
	    	    	    	startActivity(intent);      	
	                }
	        };
		    mSplashThread.start();
        }
	}
	   
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
        if(evt.getAction() == MotionEvent.ACTION_DOWN){
                // notifyAll must be called while holding the monitor, which is why this
                // synchronized block is needed.
                synchronized(mSplashThread){
                        mSplashThread.notifyAll();
                }
        }
        return true;
	 }
}
