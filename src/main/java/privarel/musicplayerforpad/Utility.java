/*
 * Gathers stateless static helpers for the music player: preference backup and restore, byte-size
 * and time formatting, bitmap loading, scaling and effects, screen and device queries, volume
 * bars, widget alarms and pending intents, network checks, downloads, image-search parsing and
 * media metadata publishing. No field is shared besides the log tag, so the methods can be called
 * in any order. Several build on each other: AboutText gathers screen, network and account
 * helpers, ResizeBmp places the image through FitImage, initVolumeBar syncs through setVolumeBar,
 * and updateBTDeviceInfo broadcasts every action from getBTMusicPackages. Ping, GoogleSearchImages
 * and DownloadFile do their network I/O on the calling thread, and Ping can block it for about
 * thirty seconds.
 */
package privarel.musicplayerforpad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

public class Utility {
	
	/**
	 * Tag for log output; some methods append an underscore and their own name so their messages
	 * can be filtered apart.
	 */
	private static final String LOG_TAG = "MusicPlayerForPad_Utility";
	
	/**
	 * Returns the given preferences unchanged, or the default shared preferences when null, so a
	 * caller can lazily fill a field with Prefs = checkPrefs(ctx, Prefs).
	 */
	public static SharedPreferences checkPrefs(Context mContext, SharedPreferences Prefs) {
		if (Prefs == null) Prefs = (PreferenceManager.getDefaultSharedPreferences(mContext));
		return Prefs;
	}
	
	/**
	 * Creates an editor only when preferences exist and no editor is held yet; with null
	 * preferences the passed editor, possibly null, comes back as it is.
	 */
	public static Editor checkPrefsEditor(SharedPreferences Prefs,Editor editor) {
		if (Prefs!=null && editor==null) editor = Prefs.edit();
		return editor;
	}
	
	/**
	 * Ratio of a target size to the longer screen side: MaxSize 1280 on a 1920x1080 display gives
	 * 1280/1920, about 0.667, and on an 800x1280 display gives 1.0.
	 */
	public static float CalculateDimScale(Context mContext, int MaxSize) {
		return (float)MaxSize/Math.max(Utility.getWidth(mContext),Utility.getHeight(mContext));
	}
	
	/**
	 * Rounds to Rpl decimal places by scaling with a power of ten, rounding to the nearest whole
	 * number and scaling back: 1.2345 with Rpl 2 becomes 123.45, rounds to 123 and returns 1.23.
	 */
	public static float Round(float Rval, int Rpl) {
		  float p = (float)Math.pow(10,Rpl); Rval = Rval * p;
		  float tmp = Math.round(Rval); return tmp/p;
	}
	
	/**
	 * Formats a byte count with binary units, 1024 per step. KB and MB values below 100 show
	 * numDecimals places when decimals is set, and from 100 up show a whole number; GB shows
	 * decimals whenever asked. For example 1536 bytes with one decimal gives "1.5KB", or "1.5 KB"
	 * with spaced, and 2048 bytes gives "2.0KB", trimmed to "2KB" by remove0.
	 */
	public static String GetDimensione(long bytes, boolean decimals, int numDecimals, boolean spaced, boolean remove0) {
		String ret = "";
		if (bytes < (1024)) {
				// Counts under 1024 are whole bytes and need no rounding; spaced turns "512B" into
				// "512 B".
				ret = bytes + "B";
				if (spaced) {
					ret = ret.replace("B", " B");
				}
		} else if (bytes < (1024 * 1024)) {
				if (((bytes / 1024) < 100) && decimals) {
					ret = Round((float)bytes / 1024,numDecimals) + "KB";
					if (remove0) { ret = ret.replace(".0K", "K"); } 
				} else {
					// Rounding to zero places and casting to long drops the ".0" a float would
					// print, so 153600 bytes gives "150KB".
					ret = (long)Round((float)bytes / 1024,0) + "KB";
				}
				if (spaced) {
					ret = ret.replace("KB", " KB");
				}
		} else if (bytes < (1024 * 1024 * 1024)) {
			if (((bytes / (1024*1024)) < 100) && decimals) {
				ret = Round((float)bytes / (1024f*1024f),numDecimals) + "MB";
				if (remove0) { ret = ret.replace(".0M", "M"); } 
			} else {
				ret = (long)Round((float)bytes / (1024f*1024f),0) + "MB";
			}
			if (spaced) {
				ret = ret.replace("MB", " MB");
			}
		} else {
			if (decimals) {
				ret = Round((float)bytes / (1024f*1024f*1024f), numDecimals) + "GB";
				if (remove0) { ret = ret.replace(".0G", "G"); } 
			} else {
				ret = (long)Round((float)bytes / (1024f*1024f*1024f), 0) + "GB";
			}
			if (spaced) {
				ret = ret.replace("GB", " GB");
			}
		}
		return ret;
	}
	
