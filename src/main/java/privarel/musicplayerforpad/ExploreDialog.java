/*
 * A folder and file picker activity that callers configure through its public static fields before
 * starting it, and whose answer they read back from SelectedFiles, FileNameSave and AddSubfolders
 * along with the result code. onCreate resets the outputs, shows or hides the subfolder checkbox
 * and filename field, adds an ad banner unless the "ProActivated" preference is set, and then
 * calls SetListAdapter. SetListAdapter makes sure Path ends in "/", GetItems rebuilds Items from
 * that folder, and ExploreAdapter draws each entry. Folder taps descend into Path and Up climbs to
 * the parent. File taps or checkbox taps toggle paths in SelectedFiles. OK checks the input and
 * finishes with RESULT_OK.
 */
package privarel.musicplayerforpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExploreDialog extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Current folder. Being static, it keeps the last visited folder for the next launch within
	 * the same process.
	 */
	public static String Path = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Chosen file paths. onCreate clears them, so callers read them after the activity has
	 * finished.
	 */
	public static ArrayList<String> SelectedFiles = new ArrayList<String>();
	/**
	 * Filled only by OK in save mode: Path plus the typed name, plus SaveExtension when the name
	 * lacks it.
	 */
	public static String FileNameSave = "";
	public static String Title = "Select";
	public static Boolean ShowFiles = false;
	/**
	 * When true, the subfolder checkbox is shown, the per-row checkboxes are hidden, and OK may
	 * accept the folder with no file selected.
	 */
	public static Boolean ShowAddSubfolders = false;
	/**
	 * State of the subfolder checkbox, written back on each click so the caller can read it.
	 */
	public static Boolean AddSubfolders = false;
	public static Boolean ExecuteFile = false;
	public static Boolean Multiselect = false;
	/**
	 * Pipe-separated name suffixes such as ".mp3|.ogg", matched case-insensitively; null or empty
	 * lists every file when ShowFiles is set.
	 */
	public static String FilterExts = "";
	public static Boolean SaveDialog = false;
	public static String SaveExtension = "";
	/**
	 * Only applied on API levels below 11.
	 */
	public static Boolean Fullscreen = false;
	
	private Context mContext;
	// Entries are "0|name" for folders and "1|name" for files
	private ArrayList<String> Items = new ArrayList<String>();
	private ListView lv;
	private TextView tvPath;
	private AdView adView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Screens smaller than xlarge get Theme_Black; the theme is set before the layout is
		// inflated so the views pick it up.
		if (Utility.getScreenLayout(this) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			setTheme(android.R.style.Theme_Black);
		}
		
		super.onCreate(savedInstanceState);

		mContext = this;
		
		setTitle(Title);
		
		if (Build.VERSION.SDK_INT < 11)
		{		
			if (Fullscreen)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
                		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.explore_dialog);
		
		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Without the "ProActivated" preference a banner is appended to the layout; otherwise
		// adView stays null, which is why the lifecycle methods check it.
		if (! Prefs.getBoolean("ProActivated", false))
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.explore_dialog_layout);
			
			adView = new AdView(this);
			adView.setAdUnitId(MusicPlayer.AdMobID);			
			// Extra-large screens get the wider full banner.
			if (Utility.getScreenLayout(mContext) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				adView.setAdSize(AdSize.FULL_BANNER);
			}
			else
			{
				adView.setAdSize(AdSize.BANNER);
			}
			adView.setPadding(0, 5, 0, 5);
			adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(adView);
	
			AdRequest adRequest = new AdRequest.Builder().addKeyword("music").addKeyword("player").addKeyword("android").addKeyword("tablet").addKeyword("playlist").addKeyword("song").addKeyword("sound").build();
			if (adView != null && adRequest != null)
			{
				adView.loadAd(adRequest);
			}
		}    	
		
		// A stale Path falls back to the external storage root, or to "/" when that root does not
		// exist either.
		if (! (new File(Path).exists()))
		{
			if (! (new File(Environment.getExternalStorageDirectory().toString())).exists())
			{
				Path = "/";
			}
			else
			{
				Path = Environment.getExternalStorageDirectory().toString();
			}
		}
		
		// Outputs are reset on each launch so a previous pick is never returned again.
		SelectedFiles.clear();
		FileNameSave = "";
		
        tvPath = (TextView) findViewById(R.id.explore_dialog_path);

		lv = (ListView) findViewById(R.id.explore_dialog_list_view);
		lv.setOnItemClickListener(this);
		lv.setOnItemSelectedListener(this);
		
		CheckBox cbSubfolders = (CheckBox) findViewById(R.id.explore_dialog_subfolders);
		// A hidden checkbox is forced unchecked, but AddSubfolders itself keeps whatever value the
		// caller set.
		if (! ShowAddSubfolders)
		{
			cbSubfolders.setVisibility(View.GONE);
			cbSubfolders.setChecked(false);
		}
		else
		{
			cbSubfolders.setVisibility(View.VISIBLE);
			cbSubfolders.setChecked(AddSubfolders);
		}

		final TextView lbFilename = (TextView) findViewById(R.id.explore_dialog_FilenameText);
		final EditText txtFileName = (EditText) findViewById(R.id.explore_dialog_Filename);
		if (SaveDialog)
		{
			lbFilename.setVisibility(View.VISIBLE);
			txtFileName.setVisibility(View.VISIBLE);
		}
		else
		{
			lbFilename.setVisibility(View.GONE);
			txtFileName.setVisibility(View.GONE);
		}

		cbSubfolders.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AddSubfolders = ((CheckBox) v).isChecked();
			}
		});
		
		Button btnUp = (Button) findViewById(R.id.explore_dialog_up);
		btnUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This compares references, not contents; it only stops at "/" when Path holds
				// the "/" literal that the storage fallback in onCreate and the "//" fold below set.
				if (Path != "/")
				{
					// File drops the trailing slash, so "/storage/emulated/" gives parent
					// "/storage" and Path becomes "/storage/"; from "/x/" the parent is "/",
					// giving "//", which the next line folds back to "/".
					Path = new File(Path).getParent() + "/";
					if (Path.equals("//")) Path = "/";
					// Without Multiselect, moving up discards the selection; with it, selections
					// from other folders are kept.
					if (! Multiselect) SelectedFiles.clear();
					SetListAdapter();
				}
			}
		});

		Button btnOk = (Button) findViewById(R.id.explore_dialog_ok);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A toast blocks OK when files are expected, subfolder mode is off, nothing is
				// selected and this is not a save dialog; in subfolder mode the current folder may
				// be accepted with an empty selection.
				if (ShowFiles && (! ShowAddSubfolders) && SelectedFiles.size() <= 0 && (! SaveDialog))
				{
					Toast.makeText(mContext, getResources().getString(R.string.explore_dialog_no_selected_files), Toast.LENGTH_LONG).show();
				}
				else if (SaveDialog && txtFileName.getText().toString().equals(""))
				{
					Toast.makeText(mContext, getResources().getString(R.string.explore_dialog_no_filename), Toast.LENGTH_LONG).show();
				}
				else
				{
					if (SaveDialog)
					{
						// Path always ends in "/" here, so with Path "/sdcard/Music/", name "list"
						// and SaveExtension ".m3u" the result is "/sdcard/Music/list.m3u";
						// "list.m3u" is left unchanged, and the suffix check is case-sensitive.
						FileNameSave = Path + txtFileName.getText().toString(); 
						if (SaveExtension != null && ! SaveExtension.equals("") && ! FileNameSave.endsWith(SaveExtension))
						{
							FileNameSave += SaveExtension;
						}
					}
					// Only a result code is returned; the caller reads the picked values from the
					// static fields.
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.explore_dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		SetListAdapter();		
	}

	@Override
	public void onPause()
	{
		// Ad lifecycle calls are forwarded only when a banner was created.
		if (adView != null)
		{
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (adView != null)
		{
			adView.resume();
		}
	}

	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adView.removeAllViews();
			adView.destroy();
		}
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// In single-select mode every tap, including a tap on a folder, clears the selection
		// first.
		if (! Multiselect) SelectedFiles.clear();
		// The split pattern is escaped because "|" alone is regex alternation; prefix "0" marks a
		// folder.
		if (Items.get(position).split("\\|")[0].equals("0"))
		{
			// Path normally already ends in "/" after SetListAdapter; the first branch covers a
			// Path that does not.
			if (! Path.endsWith("/"))
			{
				Path = Path + "/" + Items.get(position).split("\\|")[1] + "/";
			}
			else
			{
				Path = Path + Items.get(position).split("\\|")[1] + "/";
			}
			SetListAdapter();
		}
		else
		{
			// Clicking a file toggles its absolute path. In single-select mode the list was just
			// cleared, so a second tap on the same file selects it again rather than deselecting
			// it.
			File file = new File(Path + Items.get(position).split("\\|")[1]);
			if (SelectedFiles.contains(file.getAbsolutePath()))
			{
				SelectedFiles.remove(file.getAbsolutePath());
			}
			else
			{
				SelectedFiles.add(file.getAbsolutePath());
			}
			((ExploreAdapter) lv.getAdapter()).notifyDataSetInvalidated();

			if (ExecuteFile)
			{
	            Intent intent = new Intent();
	            intent.setAction(android.content.Intent.ACTION_VIEW);
	            
				String Ext = Utility.GetExtension(file.getName(), true);
				if (Ext.equalsIgnoreCase(".mpeg") || Ext.equalsIgnoreCase(".mpg") || Ext.equalsIgnoreCase(".avi") || Ext.equalsIgnoreCase(".mp4") || Ext.equalsIgnoreCase(".3gp") || Ext.equalsIgnoreCase(".mov") || Ext.equalsIgnoreCase(".divx") || Ext.equalsIgnoreCase(".flv") || Ext.equalsIgnoreCase(".wmv"))
				{
					intent.setDataAndType(Uri.fromFile(file), "video/*");
				}
				else if (Ext.equalsIgnoreCase(".mp3") || Ext.equalsIgnoreCase(".wav") || Ext.equalsIgnoreCase(".ogg") || Ext.equalsIgnoreCase(".mid") || Ext.equalsIgnoreCase(".wma") || Ext.equalsIgnoreCase(".flac") || Ext.equalsIgnoreCase(".aac") || Ext.equalsIgnoreCase(".m4a"))
				{
					intent.setDataAndType(Uri.fromFile(file), "audio/*");
				}
				else if (Ext.equalsIgnoreCase(".jpg") || Ext.equalsIgnoreCase(".jpeg") || Ext.equalsIgnoreCase(".png") || Ext.equalsIgnoreCase(".bmp") || Ext.equalsIgnoreCase(".gif") || Ext.equalsIgnoreCase(".tif"))
				{
					intent.setDataAndType(Uri.fromFile(file), "image/*");
				}
				else if (Ext.equalsIgnoreCase(".txt") || Ext.equalsIgnoreCase(".pdf") || Ext.equalsIgnoreCase(".html") || Ext.equalsIgnoreCase(".htm") || Ext.equalsIgnoreCase(".doc") || Ext.equalsIgnoreCase(".docx"))
				{
					intent.setDataAndType(Uri.fromFile(file), "text/*");
				}
				else
				{
					intent.setDataAndType(Uri.fromFile(file), "*/*");
				}		 
	            // If launching fails, for example because no app handles the type, the error is
	            // shown as a toast instead of ending this activity.
	            try 
	            {
	                startActivity(intent);
	            } 
	            catch (Exception Ex)
	            {
	            	Toast.makeText(mContext, "Error: " + Ex.getMessage(), Toast.LENGTH_SHORT).show();
	            }
	        }			
		}
	}

	/**
	 * Empty; it is required by OnItemSelectedListener, which onCreate registers.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Needs tvPath and lv assigned, so it runs only after onCreate has looked them up. Each call
	 * builds a new adapter, so the list starts again at the top.
	 */
	private void SetListAdapter()
	{
		// Enforces the trailing-slash rule that the path joins in onItemClick, the OK handler and
		// getView depend on.
		if (! Path.endsWith("/")) Path = Path + "/";
		tvPath.setText(Path);		
    	GetItems();  
		lv.setAdapter(new ExploreAdapter(this));		
	}
    
    private void GetItems()
    {
		// Items becomes a new list, and the adapter created afterwards binds to that new list.
		if (Items != null) Items.clear();
		Items = new ArrayList<String>();
		
		try
		{	    	
	    	// listFiles returns null when Path cannot be read or is not a directory, which leads
	    	// to the else branch below.
	    	File[] dirs = (new File(Path)).listFiles();
	    	if (dirs != null)
	    	{
		    	for (File fil:dirs)
		    	{
		    		if (fil.isDirectory())
		    		{
		    			Items.add("0|" + fil.getName());
		    		}
		    		else if (ShowFiles && fil.isFile())
		    		{
		    			// A file is kept when its lowercased name ends with one of the filter
		    			// entries.
		    			if (FilterExts != null && (! FilterExts.equals("")))
		    			{
		    				String[] myExts = FilterExts.split("\\|");
		    				for (String ext : myExts)
		    				{	
		    					if (fil.getName().toLowerCase().endsWith(ext.toLowerCase()))
		    					{
		    			    		Items.add("1|" + fil.getName());
		    					}
		    				}
		    			}
		    			else
		    			{
		    	    		Items.add("1|" + fil.getName());
		    			}
		    		}
		    	}
		    	// Whole entries are compared, prefix included, so every "0|" folder sorts before
		    	// every "1|" file ("0|Zed" before "1|a"); the names then sort case-insensitively.
		    	Collections.sort(Items, new Comparator<String>()
				{
					@Override
					public int compare(String f1, String f2)
					{
						return f1.toLowerCase().compareTo(f2.toLowerCase());
					}
				});		    	
	    	}
	    	else
	    	{
				// Unreadable folder on the way to external storage: offer the next path segment
				if (Environment.getExternalStorageDirectory().getPath().startsWith(Path))
				{
					// With storage "/storage/emulated/0" and Path "/storage/", the next slash from
					// index 9 is at 17, so the offered entry is "emulated". From
					// "/storage/emulated/" no slash follows, so the end of the string is used and
					// the entry is "0".
					int posSlash = Environment.getExternalStorageDirectory().getPath().indexOf("/", Path.length());
					if (posSlash == -1) posSlash = Environment.getExternalStorageDirectory().getPath().length();
					String dir = Environment.getExternalStorageDirectory().getPath().substring(Path.length(), posSlash);
					Items.add("0|" + dir);
				}	    		
	    	}
		}
		catch (Exception Ex)
		{
		}
    }
    
    /**
     * Reads the outer Path, Items and SelectedFiles directly, so it always reflects the activity's
     * current state.
     */
    class ExploreAdapter extends ArrayAdapter<String>
    {
        Activity context;

        ExploreAdapter(Activity context)
        {
	        // Handing over the Items list makes the row count follow that list.
	        super(context, R.layout.explore_dialog_item, Items);
            this.context = context;
        }

        @SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call, so visibility and listeners set below are
            // never carried over from a recycled row.
            View item = context.getLayoutInflater().inflate(R.layout.explore_dialog_item, null);            
           	
        	CheckBox chbox = (CheckBox) item.findViewById(R.id.explore_dialog_item_selection);
            ImageView icon = (ImageView) item.findViewById(R.id.explore_dialog_item_image);            
            TextView name = (TextView) item.findViewById(R.id.explore_dialog_item_name);
            // Full path of the row, used as the key into SelectedFiles.
            final String file = Path + Items.get(position).split("\\|")[1];
            
            if (chbox != null)
            {
            	// In subfolder mode the per-file checkboxes are hidden.
            	if (ShowAddSubfolders)
            	{
            		chbox.setVisibility(View.GONE);
            	}
            	else
            	{
            		chbox.setVisibility(View.VISIBLE);
            	}
            	
            	if (SelectedFiles.contains(file))
            	{
					chbox.setChecked(true);
            	}
            	else
            	{
            		chbox.setChecked(false);
            	}

            	// Toggles the selection like a row tap does, but never opens the file;
            	// single-select clears first, so tapping an already checked box keeps it checked.
            	chbox.setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					if (! Multiselect) SelectedFiles.clear();
    					if (SelectedFiles.contains(file))
    					{
    						SelectedFiles.remove(file);
    					}
    					else
    					{
    						SelectedFiles.add(file);
    					}
    					// Invalidating redraws every row, so boxes cleared by single-select show
    					// as unchecked.
    					notifyDataSetInvalidated();
    				}
    			});
            }
            
            if (icon != null)
            {
                
            	// Folder rows get the folder icon and a hidden, unchecked box whatever the mode.
            	if (Items.get(position).split("\\|")[0].equals("0"))
				{
					icon.setImageResource(R.drawable.folder);
					if (chbox != null)
					{
						chbox.setVisibility(View.GONE);
						chbox.setChecked(false);
					}
				}
				else
				{
					// The extension groups match those in onItemClick; unmatched extensions get
					// the generic file icon.
					String Ext = Utility.GetExtension(file, true);
					if (Ext.equalsIgnoreCase(".mpeg") || Ext.equalsIgnoreCase(".mpg") || Ext.equalsIgnoreCase(".avi") || Ext.equalsIgnoreCase(".mp4") || Ext.equalsIgnoreCase(".3gp") || Ext.equalsIgnoreCase(".mov") || Ext.equalsIgnoreCase(".divx") || Ext.equalsIgnoreCase(".flv") || Ext.equalsIgnoreCase(".wmv"))
					{
						icon.setImageResource(R.drawable.file_movie);
					}
					else if (Ext.equalsIgnoreCase(".mp3") || Ext.equalsIgnoreCase(".wav") || Ext.equalsIgnoreCase(".ogg") || Ext.equalsIgnoreCase(".mid") || Ext.equalsIgnoreCase(".wma") || Ext.equalsIgnoreCase(".flac") || Ext.equalsIgnoreCase(".aac") || Ext.equalsIgnoreCase(".m4a"))
					{
						icon.setImageResource(R.drawable.file_music);
					}
					else if (Ext.equalsIgnoreCase(".jpg") || Ext.equalsIgnoreCase(".jpeg") || Ext.equalsIgnoreCase(".png") || Ext.equalsIgnoreCase(".bmp") || Ext.equalsIgnoreCase(".gif") || Ext.equalsIgnoreCase(".tif"))
					{
						icon.setImageResource(R.drawable.file_image);
					}
					else if (Ext.equalsIgnoreCase(".txt") || Ext.equalsIgnoreCase(".pdf") || Ext.equalsIgnoreCase(".html") || Ext.equalsIgnoreCase(".htm") || Ext.equalsIgnoreCase(".doc") || Ext.equalsIgnoreCase(".docx"))
					{
						icon.setImageResource(R.drawable.file_text);
					}
					else
					{
						icon.setImageResource(R.drawable.file);
					}					
				}             	
            }
            
            if (name != null)
            {
            	// Shows only the name part after the "|" type prefix.
            	name.setText(Items.get(position).split("\\|")[1]);
            }
            
            return(item);
        }
    }
}
