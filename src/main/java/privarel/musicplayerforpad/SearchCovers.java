/*
 * Provides a screen where the user types text, gets a grid of cover image results and picks one,
 * whose URL goes back through the static URLImageSelected with RESULT_OK. The caller sets the
 * static Title, TextSearch and Fullscreen before starting it. GetCovers clears the previous
 * results and starts a worker thread that calls Utility.GoogleSearchImages. The worker stores the
 * list in Images and raises EndSearch. The Searching runnable polls on the UI thread until that
 * flag is set, then installs CoversAdapter. The adapter fetches each visible image with
 * DownloadImageTask and caches it in Bitmaps by position, and the Searches counter keeps stale
 * workers from publishing.
 */
package privarel.musicplayerforpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SearchCovers extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener  {
	/**
	 * Result read by the caller after RESULT_OK; onCreate resets it to "" so an earlier pick never
	 * leaks into a new session.
	 */
	public static String			URLImageSelected = "";
	public static String 			Title = "Search cover :";
	/**
	 * Starting query, also written back into the field when the user taps it while it is blank.
	 */
	public static String 			TextSearch = "";
	public static int 				SongPos = -1;
	public static Boolean			Fullscreen = false;
	private Activity 				mActivity = null;
	private Context  				mContext = null;	
	private GridView 			    gvResults = null;
	private ProgressBar 			prbSearch = null;
	private ImageButton 			btnRemoveText = null;
	private ImageButton 			btnSearchText = null;
	private TextView 			    statusSearch  = null;
	private EditText 			    etText = null;
    private Handler     	        TimerHandler  = null;
	/**
	 * Number of results requested per search and the length of the Bitmaps cache, so grid
	 * positions at or beyond it are never drawn or downloaded.
	 */
	private int 					NumImages = 15;
	/**
	 * Per-position bitmap cache whose index matches Images; a fresh array is made per search and
	 * the old one is recycled by DestroyBitmaps.
	 */
	private Bitmap[]				Bitmaps = null;
	/**
	 * Volatile because the worker thread writes it and the Searching poller reads it on the UI
	 * thread.
	 */
	private volatile Boolean 		EndSearch = false;
	/** Counts the searches, so that only the newest one's worker hands on its results. */
	private int 					Searches = 0;
	/**
	 * Results of the latest finished search; null from the start of GetCovers until the worker
	 * publishes.
	 */
	private ArrayList<String>	    Images = null;
	private InputMethodManager 	    imm = null;
	private	AdView 					adView = null;	
//---------------------------
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or it would not apply
		// to the inflated views.
		if (Utility.getScreenLayout(this)<Configuration.SCREENLAYOUT_SIZE_XLARGE) setTheme(android.R.style.Theme_Black);			
		super.onCreate(savedInstanceState);
	    if (Images!=null){
		    Images.clear();
		    Images = null;
	    }
	    DestroyBitmaps();
		URLImageSelected = "";
		mContext = this;
		mActivity = this;
		setTitle(Title);
        // Fullscreen is only forced below Honeycomb and only when the caller asked for it.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) &&(Fullscreen)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.search_covers);
		//Versione free??
    	if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ProActivated", false)){
			//banner
			LinearLayout  layout = (LinearLayout)findViewById(R.id.search_covers_layout);
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			// Extra-large screens get the wider full banner, all others the standard banner.
			if (Utility.getScreenLayout(mContext)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
				adView.setAdSize(AdSize.FULL_BANNER);
			} else {
				adView.setAdSize(AdSize.BANNER);
			}
		    adView.setPadding(0, 5, 0, 5);
		    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(adView);
			AdRequest adR =  new AdRequest.Builder()
									    .addKeyword("music")
									    .addKeyword("player")
									    .addKeyword("android")
									    .addKeyword("tablet")
									    .addKeyword("playlist")
									    .addKeyword("song")
									    .addKeyword("sound")
									    .build();
		    if ((adView!=null)&&(adR!=null)){
		    	adView.loadAd(adR);
		    }
    	}			
	    imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE); 
	    gvResults = (GridView) findViewById(R.id.search_covers_grid);
	    gvResults.setOnItemClickListener(this);
	    gvResults.setOnItemSelectedListener(this);
	    gvResults.setOnItemLongClickListener(this);
		prbSearch = (ProgressBar) findViewById(R.id.search_covers_progress);
		statusSearch  = (TextView) findViewById(R.id.search_covers_status);		
		etText = (EditText) findViewById(R.id.search_covers_text);
		if (etText!=null){
			etText.setText(TextSearch);
			etText.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
			        // On finger up with a blank field the default query is restored; returning
			        // false lets the EditText still take focus and place the cursor.
			        if ((MotionEvent.ACTION_UP == event.getAction())){
			            if (etText.getText().toString().trim().equalsIgnoreCase("")) etText.setText(TextSearch);
			        }			
					return false;
				}			
			});	 
			etText.setOnKeyListener(new View.OnKeyListener() {					
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                // Search or Enter with non-blank text starts a search; returning false leaves
	                // the key event to the EditText as well.
	                if (((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER))&&(!etText.getText().toString().trim().equalsIgnoreCase(""))){ 
	                	GetCovers();
	                }
	                return false;
	            }
	        });	 				
	        btnRemoveText = (ImageButton) findViewById(R.id.search_covers_text_remove);
	        if (btnRemoveText!=null){               	
	        	// The clear button is shown only while the field holds text, and the text watcher
	        	// below keeps it in step.
	        	btnRemoveText.setVisibility(etText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
		        btnRemoveText.setOnTouchListener(new View.OnTouchListener() {
		        	public boolean onTouch(View v, MotionEvent event) { 	 				            	   
		        		// Clearing the text also hides the grid, so old results are not left under
		        		// an empty query.
		        		if ((MotionEvent.ACTION_UP == event.getAction())){ 
	 				            etText.setText("");
	 				            gvResults.setVisibility(View.GONE);
	 				            btnRemoveText.setVisibility(View.GONE);
	 				       	}  
	 				            return false;
	 				    }});	 				          	
	            etText.addTextChangedListener(new TextWatcher(){			
					public void onTextChanged(CharSequence s, int start, int before, int count) {						
						btnRemoveText.setVisibility(etText.getText().toString().equals("") ? View.GONE : View.VISIBLE);						
					}
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {					
					}
					public void afterTextChanged(Editable s) {					
					}                	  
	            }); 	
	            btnSearchText = (ImageButton) findViewById(R.id.search_covers_find);
	            if (btnSearchText!=null){
	                btnSearchText.setOnClickListener(new View.OnClickListener()
	                { public void onClick(View arg0) {
						if (!etText.getText().toString().trim().equalsIgnoreCase("")) GetCovers();				
						btnRemoveText.setVisibility(etText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
	                  }});
	            }
	        }    
        }        
 	    // The first search runs at once with TextSearch, and unlike the key and button paths it
 	    // does no blank check.
 	    GetCovers();	
	}		