	/**
	 * Looks up the versionName of the context's own package; the component is built only to obtain
	 * that package name. Returns null when the package manager cannot find it.
	 */
	public static String getVersionName(Context context) {
		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * A SecurityException from a missing phone-state permission reaches the caller here, unlike
	 * GetPhoneNumber, which swallows exceptions.
	 */
	public static String getIMEI(Context context) {
	    TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	    return telephonyManager.getDeviceId();
	}
	   
	/**
	 * Picks an identifier by falling back in order: an account email, then the line number, then
	 * the secure ANDROID_ID setting; an empty string counts as missing just like null.
	 */
	public static String GetClientId(Context ctx) {
	       String _clientId = GetEmail(ctx);
	       if (_clientId == null || _clientId.equalsIgnoreCase("")) {
	               _clientId = GetPhoneNumber(ctx);
	       }
	       if (_clientId == null || _clientId.equalsIgnoreCase("")) {
	               _clientId = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
	       }
	       return _clientId;
	}

	/**
	 * Any exception, such as a missing permission, is swallowed and gives null.
	 */
	public static String GetPhoneNumber(Context ctx) {
	       String _phoneNumber = null;
	       try {
	               TelephonyManager mTelephonyMgr;
	               mTelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
	               _phoneNumber = mTelephonyMgr.getLine1Number();
	       } catch (Exception e) {
	       }
	       return _phoneNumber;
	}

	/**
	 * Scans accounts of type "com.google" first and falls back to every account only if none of
	 * them has an "@" in its name. Within a pass the last matching account wins, not the first. An
	 * exception ends the search and returns whatever was found so far, or null.
	 */
	public static String GetEmail(Context ctx) {
	       String _email = null;
	       try {
	               AccountManager accountManager = AccountManager.get(ctx); 
	               Account[] accounts = accountManager.getAccountsByType("com.google"); 
	               for (Account account : accounts) {
	            	   String tmpemail = account.name;
	                   if (tmpemail.contains("@")) { _email = tmpemail; }
	               }
	               if (_email == null || _email.equalsIgnoreCase("")) {
	                	accounts = accountManager.getAccounts();
	           		   for (Account account : accounts) { 
	           			   String tmpemail = account.name;
	                       if (tmpemail.contains("@")) { _email = tmpemail; }
	           		   }
	               }
	       } catch (Exception e) {
	       }
	       return _email;
	}
	
	public static void readCPU() {
	       try {
	               BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
	               String load = reader.readLine();
	               reader.close();
	               // The first line begins with "cpu" and two spaces, so splitting on one space
	               // leaves an empty token at index 1 and the user, nice and system counters at 2
	               // to 4, with idle at 5.
	               String[] toks = load.split(" ");
	               long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]);
	               long idle1 = Long.parseLong(toks[5]);
	          } catch (IOException ex) {
	                  ex.printStackTrace();
	          }
	      }
	
	  /**
	   * Reads only the first line of /proc/meminfo, the MemTotal entry such as "MemTotal:  2048000
	   * kB"; splitting on ':' and then on the first space leaves 2048000, a count in kilobytes. An
	   * I/O error gives 0.
	   */
	  public static long readTotalRAM() {
		  	   long ret = 0;
	           try {
	                   BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream("/proc/meminfo")), 1000);
	                   String load = reader.readLine();
	                   reader.close();
	                   String MemTotal = load.split(":")[1].trim().split(" ")[0].trim();
	                   ret = Long.parseLong(MemTotal);
	           } catch (IOException ex) {
	                   ex.printStackTrace();
	           }
	           return ret;
	       }
	  
	   /**
	    * Returns ActivityManager's availMem, which is in bytes, while readTotalRAM reports
	    * kilobytes, so convert before comparing the two.
	    */
	   public static long readFreeRAM(Context context) {
	       ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	      	 
	       ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	       am.getMemoryInfo(mi);
	       
	       return mi.availMem;
	   } 
	
	/**
	 * Copies the raw resource into memory one byte at a time and decodes it with the platform
	 * default charset. A read error is printed and whatever was read until then is returned.
	 */
	public static String ReadTxt(Context context, int ResId) {
	    InputStream inputStream = context.getResources().openRawResource(ResId);
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    try {
	        int i = inputStream.read();
	        while (i != -1)
	        {
	            byteArrayOutputStream.write(i);
	            i = inputStream.read();
	        }
	        inputStream.close();
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    } 
	    return byteArrayOutputStream.toString();
	}
	
	/**
	 * A network that is still connecting also counts as online; no active network gives false.
	 */
	public static boolean isOnline(Context context) {
	    boolean ret = false;
		ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) { ret = true; }
	    return ret;
	}
	
    /**
     * Starts a worker thread that requests the address and sets the flag only on HTTP 200, then
     * polls that flag once a second on the calling thread. A success is seen at the next poll, so
     * the call returns within about a second of it, or false after about thirty seconds; an
     * offline device returns false at once without starting a thread. The worker keeps running
     * after a timeout.
     */
    public static boolean Ping(Context context, final String addressURL) {
		boolean ret = false; 
		// Each call has its own flag, so another call's ping does not report success for this one.
		final AtomicBoolean sitePinged = new AtomicBoolean(false);
        if (isOnline(context)) {
        	Runnable r = new Runnable() {
    			public void run() {
    	    		try {
    	    			URL url = new URL(addressURL);
    	    			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
    	    			urlc.setRequestProperty("User-Agent", "Android Application:"+Build.VERSION.RELEASE);
    	    			urlc.setRequestProperty("Connection", "close");
    	    			// Only the connect phase gets a timeout; the polling loop below bounds how
    	    			// long the caller waits regardless.
    	    			urlc.setConnectTimeout(30 * 1000);
    	    			urlc.connect();
    	    			// The result is written from the worker thread into the call's flag that
    	    			// the polling loop reads.
    	    			if (urlc.getResponseCode() == 200) { sitePinged.set(true); }
    	    			urlc.disconnect();
    	    		} catch (MalformedURLException e1) { } catch (IOException e) { }
    			}
    		};
    		new Thread(r).start();
    		// Poll the ping thread result until it succeeds or the timeout expires
			int timeout = 30000; 
			while (timeout > 0) { 
				ret = sitePinged.get();
				if (ret) { break; } // If action completed, jump to end method to return result
				timeout-=1000; // timeout in ms
		    	try { Thread.sleep(1000); } catch (InterruptedException e) { }
        	}
        }
        return ret;
	}
    
    /**
     * Builds HTML for the about box with name, author and version, plus a donation line when
     * ShowProText is set. The debug section gathers screen, network and account data and calls
     * Ping, so with ShowDebugInfo the call can block for about thirty seconds. The Boolean
     * arguments are unboxed, so null ones throw.
     */
    public static String AboutText(Context context, Boolean ShowProText, Boolean Donation, Boolean ShowDebugInfo) {
		String ret = "<font color=white>";
		ret += "<div align=center><font size=4 color=#63C0E4><b>"+context.getString(R.string.app_name)+"</b></font><br>"+
			   context.getString(R.string.about_Created)+" <font color=red><b><i>"+context.getString(R.string.app_author)+"</i></b></font><br>";
			ret += "<b>"+context.getString(R.string.about_Version)+" "+Utility.getVersionName(context)+"</b><br><br>";
			if (ShowProText) { ret += context.getString(R.string.donation)+" : <b>"+ (Donation ? context.getString(R.string.yes) : context.getString(R.string.no)) +"</b>"; }
		ret += "</div>";
		if (ShowDebugInfo) {
			ret += "<br><br><b>--- Info debug ---</b><br>Android: <b>"+ Build.VERSION.RELEASE +" (API " + Build.VERSION.SDK_INT + ")</b><br>";
			ret += "Scale: <b>"+ Utility.CalculateDimScale(context, 1280) +"</b><br>"+
					"Screen: <b>"+ Utility.getWidth(context) + "x" + Utility.getHeight(context) + "</b><br>";
			ret += "Orientation: <b>"+ Utility.getOrientationText(context) +"</b><br>"+
				    "Layout: <b>"+ Utility.getScreenLayoutText(context) +"</b><br>"+
				    "DPI: <b>"+ Utility.getScreenDPI(context) +" "+ Utility.getScreenDPIText(context) +"</b><br><br>";
			ret += "Online connected: <b>"+ (Utility.isOnline(context) ? context.getString(R.string.yes) : context.getString(R.string.no)) +"</b><br>"+
				   "Nordvale Apps site ping: <b>"+ (Utility.Ping(context, context.getString(R.string.app_mysite)) ? context.getString(R.string.yes) : context.getString(R.string.no)) +"</b><br>"+
				   "Client ID: <b>"+ GetClientId(context)+"</b><br>"+
				   "Email: <b>"+ GetEmail(context)+"</b>";
		}
		ret += "</font>";
		return ret;
	}
    
	/**
	 * Shows a dialog whose text is plain, or HTML rendered in a WebView. With ShowSecondBox, a
	 * positive button labelled SecondButtonText opens the second box. With callInverse the
	 * recursive call swaps both sets of arguments, so the second box gets a button labelled
	 * ButtonText that reopens the first, and the two can alternate without end; otherwise the
	 * second box has only the dismiss button. ButtonOkText labels the negative button that closes
	 * whichever box is showing.
	 */
	public static void ShowBox(
			final Context context, 
			String Title, Drawable Icon, final String Text, final Boolean isWebText, String ButtonOkText, final String ButtonText,
			final Boolean ShowSecondBox,  
			final String SecondTitle, final Drawable SecondIcon, final String SecondText, final Boolean isSecondWebText, final String SecondButtonText, final Boolean callInverse
		) {
		    // creates an AlertDialog, optionally with a button that opens a second box
		    AlertDialog.Builder AD = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
	        AD.setTitle(Title);
	        AD.setIcon(Icon);
	        if (isWebText) {
	        	WebView TextWeb = new WebView(context);
	        	// A null base URL with "about:blank" as history URL renders the string itself as
	        	// HTML, for example the output of AboutText.
	        	TextWeb.loadDataWithBaseURL(null, Text, "text/html", "utf-8", "about:blank");
	        	TextWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        	TextWeb.setBackgroundColor(Color.BLACK);
	            android.view.ViewGroup.LayoutParams TextNewsLayoutParams =  new android.view.ViewGroup.LayoutParams(
	            		android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
	            		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	            TextWeb.setLayoutParams(TextNewsLayoutParams);
	            LinearLayout layout = new LinearLayout(context);
	            layout.setOrientation(LinearLayout.VERTICAL);
	            layout.addView(TextWeb);
	            AD.setView(layout);
	        } else {
	        	AD.setMessage(Text);
	        }
	        if (ShowSecondBox) {
	        	AD.setPositiveButton(SecondButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callInverse) {
							ShowBox(context, 
									SecondTitle, SecondIcon, SecondText, isSecondWebText, ButtonOkText, SecondButtonText, 
									true, 
									Title, Icon, Text, isWebText, ButtonText, true
								);
						} else {
							ShowBox(context, 
									SecondTitle, SecondIcon, SecondText, isSecondWebText, ButtonOkText, SecondButtonText,
									false,
									"", null, "", false, "", false
								);
						}
					}
		        });
	        }
	        AD.setNegativeButton(ButtonOkText, null);
		    AD.show();
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two sample size so the longer side lands near IMAGE_MAX_SIZE. The decoded bitmap is
	 * copied into the requested config and mutability and the temporary one is recycled. Any
	 * failure, a missing file or undecodable data included, returns null.
	 */
	public static Bitmap LoadBitmapFromFile(String f, int IMAGE_MAX_SIZE, Config config, Boolean isMutable) {
		Bitmap b = null;
		try {
		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(f);
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();

        int scale = 1;
        // The exponent is the logarithm base 1/2 of max size over the longer side, rounded: with
        // 512 and a 2048x1536 image, 0.25 gives exponent 2, scale 4 and about 512x384; a 1400
        // pixel side gives 0.366, exponent 1.45 rounded to 1, scale 2 and 700, so rounding can
        // leave the result above the maximum.
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) { 
        	scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

		//decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        FileInputStream fisDecode = new FileInputStream(f);
        Bitmap tmp = BitmapFactory.decodeStream(fisDecode, null, o2);
        fisDecode.close();
            if (tmp != null) {
            	// The copy applies the requested config and mutability; the decoded bitmap is
            	// recycled at once since only the copy is returned.
            	b = tmp.copy(config, isMutable);
            	tmp.recycle();
            }
		} catch (FileNotFoundException e) { b=null;
		} catch (IOException e) { b=null;
		} catch (Exception e) { b=null; }
        return b;
	}

	/**
	 * Same two-pass decode as LoadBitmapFromFile, reading from a byte array; any exception, a null
	 * array included, returns null.
	 */
	public static Bitmap LoadBitmapFromBytes(byte[] bts, int IMAGE_MAX_SIZE, Config config, Boolean isMutable) {
		Bitmap b = null;
		try {
		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(bts, 0, bts.length, o);

        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) 
            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

		//decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        Bitmap tmp = BitmapFactory.decodeByteArray(bts, 0, bts.length, o2);
        if (tmp != null) {
        	b = tmp.copy(config, isMutable);
        	tmp.recycle();
        }
		} catch (Exception e) { b=null; }
        return b;
	}
	
	/**
	 * Picks the sample size by halving both sides while each half still reaches requiredSize. For
	 * a 1000x800 resource with requiredSize 200, 500x400 gives scale 2, 250x200 gives scale 4, and
	 * 125 ends the loop, so scale is 4. Any failure returns null.
	 */
	public static Bitmap LoadBitmapFromResource(Resources res, int id, int requiredSize, Config config, Boolean isMutable) {
		Bitmap b; Bitmap tmp;
		try {
		b = null;
		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res,id,o);

        final int REQUIRED_SIZE = requiredSize; 
        int width_tmp=o.outWidth, height_tmp=o.outHeight, scale=1; 
        while (true) { if (width_tmp/2>=REQUIRED_SIZE && height_tmp/2>=REQUIRED_SIZE) { width_tmp/=2; height_tmp/=2; scale*=2; } else { break; } }
		
        //decode with inSampleSize 
        BitmapFactory.Options o2 = new BitmapFactory.Options(); 
        o2.inSampleSize = scale;
        tmp = BitmapFactory.decodeResource(res,id,o2);
            if (tmp != null) {
            	b = tmp.copy(config, isMutable);
            	tmp.recycle();
            }
		} catch (Exception e) { b=null; }
        return b;
	}
	
	/**
	 * Draws the bitmap into a new one of the given config whose longer side is at most
	 * IMAGE_MAX_SIZE, keeping the aspect ratio; smaller bitmaps are copied at the same size. For
	 * example 2000x1000 with a maximum of 500 gives scale 4 and a 500x250 result. A null bitmap or
	 * any failure returns null.
	 */
	public static Bitmap ScaledBitmap(Bitmap bmp, int IMAGE_MAX_SIZE, Config config) {
		Bitmap b;
		try {
		b = null;
		if (bmp != null) {
			int width = 0; float scale = 1f;
			if (bmp.getWidth() > bmp.getHeight()) {  width = bmp.getWidth(); } else { width = bmp.getHeight(); } 
			if (width > IMAGE_MAX_SIZE) scale = (float)width / (float)IMAGE_MAX_SIZE;  
			b = Bitmap.createBitmap((int)(bmp.getWidth() / scale), (int)(bmp.getHeight() / scale), config);
			Canvas c = new Canvas(b);
			c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), 
					new Rect(0, 0, b.getWidth(), b.getHeight()), null);
		}
		} catch (Exception e)  { b=null; }
		return b;
	}
	
	/**
	 * Same sizing as ScaledBitmap, from the drawable's intrinsic size; the drawable must be a
	 * BitmapDrawable, since any other type fails the cast and null is returned.
	 */
	public static Bitmap ScaledBitmapFromDrawable(Drawable drw, int IMAGE_MAX_SIZE, Config config) {
		Bitmap b;
		try {
		b = null;
		if (drw != null) {
			int width = 0; float scale = 1f;
			if (drw.getIntrinsicWidth() > drw.getIntrinsicHeight()) {  width = drw.getIntrinsicWidth(); } else { width = drw.getIntrinsicHeight(); }
			if (width > IMAGE_MAX_SIZE) scale = (float)width / (float)IMAGE_MAX_SIZE;
			b = Bitmap.createBitmap((int)(drw.getIntrinsicWidth() / scale), (int)(drw.getIntrinsicHeight() / scale), config);
			Canvas c = new Canvas(b);
			c.drawBitmap(((BitmapDrawable)drw).getBitmap(),
		      	new Rect(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight()),
	            new Rect(0, 0, b.getWidth(), b.getHeight()),
		      	null
		    	);
		}
		} catch (Exception e)  { b=null; }
		return b;
	}
	
	/**
	 * Copies in 1 KB chunks, appending to the destination when Append is set and overwriting it
	 * otherwise. Returns false when the source does not exist or an I/O error occurs.
	 */
	public static boolean copyfile(String SrcFile, String DestFile, boolean Append){
		boolean ret = false;
		try {
	        File f1 = new File(SrcFile); // prendo il file sorgente da copiare
	        File f2 = new File(DestFile); // prendo il file destinatario della copia
	        if(f1.exists()){ // se il file da copiare esiste
	            InputStream in = new FileInputStream(f1); // creo un oggetto InputStream, che conterra il file d'origine
	            // ora dico dove prendere gli input, e dove scrivere
	            OutputStream out;
	            if (Append) {
	            	out = new FileOutputStream(f2, true);
	            } else {
	            	out = new FileOutputStream(f2);
	            }
	            byte[] buf = new byte[1024]; // buffer per poter copiare
	            int len;
	            while ((len = in.read(buf)) > 0){ // finche ha trovato dell'input nel file da copiare
	                out.write(buf, 0, len); // scrive il contenuto letto
	            }
	            in.close();
	            out.close();
	            ret = true;
	        }
	      } catch (FileNotFoundException ex){
		  } catch(IOException e){ 
		  }
		return ret;
	}
	
	/**
	 * Writes one line per preference as key;value;type, the type being the value's simple class
	 * name such as Integer, String or Boolean, for example "key;7;Integer". Keys starting with
	 * "version" or "proactiv", in any case, are left out. Each toast shows only when its text is
	 * non-null; the success text is followed by the file path and the error text by the exception
	 * message.
	 */
	public static boolean ExportPrefs(Context context, String fileSettings, SharedPreferences Prefs, String TextOk, String TextError) {
        boolean ret = false; 
        try {
        	FileWriter outFile = new FileWriter(fileSettings);
			PrintWriter out = new PrintWriter(outFile);
			Map<String, ?> PrefsList = Prefs.getAll();
			for (String Pref: PrefsList.keySet()) { 
				if (!Pref.toLowerCase(Locale.getDefault()).startsWith("version") && 	// Exclude from backup
					!Pref.toLowerCase(Locale.getDefault()).startsWith("proactiv"))		// Exclude from backup
					out.println(Pref+";"+PrefsList.get(Pref).toString()+";"+PrefsList.get(Pref).getClass().getSimpleName()); 
			}
            out.flush();
            out.close();
            outFile.close();
            ret = true;
            if (TextOk != null) { Toast.makeText(context, TextOk + fileSettings, Toast.LENGTH_SHORT).show(); }
            
        } catch (Exception ex) { if (TextError != null) { Toast.makeText(context, TextError + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show(); } }
        return ret;
	}
	
	/**
	 * Reads lines in the ExportPrefs format and applies them through one editor committed at the
	 * end, so nothing is stored if a line throws first. Only Integer, String and Boolean values
	 * are restored; other types, lines that do not split into exactly three fields, such as values
	 * holding ';', and the excluded key prefixes are skipped. Integer.decode also accepts hex, so
	 * "0x10" becomes 16. A missing file returns false with no toast.
	 */
	public static boolean ImportPrefs(Context context, String fileSettings, SharedPreferences Prefs, String TextOk, String TextError) {
		String line; String[] lineSplit;
		boolean ret = false; 
		File filePrefs = new File(fileSettings);
		boolean exists = filePrefs.exists();
		try {
	        	if (exists) {
	            	BufferedReader br = new BufferedReader(new FileReader(fileSettings));
					Editor editor = Prefs.edit();
					while ((line = br.readLine()) != null) {
						lineSplit = line.split(";");
						if ((lineSplit.length == 3) && 
							!lineSplit[0].toLowerCase(Locale.getDefault()).startsWith("version") && 	// Exclude from restore 
							!lineSplit[0].toLowerCase(Locale.getDefault()).startsWith("proactiv")) {	// Exclude from restore 
							if (lineSplit[2].equalsIgnoreCase("integer")) {
								editor.putInt(lineSplit[0], Integer.decode(lineSplit[1]));
							} else if (lineSplit[2].equalsIgnoreCase("string")) {
								editor.putString(lineSplit[0], lineSplit[1]);
							} else if (lineSplit[2].equalsIgnoreCase("boolean")) {
								editor.putBoolean(lineSplit[0], Boolean.parseBoolean(lineSplit[1]));
							}
						}
					}
					br.close();
					editor.commit();
					ret = true; 
					if (TextOk != null) { Toast.makeText(context, TextOk, Toast.LENGTH_SHORT).show(); }
	        	} 
	        } catch (Exception ex) { if (TextError != null) { Toast.makeText(context, TextError + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show(); } }
	        return ret;
	}

	/**
	 * The drawable must be a BitmapDrawable, or the cast throws. Clearing the callback detaches it
	 * from its view before its bitmap is recycled, and a bitmap already recycled is left alone.
	 */
	public static void DisposeDrawable(Drawable drawable) {
	 	// Dispose drawable and its bitmap
	 	if (drawable != null) { 
	 		drawable.setCallback(null); 
	 		if (!((BitmapDrawable)drawable).getBitmap().isRecycled()) ((BitmapDrawable)drawable).getBitmap().recycle();
	 	} 
	}
	
	/**
	 * After recycling, the bitmap must not be drawn or read again; null is ignored.
	 */
	public static void DisposeBitmap(Bitmap bmp) {
	 	// Dispose bitmap
	 	if (bmp != null) { 
	 		bmp.recycle();
	 	} 
	}
	
	/**
	 * Opens a chooser with the given title, so the user picks the app that receives the plain-text
	 * subject and body.
	 */
	public static void ShareText(Context context, String subject, String text, String title) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}
	
	/**
	 * Returns the last Chars characters; Chars larger than the length, or negative, throws.
	 * MillisToTime pads with "00" and keeps two, so 5 becomes "005" and then "05".
	 */
	public static String Right(String Text, int Chars) {
		return Text.substring(Text.length()-Chars);
	}
	
	/**
	 * Strips everything up to the last '/' and, without the extension, everything from the last
	 * '.' of what remains: "/music/a.b.mp3" gives "a.b.mp3", or "a.b".
	 */
	public static String GetFileName(String FileName, Boolean WithExtension) {
		String ret = FileName;
		int dotPos = FileName.lastIndexOf("/");
	    if (dotPos >=0) {
	    	ret = FileName.substring(dotPos + 1);
	    }
	    if (!WithExtension) {
	    	dotPos = ret.lastIndexOf(".");
	    	if (dotPos >=0) {
	    		ret = ret.substring(0,dotPos);
	    	}
	    }
	    return ret;
	}
	
	/**
	 * Searches the last '.' in the whole string, directories included, so a path whose only dot is
	 * in a folder name returns the tail after that dot; no dot gives "".
	 */
	public static String GetExtension(String FileName, Boolean WithDot) {
		String ret = "";
		int dotPos = FileName.lastIndexOf(".");
	    if (dotPos >=0) { 
	    	if (WithDot) {
	    		ret = FileName.substring(dotPos);
	    	} else {
	    		ret = FileName.substring(dotPos+1);
	    	}
	    }
	    return ret;
	}
	
	/**
	 * Formats a position in milliseconds as mm:ss, or hh:mm:ss from one hour up; only the hour of
	 * the day is read, so positions of 24 hours or more wrap around.
	 */
	public static String MillisToTime(long progress) {
		String ret = "";
		Date currPos = new Date(progress);
		Integer Hours = currPos.getHours();
		// Date fields are in local time, so the date is moved by the timezone offset (in minutes,
		// negative east of UTC) to read the elapsed hours, minutes and seconds, in any zone.
		if (currPos.getTimezoneOffset()!=0) { currPos = new Date(progress + currPos.getTimezoneOffset() * 60000L); Hours = currPos.getHours(); }
		// Hours of 0 fall back to mm:ss, e.g. 65000 ms gives "01:05" and 3725000 ms gives
		// "01:02:05".
		if (Hours > 0 && Hours < 24) {
			ret = Right("00"+Hours, 2)+":"+Right("00"+currPos.getMinutes(), 2)+":"+Right("00"+currPos.getSeconds(), 2);
		} else {
			ret = Right("00"+currPos.getMinutes(), 2)+":"+Right("00"+currPos.getSeconds(), 2);
		}
		return ret;
	}
	
	/**
	 * Sets the bar's range to the stream's maximum and its position to the current volume before
	 * attaching the listener, so this first sync neither changes the volume nor touches the
	 * preference. From then on every progress change, from the user or from code, sets the stream
	 * volume and stores VolumeMute as false.
	 */
	public static void initVolumeBar(final Context context, SeekBar bar, final int stream, final ImageButton btnBar, final int drwBarOn, final SharedPreferences Prefs) {
    	final AudioManager AuMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        bar.setMax(AuMgr.getStreamMaxVolume(stream));
        setVolumeBar(context, bar, stream);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Flags of 0 change the volume without showing the system volume panel or playing
				// a sound.
				AuMgr.setStreamVolume(stream, progress, 0);
				// Only a positive volume switches the button to its "on" image; moving to 0 leaves
				// the image as it is.
				if (progress > 0) {
					btnBar.setImageResource(drwBarOn);
				}
		    	Editor editor = Prefs.edit(); 
		        editor.putBoolean("VolumeMute", false);
		        editor.commit();
			}
			public void onStartTrackingTouch(SeekBar bar) { }
			public void onStopTrackingTouch(SeekBar bar) { }
		});
    }
    
    /**
     * Moves the bar to the stream's current volume; once initVolumeBar has attached its listener,
     * a changed position also fires it, which rewrites the volume and clears VolumeMute.
     */
    public static void setVolumeBar(Context context, SeekBar bar, int stream) {
    	AudioManager AuMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	bar.setProgress(AuMgr.getStreamVolume(stream));
    }
    
    public static int getMaxVolumeBar(Context context, int stream) {
    	AudioManager AuMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	return AuMgr.getStreamMaxVolume(stream);
    }

    /**
     * Converts density-independent pixels rounding half up: at density 1.5, 3 dp is 4.5 and
     * becomes 5.
     */
    public static int dp2px(Context context, int dip) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int) ( dip * scale + 0.5f);
	}
    
    /**
     * Inverse of dp2px with the same rounding: at density 1.5, 10 px is 6.67 and becomes 7.
     */
    public static int px2dp(Context context, int px) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int) ( px / scale + 0.5f);
    }
	
    public static int getWidth(Context context) {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	return display.getWidth();
    }
    
    public static int getHeight(Context context) {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	return display.getHeight();
    }
    
    /**
     * From API 8 returns the display rotation, one of the Surface values 0 to 3 for 0 to 270
     * degrees; before that it falls back to getOrientation, whose values come from Configuration,
     * so the meaning of the number depends on the API level.
     */
    public static int getRotation(Context context) {
		int rotation;
		if (Build.VERSION.SDK_INT >= 8) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();    
			rotation = display.getRotation();
		} else {
			rotation = getOrientation(context);
		}
		return rotation;
    }
    
    // Return: ORIENTATION_UNDEFINED = 0, ORIENTATION_PORTRAIT = 1, ORIENTATION_LANDSCAPE = 2, ORIENTATION_SQUARE = 3;
    public static int getOrientation(Context context) {
        int W = Utility.getWidth(context);
        int H = Utility.getHeight(context);
        // Equal width and height give SQUARE, so a square display reports neither portrait nor
        // landscape.
        return (W > H) ? Configuration.ORIENTATION_LANDSCAPE : (W < H) ? Configuration.ORIENTATION_PORTRAIT : (W == H) ? Configuration.ORIENTATION_SQUARE : Configuration.ORIENTATION_UNDEFINED; 
    }
    
    public static String getOrientationText(Context context) {
    	switch (getOrientation(context)) {
    		case Configuration.ORIENTATION_PORTRAIT: 	return "Portrait";
    		case Configuration.ORIENTATION_LANDSCAPE:	return "Landscape";
    		case Configuration.ORIENTATION_SQUARE: 		return "Square";
    		default:									return "Undefined";
    	}
    }
    
    public static void setScreenOrientation(Activity activity, int requestedOrientation) {
    	// Passes a screen orientation constant straight to the activity, which may recreate itself
    	// to apply it.
    	activity.setRequestedOrientation(requestedOrientation);
    }
	
    /**
     * Masks the size bits of screenLayout, giving 0 to 4 as noted; API levels below 4 give 0,
     * which getScreenLayoutText shows as Undefined.
     */
    public static int getScreenLayout(Context context) {
    	if (Build.VERSION.SDK_INT < 4) {
    		return 0;
    	} else {
	    	Configuration config = context.getResources().getConfiguration();
	    	return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK); // 0, 1, 2, 3, 4
    	}
    }
    
    public static String getScreenLayoutText(Context context) {
    	switch (getScreenLayout(context)) {
    		case Configuration.SCREENLAYOUT_SIZE_SMALL: 	return "Small"; 	// 1
    		case Configuration.SCREENLAYOUT_SIZE_NORMAL: 	return "Normal"; 	// 2
    		case Configuration.SCREENLAYOUT_SIZE_LARGE: 	return "Large"; 	// 3
    		case Configuration.SCREENLAYOUT_SIZE_XLARGE: 	return "X-Large"; 	// 4
    		default: 										return "Undefined"; // 0
    	}
    }
    
    /**
     * Returns densityDpi, for example 160 on a medium-density screen; below API 4 it returns 0,
     * which getScreenDPIText turns into an empty label.
     */
    public static int getScreenDPI(Context context) {
    	if (Build.VERSION.SDK_INT < 4) {
    		return 0;
    	} else {
    		return context.getResources().getDisplayMetrics().densityDpi;
    	}
    }
    
    public static String getScreenDPIText(Context context) {
    	int dpi = getScreenDPI(context);
    	// Buckets by upper bound: 120 is LDPI, 160 MDPI, 213 and 240 HDPI, 320 and above XHDPI; 0
    	// or less gives "".
    	return (dpi > 0 && dpi <= 120) ? "LDPI" : (dpi > 120 && dpi <= 160) ? "MDPI" : (dpi > 160 && dpi <= 240) ? "HDPI" : (dpi > 240) ? "XHDPI" : "";
    }
    
    public static Boolean isScreenOn(Context context) {
    	Boolean ret = false;
    	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	if (powerManager.isScreenOn()) ret = true;
    	return ret; 
    }

    public static void setAlarm(Context context, int appWidgetId, boolean stop, final String URI_SCHEME, int refreshSeconds) {
		Intent widgetUpdate = new Intent(); 
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		widgetUpdate.putExtra(
			AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			  
		widgetUpdate.setData(Uri.withAppendedPath(
			Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		 
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this widget but replaces its
		// extras with the new ones.
		PendingIntent newPending = PendingIntent.getBroadcast(
			context, 
			0, 
			widgetUpdate, 
			PendingIntent.FLAG_UPDATE_CURRENT
		);
		    
    	AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	if (!stop) {
    		// ELAPSED_REALTIME does not wake the device, so updates wait while it sleeps; the
    		// first fires at once and then every refreshSeconds, 60 giving 60000 ms.
    		alarms.setRepeating(
    				AlarmManager.ELAPSED_REALTIME, 
    				SystemClock.elapsedRealtime(), 
    				refreshSeconds*1000, 
    				newPending
    			);
    	} else {
    		alarms.cancel(newPending);
    	}
    }

    /**
     * Builds the PendingIntent used for widget clicks. With getActivity it only targets objClass
     * and ignores widgetId, action and the URI scheme; otherwise it broadcasts the action to
     * objClass with the widget id as both extra and data, the data keeping different widgets'
     * intents apart though all use request code 0.
     */
    public static PendingIntent makePendingIntent(
    	Context context, int widgetId, 
    	Class<?> objClass, Boolean getActivity, String action, 
    	final String URI_SCHEME, int pendingIntentFlags
   	) {
		Intent intent = new Intent(context, objClass);
		PendingIntent activity;
		if (getActivity) { 
			activity = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);
		} else {
			intent.setAction(action);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/#open"), String.valueOf(widgetId)));
			activity = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags);
		}
		return activity;
	}
    
    /**
     * Sends the cleaned query to the search endpoint and reads the reply line by line. With Type
     * "a" all lines are joined without separators and returned as the single element; with any
     * other Type each line is one element, at most MaxResults. Errors are logged and the list is
     * returned as it stands, so an empty list can mean failure.
     */
    public static ArrayList<String> GoogleSearchImages(Context mContext, String Text, int MaxResults, String ImageSize, String Type) {
    	ArrayList<String> ret = new ArrayList<String>();
    	try {
    		String query = "http://www.nordvale-apps.example/utility/searchimages.php?q=";
    		// The query is lower-cased, punctuation becomes spaces, a few accented vowels are
    		// flattened, and the rest is URL-encoded, so spaces become %20.
    		query = query + Uri.encode(Text.toLowerCase()
    			   .replace("'", " ")
    			   .replace("@", " ")
    			   .replace("-", " ")
    			   .replace("_", " ")
    			   .replace(".", " ")
    			   .replace(",", " ")
    			   .replace("à", "a")
    			   .replace("á", "a")
    			   .replace("è", "e")
    			   .replace("é", "e")
    			   .replace("ì", "i")
    			   .replace("í", "i")
    			   .replace("ò", "o")
    			   .replace("ó", "o")
    			   .replace("ù", "u")
    			   .replace("ç", "c"));
    		
    		// An empty ImageSize leaves the size parameter out; a null one throws and yields an
    		// empty list.
    		if (!ImageSize.equals("")) { query = query + "&isz=" + ImageSize; }
    		
    		URL url = new URL(query);
    		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
    		String line; String HTMLfile = ""; int c = 0; 
    		while ((line = in.readLine()) != null) {
    			if (Type.equalsIgnoreCase("a")) {
    				HTMLfile = HTMLfile + line;
    			} else {
    				if (c >= MaxResults) { break; } c++; // For rapid search
    				ret.add(line);
    			}
    		}
    		in.close();
    		if (Type.equalsIgnoreCase("a")) {
    			ret.add(HTMLfile);
    		}
    		
    	} catch(Exception e) {
    		Log.e(LOG_TAG + "_GoogleSearchImages","Generic error: " + e.getMessage());
    	}
    	return ret;
    }

    /**
     * Takes the first MaxResults lines as they are, with no check that they are URLs; a MaxResults
     * of 0 gives an empty list.
     */
    public static ArrayList<String> ExtractMyImgURLs(String html, int MaxResults) { // Return a max number of MaxResults URL
    	ArrayList<String> ret = new ArrayList<String>();
    	String[] lines = html.split("\n"); int c = 0;
    	for (String url : lines) {
			if (c >= MaxResults) { break; } c++;
			ret.add(url);
    	}
    	return ret;
    }
    
    /**
     * Finds anchor tags and returns their href values, counting only absolute http or https links
     * toward MaxResults, so relative links are skipped. As '.' does not match line breaks, an
     * anchor split across lines is not found.
     */
    public static ArrayList<String> ExtractURLs(String html, int MaxResults) { // Return a max number of MaxResults URL
    	ArrayList<String> ret = new ArrayList<String>();
    	Pattern pattern = Pattern.compile("<a.*?href=[\"'](.*?)[\"'].*?>(.*?)</a>");
    	Matcher matcher = pattern.matcher(html);
    	int c = 0;
    	while (matcher.find()) {
    		if (c >= MaxResults) { break; }
    		if (matcher.group(1).toLowerCase().startsWith("http://") ||
    			matcher.group(1).toLowerCase().startsWith("https://")) {
    			c++; ret.add(matcher.group(1));
    		}
    	}
    	return ret;
    }
    
    public static ArrayList<String> ExtractGoogleImgURLs(String html, int MaxResults) { // Return a max number of MaxResults URL
    	ArrayList<String> ret = new ArrayList<String>();
    	Pattern pattern = Pattern.compile("<a.*?href=[\"'].*?[?&].*?[?&]imgurl=(.*?)&.*?[\"'].*?>(.*?)</a>");
    	Matcher matcher = pattern.matcher(html);
    	int c = 0;
    	while (matcher.find()) {
    		if (c >= MaxResults) { break; }
    		if (matcher.group(1).toLowerCase().startsWith("http://") ||
			    matcher.group(1).toLowerCase().startsWith("https://")) {
    			c++; ret.add(matcher.group(1));
    		}
    	}
    	return ret;
    }
    
    /**
     * Same scan as ExtractURLs over the src attribute of img tags, so thumbnails given as relative
     * paths or data URIs are skipped.
     */
    public static ArrayList<String> ExtractGoogleImgThumbURLs(String html, int MaxResults) { // Return a max number of MaxResults URL
    	ArrayList<String> ret = new ArrayList<String>();
    	Pattern pattern = Pattern.compile("<img.*?src=[\"'](.*?)[\"'].*?>");
    	Matcher matcher = pattern.matcher(html);
    	int c = 0;
    	while (matcher.find()) {
    		if (c >= MaxResults) { break; }
    		if (matcher.group(1).toLowerCase().startsWith("http://") ||
			    matcher.group(1).toLowerCase().startsWith("https://")) {
    			c++; ret.add(matcher.group(1));
    		}
    	}
    	return ret;
    }
    
    /**
     * Downloads with a GET on the calling thread and writes fileOut only on HTTP 200, so other
     * status codes create no file. A null, empty or malformed URL is only logged. Other files are
     * buffered fully in memory and written in one go; images are decoded and re-encoded as PNG,
     * where the quality value has no effect, and an undecodable image leaves an empty file.
     */
    public static void DownloadFile(Context context, String fileUrl, String fileOut, Boolean IsImage) {
    	Log.i(LOG_TAG, "DownloadFile: fileUrl=" + fileUrl + " - fileOut=" + fileOut + " - IsImage=" + IsImage.toString());
    	URL myFileUrl = null;
    	if (fileUrl != null) {
    		if (!fileUrl.equalsIgnoreCase(""))  {
    			try {
    				myFileUrl = new URL(fileUrl);
    			} catch (MalformedURLException e) {
    				Log.e(LOG_TAG + "_DownloadFile", "Malformed URL!!!"); 
    			}
    		}
    	}
    	if (myFileUrl != null) {
    		try {
	            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	            if (conn != null) {
		            conn.setRequestMethod("GET");
		            conn.connect();
		            InputStream is = null;
		
		            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
		            	is = conn.getInputStream();
		            } 
		            
		            if(null != is) {
	            		FileOutputStream fos = new FileOutputStream(fileOut);
	            		if(null != fos) { 
	            			if (!IsImage) {
			            		BufferedInputStream bis = new BufferedInputStream(is);
			            		ByteArrayBuffer bab = new ByteArrayBuffer(64);
			            		int current = 0;
			            		while((current = bis.read()) != -1){
			            			bab.append((byte)current);
			            		}
			            		fos.write(bab.toByteArray());
	            			} else {
	            				Bitmap bmImg = BitmapFactory.decodeStream(is);
	            				if (bmImg != null) { 
		            				bmImg.compress(Bitmap.CompressFormat.PNG, 75, fos);
		            				bmImg.recycle();
	            				}
	            			}
	            			fos.close();
	            		}
	            		is.close();
	            	}
	            	conn.disconnect();
	            } 
            } catch (IOException e) { 
            	Log.e(LOG_TAG+"_DownloadFile", "IOException: " + e.toString());
            }
    	}
    }
    
    /**
     * Walks the view tree depth first, detaching each background drawable's callback so the
     * drawables no longer refer to their views, then empties each group after its children are
     * done.
     */
    public static void unbindDrawables(View view) {
        if (view != null) {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            // AdapterView subclasses throw on removeAllViews, which this empty catch absorbs.
	            try { ((ViewGroup) view).removeAllViews(); } catch (Exception ex) {}
	        }
        }
    }
    
	/**
	 * Returns true when the package manager knows the package; any exception, such as
	 * NameNotFoundException, gives false.
	 */
	public static boolean checkPackageExist(Context context, String packageName) {
		boolean ret = false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			ret = true;
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Prefers a search intent aimed at the YouTube app when it is installed, otherwise opens the
	 * results page with the query URL-encoded. Any failure to start an activity shows Error as a
	 * toast.
	 */
	public static void searchVideoYouTube(Context context, String query, String Error) {
		try {
			if (checkPackageExist(context, "com.google.android.youtube")) {
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				intent.setPackage("com.google.android.youtube");
				intent.putExtra("query", query); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/results?search_query="+Uri.encode(query))));
			}
		} catch (Exception e) { Toast.makeText(context, Error, Toast.LENGTH_SHORT).show(); }
	}
	
	/**
	 * Builds the watch address from videoID as given, without encoding, and catches no exception.
	 */
	public static void viewVideoYouTube(Context context, String videoID) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v="+videoID)));
	}
	
	/**
	 * Blurs by shrinking by radiusBlur and scaling back with filtering: a 400x300 bitmap with
	 * radius 4 goes to 100x75 and back to 400x300. A radius of 0, or one that makes a side 0,
	 * throws and the original bitmap is returned.
	 */
	public static Bitmap GetBlurredBitmap(Bitmap original, int radiusBlur) {
		Bitmap ret;
		try {
			ret = Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight());
			Bitmap small = Bitmap.createScaledBitmap(ret,ret.getWidth()/radiusBlur,ret.getHeight()/radiusBlur,true);
			ret = Bitmap.createScaledBitmap(small,ret.getWidth(),ret.getHeight(),true);
		} catch (Exception e) {
			Log.e(LOG_TAG+"_GetBlurredBitmap",e.toString());
			ret = original;
		}
		return ret;
	}
	
	/**
	 * Draws the original through a paint with the given alpha, 0 to 255, so 128 gives about half
	 * opacity; the result uses config, and any failure returns the original.
	 */
	public static Bitmap SetBitmapAlpha(Bitmap original, int Alpha, Bitmap.Config config) {
		Bitmap ret;
		try {
			ret = Bitmap.createBitmap(original.getWidth(), original.getHeight(), config);
			Paint paint = new Paint(); 
			paint.setAlpha(Alpha); 
			Canvas canvas = new Canvas(ret);
			canvas.drawBitmap(original, 0, 0, paint);
		} catch (Exception e) {
			Log.e(LOG_TAG+"_SetBitmapAlpha",e.toString());
			ret = original;
		}
		return ret;
	}
	
	/**
	 * Computes a cover fit: the image keeps its aspect ratio and fills the whole space, so one
	 * side matches the space and the other may overflow. A square image or a square space takes
	 * the else branches. An 800x600 image in a 400x300 space gives 400x300; in a 300x400 space it
	 * gives width 533 and height 399 after integer division. A zero image side divides by zero.
	 */
	public static Rect FitImage(int ImageSizeW, int ImageSizeH, int SpaceSizeW, int SpaceSizeH, int ScreenSizeW, int ScreenSizeH) {
		int NewAltezza, NewLarghezza;
		if (ImageSizeW > ImageSizeH) { // Se l'immagine è orizzontale
			if (SpaceSizeW > SpaceSizeH)  { // Se il contenitore è orizzontale
				NewAltezza = (ImageSizeH * SpaceSizeW) / ImageSizeW; // Se il campo è orizzontale ridimensiono in base alla larghezza
				if (NewAltezza < SpaceSizeH) NewAltezza = SpaceSizeH; // Se è minore del contenitore reimposto l'altezza
				NewLarghezza = (ImageSizeW * NewAltezza) / ImageSizeH;
			} else {
				NewLarghezza = (ImageSizeW * SpaceSizeH) / ImageSizeH; // Se il campo è verticale ridimensiono in base all'altezza
				if (NewLarghezza < SpaceSizeW) NewLarghezza = SpaceSizeW; // Se è minore del contenitore reimposto la larghezza
				NewAltezza = (ImageSizeH * NewLarghezza) / ImageSizeW;
			}
		} else {
			if (SpaceSizeW > SpaceSizeH) { // Se il contenitore è orizzontale
				NewLarghezza = (ImageSizeW * SpaceSizeH) / ImageSizeH;
				if (NewLarghezza < SpaceSizeW) NewLarghezza = SpaceSizeW;
				NewAltezza = (ImageSizeH * NewLarghezza) / ImageSizeW;
			} else {
				NewAltezza = (ImageSizeH * SpaceSizeW) / ImageSizeW;
				if (NewAltezza < SpaceSizeH) NewAltezza = SpaceSizeH;
				NewLarghezza = (ImageSizeW * NewAltezza) / ImageSizeH;
			}
		}
		// The rectangle is centred on the screen size, not on the space: the 400x300 result on a
		// 1280x800 screen spans 440,250 to 840,550.
		Point pt = new Point((ScreenSizeW - NewLarghezza) / 2, (ScreenSizeH - NewAltezza) / 2);
		return new Rect(pt.x, pt.y, pt.x + NewLarghezza, pt.y + NewAltezza); // Return destination rectangle of fit image
	}
	
	/**
	 * Creates a newWidth x newHeight canvas and draws the original into the FitImage rectangle; as
	 * FitImage centres on the screen size, the image sits centred on the canvas only when the
	 * canvas matches the screen. Any failure returns the original.
	 */
	public static Bitmap ResizeBmp(Context context, Bitmap original, int newWidth, int newHeight, Bitmap.Config config) {
		Bitmap ret;
		try {
			ret = Bitmap.createBitmap(newWidth, newHeight, config);
			Canvas c = new Canvas(ret);
			Rect rectBmpDest = Utility.FitImage( 
				original.getWidth(), original.getHeight(),
				ret.getWidth(), ret.getHeight(),
				Utility.getWidth(context), Utility.getHeight(context)
			);
			c.drawBitmap(original, 
				new Rect(0,0,original.getWidth(),original.getHeight()),
				rectBmpDest,
				null
			);
		} catch (Exception e) {
			Log.e(LOG_TAG+"_ResizeBmp",e.toString());
			ret = original;
		}
		return ret;
	}
	
	/**
	 * Produces an ARGB_8888 bitmap sized to the bounding box of the framed bitmap rotated by Angle
	 * degrees. For a 100x50 bitmap, frame 5 and 90 degrees, the framed 110x60 gives a 60x110
	 * result; the bitmap is drawn at -20,30 after the canvas is rotated about its centre, so it
	 * ends up centred. Any failure returns the original.
	 */
	public static Bitmap RotateAndFrame(Bitmap original, int FrameColor, float FrameWidth, float Angle) {
		Bitmap ret;
		try {
			Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  
			Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			Paint sNumPaint = new Paint(Paint.LINEAR_TEXT_FLAG); 
			sNumPaint.setColor(Color.BLACK); 
			sNumPaint.setTextSize(25);
			sNumPaint.setTextAlign(Paint.Align.RIGHT); 
		    sStrokePaint.setStrokeWidth(FrameWidth); 
		    sStrokePaint.setStyle(Style.STROKE); 
		    sStrokePaint.setColor(FrameColor);
		    
		    double radAngle = Math.toRadians(Angle);    
		    int bitmapWidth = original.getWidth(); 
		    int bitmapHeight = original.getHeight(); 
		    double cosAngle = Math.abs(Math.cos(radAngle)); 
		    double sinAngle = Math.abs(Math.sin(radAngle)); 
		    int strokedWidth = (int)(bitmapWidth + 2 * FrameWidth);          
		    int strokedHeight = (int)(bitmapHeight + 2 * FrameWidth);
		    
		    int width = (int)(strokedHeight * sinAngle + strokedWidth * cosAngle); 
		    int height = (int)(strokedWidth * sinAngle + strokedHeight * cosAngle); 

		    float x = (width - bitmapWidth) / 2f; 
		    float y = (height - bitmapHeight) / 2f; 
		    
		    ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);    
		    Canvas canvas = new Canvas(ret); 
			canvas.rotate(Angle, width / 2f, height / 2f); 
		    canvas.drawBitmap(original, x, y, sPaint);
		    // The stroke is centred on the bitmap's edge, so half the frame width covers the image
		    // and half lies outside it.
		    canvas.drawRect(x, y, bitmapWidth + x, bitmapHeight + y, sStrokePaint);  
		} catch (Exception e) {
			Log.e(LOG_TAG+"_RotateAndFrame",e.toString());
			ret = original;
		}
		return ret;
	}
	
	/**
	 * Builds an 80 pixel high reflection of the bitmap's bottom strip: the strip is blurred by
	 * halving and scaling back, flipped by the shader matrix and faded by a gradient. Nothing is
	 * caught here, so the bitmap must be at least 80 pixels high and 2 wide or the bitmap calls
	 * throw.
	 */
	public static Bitmap GetReflection(Bitmap bitmap) {
		int reflectionH = 80;
		Bitmap reflection = Bitmap.createBitmap(bitmap.getWidth(), reflectionH, Bitmap.Config.ARGB_8888);
		Bitmap blurryBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()-reflectionH, bitmap.getWidth(), reflectionH);
		Bitmap smallBitmap = Bitmap.createScaledBitmap(blurryBitmap, blurryBitmap.getWidth()/2, blurryBitmap.getHeight()/2,true);
		blurryBitmap = Bitmap.createScaledBitmap(smallBitmap, blurryBitmap.getWidth(), blurryBitmap.getHeight(),true);
		BitmapShader bitmapShader = new BitmapShader(blurryBitmap, TileMode.CLAMP, TileMode.CLAMP);
		Matrix invertMatrix = new Matrix();
		// preTranslate applies first, so a strip row at y lands at 80 - y: the strip's top row
		// ends at the reflection's bottom and its bottom row next to the top.
		invertMatrix.setScale(1,-1);
		invertMatrix.preTranslate(0, -reflectionH);
		bitmapShader.setLocalMatrix(invertMatrix);
		// The gradient's alpha falls from 0x80 at the top to 0 at the bottom; DST_IN scales the
		// reflected pixels by that alpha, so the reflection starts at about half opacity and fades
		// out.
		Shader alphaGradient = new LinearGradient(0, 0, 0, reflectionH, 0x80ffffff, 0x00000000, TileMode.CLAMP);
		ComposeShader compositor = new ComposeShader(bitmapShader, alphaGradient, PorterDuff.Mode.DST_IN);
		Paint reflectionPaint = new Paint();
		reflectionPaint.setShader(compositor);
		Canvas canvas = new Canvas(reflection);
		canvas.drawRect(0, 0, reflection.getWidth(), reflection.getHeight(), reflectionPaint);
		return reflection;
	}
	
	/**
	 * Tests a point in screen coordinates against the view's on-screen bounds; the right and
	 * bottom edges count as inside, so a point at x plus the width is contained.
	 */
	public static boolean isViewContains(View view, int rx, int ry) {
	    int[] l = new int[2];
	    view.getLocationOnScreen(l);
	    int x = l[0];
	    int y = l[1];
	    int w = view.getWidth();
	    int h = view.getHeight();
	    if (!(rx < x || rx > x + w || ry < y || ry > y + h)) return true;
	    return false;
	}
	
	/**
	 * Writes the whole array, replacing any existing file; any exception gives false.
	 */
	public static boolean writeFile(byte[] data, String fileName) {
		boolean ret = false;
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
			ret = true;
		} catch (Exception e) {}
       return ret;
   }
	
	/**
	 * Lists 18 broadcast actions: nine "metachanged" and nine "playstatechanged" actions under the
	 * same nine package prefixes, in the same order.
	 */
	public static ArrayList<String> getBTMusicPackages() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add("com.android.music.metachanged");
		ret.add("com.samsung.sec.android.MusicPlayer.metachanged");
		ret.add("com.samsung.music.metachanged");
		ret.add("com.samsung.sec.metachanged");
		ret.add("com.samsung.sec.android.metachanged");
		ret.add("com.samsung.MusicPlayer.metachanged");
		ret.add("com.sec.android.app.music.metachanged");
		ret.add("com.htc.music.metachanged");
		ret.add("com.sonyericsson.music.metachanged");
		
		ret.add("com.android.music.playstatechanged");
		ret.add("com.samsung.sec.android.MusicPlayer.playstatechanged");
		ret.add("com.samsung.music.playstatechanged");
		ret.add("com.samsung.sec.playstatechanged");
		ret.add("com.samsung.sec.android.playstatechanged");
		ret.add("com.samsung.MusicPlayer.playstatechanged");
		ret.add("com.sec.android.app.music.playstatechanged");
		ret.add("com.htc.music.playstatechanged");
		ret.add("com.sonyericsson.music.playstatechanged");
		return ret;
	}
	
	/**
	 * Publishes the current track two ways: a sticky broadcast for every action from
	 * getBTMusicPackages, and, when a RemoteControlClient is given, its playback state and
	 * metadata. Null strings become empty first, so no extra or metadata text is null. Failures
	 * are logged only when the "showinfodebug" preference is on and never stop the method, so one
	 * failing action does not prevent the rest.
	 */
	public static void updateBTDeviceInfo(final Context context, String SongTitle, String ArtistName, String AlbumName, boolean isPlaying, final RemoteControlClient mRemoteControlClient, final SharedPreferences Prefs, String Error, int SongPos, MusicFile Song, int SongsListSize) {
		if (SongTitle==null) SongTitle = "";
		if (ArtistName==null) ArtistName = "";
		if (AlbumName==null) AlbumName = "";
		
		if (Prefs!=null && Prefs.getBoolean("showinfodebug", false)) Log.i(LOG_TAG, "updateBTDeviceInfo - Song: " + SongTitle + " - " + ArtistName + " - " + AlbumName);
		
		// Broadcast the track info with the intent actions used by common music players
		for (String whatIntent: getBTMusicPackages()) {
			try {
				Intent avrcp = new Intent(whatIntent);
				avrcp.putExtra("track", SongTitle);
				avrcp.putExtra("artist", ArtistName);
				avrcp.putExtra("album", AlbumName);
				avrcp.putExtra("playing", isPlaying);
				avrcp.putExtra("id", (long) SongPos);
				avrcp.putExtra("duration", 0L);
				// The cover path comes from the song's cached cover file and is sent only while a
				// Cover bitmap is loaded; otherwise an empty path is sent.
				if (Song!=null && Song.Cover!=null) avrcp.putExtra("coverart", Song.CacheCoverFile.getAbsolutePath());  
				else avrcp.putExtra("coverart", "");
				context.sendStickyBroadcast(avrcp);
			} catch (Exception ex) {
				if (Prefs!=null && Prefs.getBoolean("showinfodebug", false)) Log.i(LOG_TAG, "updateBTDeviceInfo Intent: " + whatIntent + " - Error: " + Error + " - Message : " + ex.getMessage());
			}
		}
		if (mRemoteControlClient!=null) {
			try {
				mRemoteControlClient.setPlaybackState(
					isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED
				);
				// editMetadata(true) starts from empty metadata, so values from the previous track
				// do not carry over.
				RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(true);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, SongTitle);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ArtistName);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, AlbumName);
				ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, ArtistName);
				ed.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, SongPos);
				ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L);
				if (Song!=null && Song.Cover!=null) {
					Bitmap albumArt = Song.Cover; 
					if (albumArt != null) {
					    // The artwork handed over is a copy, a bitmap separate from Song.Cover; a
					    // null config, which getConfig returns for some formats, falls back to
					    // ARGB_8888.
					    Config config = albumArt.getConfig();
					    if (config == null) { config = Config.ARGB_8888; }
					    albumArt = albumArt.copy(config, false);
					}
					ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
				} else {
					ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
				}
				ed.apply(); // Commit the metadata to the remote control client
			} catch (Exception ex) {
				if (Prefs!=null && Prefs.getBoolean("showinfodebug", false)) Log.i(LOG_TAG, "updateBTDeviceInfo Error mRemoteControlClient: " + ex.getMessage());
			}
		}
	}
	
	public static void vibrate(Context context, int time) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for time milliseconds.
		v.vibrate(time);
	}
	
	/**
	 * Resolves a drawable by its resource name in this package; an unknown name gives identifier
	 * 0, and getDrawable then throws Resources.NotFoundException.
	 */
	public static Drawable getDrawableByName(Context context, String name) {
		return context.getResources().getDrawable(
			context.getResources().getIdentifier(
				name, 
				"drawable", 
				context.getPackageName()
			)
		);
	}
}