//---------------------------
	protected void onDestroy() { 			
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}			
		if (Images!=null){
			Images.clear();
			Images = null;
		}
	    DestroyBitmaps();
		if (TimerHandler!=null) TimerHandler.removeCallbacks(Searching);		
		super.onDestroy();		        
	}
//----------------------------------------------------------------------------	
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}	  
//----------------------------------------------------------------------------	
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}	
//----------------------------------------------	
	private void DestroyBitmaps(){
		// Every non-null bitmap is recycled, so nothing may draw them afterwards; dropping the
		// array also makes running downloads see a different cache and skip storing.
		if (Bitmaps!=null){
			for (Bitmap bmp:Bitmaps){
				if (bmp!=null) bmp.recycle();
			}
			Bitmaps = null;
		}
	}	
//------------------------------------------------------	
	public void onItemClick(AdapterView<?> parent,View view, int position, long id) { // ritorno url dell'immagine selezionata			
		// A position inside the result list returns its URL with RESULT_OK, any other returns
		// RESULT_CANCELED, and the screen closes in both cases.
		if ((Images!=null)&&position<Images.size()){		
			URLImageSelected = Images.get(position);
			this.setResult(Activity.RESULT_OK);
		}
		else 	this.setResult(Activity.RESULT_CANCELED);
		finish();         
    }
//----------------------------------------------------------------------------	
	public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
  	  // A long press vibrates for 50 ms and opens the image URL with ACTION_VIEW; returning true
  	  // marks the press as handled.
  	  if ((Images!=null)&&position<Images.size()){
		    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); 
		    vibrator.vibrate(50);  		  
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Images.get(position)));
	    	startActivity(browserIntent);
      }
  	  return true;
	}
//----------------------------------------------------------
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}
//----------------------------------------	
	public void onNothingSelected(AdapterView<?> parent) {
		
	}		
//-----------------------------	
	private void GetCovers(){
		// The reset and increment share the lock the worker uses to publish, so a worker cannot
		// check the counter between them.
		synchronized (this) {EndSearch = false; Searches++;}
		// Each worker keeps its own search number: after two quick searches the first worker holds
		// 1 while Searches is 2, so it drops its results.
		final int ThisSearch = Searches;
	    if (imm!=null) imm.hideSoftInputFromWindow(etText.getApplicationWindowToken(), 0);
		if (Images!=null){
			Images.clear();
			Images = null;
		}		
  	    // A new cache array per search lets older download tasks tell, by identity, that their
  	    // search is gone.
  	    DestroyBitmaps(); 
  	    Bitmaps = new Bitmap[NumImages];		
		// The handler is created lazily because Searching sets it to null when it finishes.
		if (TimerHandler==null) TimerHandler = new Handler(); 
	    prbSearch.setVisibility(ProgressBar.VISIBLE);
	    statusSearch.setVisibility(ProgressBar.VISIBLE);
	    statusSearch.setText(R.string.search_covers_searching);
	    gvResults.setVisibility(GridView.GONE);
	    Runnable Search = new Runnable(){
			public void run() {
			  		ArrayList<String> Found = new ArrayList<String>();
			  		try {
			  			// Any exception leaves Found as an empty list, which the poller shows as
			  			// "no result".
			  			Found = Utility.GoogleSearchImages(mContext, etText.getText().toString(), NumImages, "medium", "i");
			  		} catch (Exception e) {
					}			  		
			  		// This is set last, and only by the newest search. The UI-thread poller waits
			  		// for it before reading Images.
			  		synchronized (SearchCovers.this) {if (ThisSearch == Searches) {Images = Found; EndSearch = true;}}
			}};	 
		Thread mThreadSearch= new Thread(Search);
		mThreadSearch.start();
		// The first poll runs after 1 ms and then repeats every 500 ms until the worker publishes.
		TimerHandler.postDelayed(Searching, 1);        	  	    	
	}
//---------------------------------
    private Runnable Searching = new Runnable()
    { public void run()
	      { if (EndSearch){ //fine elaborazione
	    	    prbSearch.setVisibility(ProgressBar.GONE);
	    	    // A non-empty list replaces the status text with the grid; an empty one keeps the
	    	    // status visible with the no-result message.
	    	    if (Images.size()>0){
	    	    	statusSearch.setVisibility(GridView.GONE);
		    	    gvResults.setVisibility(GridView.VISIBLE);
			    	gvResults.setAdapter(new SearchCovers.CoversAdapter(mActivity) );  	    	    	   	  					
	    	    }
	    	    else statusSearch.setText(getString(R.string.search_covers_noresult));
	            // Pending posts are removed and the handler dropped, so the next GetCovers creates
	            // a new one and polling stops.
	            TimerHandler.removeCallbacks(this);
 	            TimerHandler = null;
	      }  			  
	      else TimerHandler.postDelayed(this, 500); //ripeto timer
	}};
//------------------------------------------------------------------------
 class CoversAdapter extends ArrayAdapter<String> {
  Activity context;
	CoversAdapter(Activity context) {
	    super(context, R.layout.search_covers_item, Images);
	     this.context=context;
	}
	public View getView(int position, View convertView, ViewGroup parent) {			
	    // A new row is inflated on every call instead of reusing convertView, so each download
	    // task targets its own icon and spinner.
	    View row = context.getLayoutInflater().inflate(R.layout.search_covers_item, null);
	    ImageView icon = (ImageView) row.findViewById(R.id.search_covers_item_image);			
	    ProgressBar prb = (ProgressBar) row.findViewById(R.id.search_covers_item_progress);			
	    // Positions at or beyond NumImages get an empty row, because the cache has no slot for
	    // them.
	    if ((icon!=null)&&(prb!=null)&&position<Bitmaps.length){    	
		    // A missing cache entry shows a spinner and starts a download; a cached bitmap is
		    // shown at once.
		    if (Bitmaps[position]==null){				 
				icon.setVisibility(ImageView.GONE);
				prb.setVisibility(ProgressBar.VISIBLE);
				new DownloadImageTask(icon, prb, position).execute(Images.get(position));					
		    }
		    else {
		    	icon.setVisibility(ImageView.VISIBLE);
		    	prb.setVisibility(ProgressBar.GONE);						    	
				icon.setImageBitmap(Bitmaps[position]);					   
		    }
	    }    		    
	 return row;
	}
 }
//------------------------------------
 class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
   ImageView bmImage;
   ProgressBar prb;
   int Position = -1;
   /**
    * Captures the cache array current when the task is created, which identifies the search it
    * belongs to.
    */
   Bitmap[] Cache = Bitmaps;

   public DownloadImageTask(ImageView bmImage, ProgressBar prb, int Position) {
       this.bmImage = bmImage;
       this.prb = prb; 
       this.Position = Position;
   }
//--------------------------------------------
   protected Bitmap doInBackground(String... urls) {
       // Opens the URL stream and decodes it into a bitmap; any failure is logged and yields null.
       String urldisplay = urls[0];
       Bitmap image = null;
		try {
		    InputStream in = new URL(urldisplay).openStream();
		    image = BitmapFactory.decodeStream(in);
		    in.close();
		} catch (Exception e) {
		    Log.e("Error", e.getMessage());
		    e.printStackTrace();
		} 
       return image;
   }
//-------------------------------
   protected void onPostExecute(Bitmap result) {
	    // A null result leaves the spinner showing and caches nothing.
	    if (result!=null){
		    if (bmImage!=null){
		       bmImage.setImageBitmap(result);
		       bmImage.setVisibility(ImageView.VISIBLE);
		    }
		    if (prb!=null){
		       prb.setVisibility(ProgressBar.GONE);
		    }
		    // The bitmap is cached only if its search's cache is still the one in use; a new search
		    // or onDestroy may have replaced or dropped it. Position is within range because of the
		    // check in getView.
		    if ((Bitmaps!=null)&&(Bitmaps==Cache)) Bitmaps[Position] = result;
	   }
   }
 }   
}
