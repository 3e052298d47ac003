/*
 * Renders playlist rows from a list of MusicFile, keeping a reference to the caller's list rather
 * than a copy. Each getView reads the shared preferences to scale the text and to show or hide the
 * time. It also checks the bound player service to highlight and bold the current song or the last
 * found song. The first base text sizes it sees are stored in fields and used as the base for
 * later scaling.
 */
package privarel.musicplayerforpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MusicAdapter extends BaseAdapter
{
	private Context context;
	private List<MusicFile> SongsList;
	/**
	 * Base text sizes, taken from the first row drawn (0 means not yet taken). Scaling from them
	 * keeps a recycled, already scaled row from being enlarged again.
	 */
	private float SongNameOriginalSize;
	private float SongInfoOriginalSize;
	private float SongQueueOriginalSize;
	private float SongTimeOriginalSize;
	
	public MusicAdapter(Context context, List<MusicFile> SongsList)
	{
		this.context = context;
		this.SongsList = SongsList;
	}
	
	@Override
	public int getCount()
	{
		// A null list shows as an empty playlist.
		return (SongsList != null ? SongsList.size() : 0);
	}
	
	@Override
	public Object getItem(int position)
	{
		// Positions past the end give null instead of throwing.
		return (SongsList != null && SongsList.size() > position ? SongsList.get(position) : null);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Row id is simply the position.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when there is no recycled view to reuse.
			v = inflater.inflate(R.layout.musicplayer_playlist_row, null);
		}
		
		if (SongsList != null && SongsList.size() > position)
		{
			MusicFile Song = SongsList.get(position);
			if (Song != null)
			{
				LinearLayout SongBackground = (LinearLayout) v.findViewById(R.id.musicplayer_playlist_row_background);
				TextView SongName = (TextView) v.findViewById(R.id.SongName);
				TextView SongInfo = (TextView) v.findViewById(R.id.SongInfo);
				TextView SongQueue = (TextView) v.findViewById(R.id.SongQueue);
				TextView SongTime = (TextView) v.findViewById(R.id.SongTime);

				// The found highlight wins over the current-song highlight. mpService is only
				// queried when mpBound is true, because of short-circuit evaluation.
				if (SongBackground != null && MusicPlayer.mpBound && MusicPlayer.mpService.getLastFounded() == position)
				{
					SongBackground.setBackgroundResource(R.drawable.musicplayer_playlist_row_found);
				}
				else if (SongBackground != null && MusicPlayer.mpBound && MusicPlayer.mpService.getCurrentSong() == position)
				{
					SongBackground.setBackgroundResource(R.drawable.musicplayer_playlist_row);
				}
				else if (SongBackground != null)
				{
					// Resource 0 clears the background so a recycled row drops an earlier
					// highlight.
					SongBackground.setBackgroundResource(0);
				}
				Boolean SongSelected = (MusicPlayer.mpBound && (MusicPlayer.mpService.getCurrentSong() == position || MusicPlayer.mpService.getLastFounded() == position));

				// Preference level 1..10 mapped to a text scale factor
				float ZoomText = Prefs.getInt("scaleplaylisttext", 1);
				// Level 1 leaves the factor at 1.0, and each step adds 0.25, so level 4 gives 1.75
				// and level 10 gives 3.25.
				switch ((int) ZoomText)
				{
					case 2:
						ZoomText = 1.25f;
						break;
					case 3:
						ZoomText = 1.5f;
						break;
					case 4:
						ZoomText = 1.75f;
						break;
					case 5:
						ZoomText = 2.0f;
						break;
					case 6:
						ZoomText = 2.25f;
						break;
					case 7:
						ZoomText = 2.5f;
						break;
					case 8:
						ZoomText = 2.75f;
						break;
					case 9:
						ZoomText = 3.0f;
						break;
					case 10:
						ZoomText = 3.25f;
						break;
				}
				
				if (SongName != null)
				{
					if (SongNameOriginalSize == 0) SongNameOriginalSize = SongName.getTextSize();
					SongName.setTextSize(TypedValue.COMPLEX_UNIT_PX, SongNameOriginalSize * ZoomText);
					
					String Name = Song.getDisplayName(Prefs, position); 
					if (SongSelected)
					{
						// Bold and marquee selection mark the current or found song; the name is
						// escaped before it is put into HTML.
						SongName.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(Name) + "</b>"));
						SongName.setSelected(true);
					}
					else
					{
						SongName.setText(Name);
						SongName.setSelected(false);
					}
				}

				if (SongInfo != null)
				{
					if (SongInfoOriginalSize == 0) SongInfoOriginalSize = SongInfo.getTextSize();
					SongInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, SongInfoOriginalSize * ZoomText);
					
					String txtSongInfo = Song.getInfoText(true);
					// An empty info text clears the field and stops its marquee.
					if (! txtSongInfo.equalsIgnoreCase(""))
					{
						if (SongSelected)
						{
							SongInfo.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(txtSongInfo) + "</b>"));
							SongInfo.setSelected(true);
						}
						else
						{
							SongInfo.setText(txtSongInfo);
							SongInfo.setSelected(false);
						}
					}
					else
					{
						SongInfo.setText("");
						SongInfo.setSelected(false);
					}
				}
				
				if (SongQueue != null)
				{
					if (SongQueueOriginalSize == 0) SongQueueOriginalSize = SongQueue.getTextSize();
					SongQueue.setTextSize(TypedValue.COMPLEX_UNIT_PX, SongQueueOriginalSize * ZoomText);
					
					// A positive queue position shows as "[3]" for position 3; zero or less leaves
					// the field blank.
					if (Song.QueuePos > 0)
					{
						if (SongSelected)
						{
							SongQueue.setText(Html.fromHtml("<b>[" + Song.QueuePos + "]</b>"));
						}
						else
						{
							SongQueue.setText("[" + Song.QueuePos + "]");
						}
					}
					else
					{
						SongQueue.setText("");
					}
				}
				
				if (SongTime != null)
				{
					if (SongTimeOriginalSize == 0) SongTimeOriginalSize = SongTime.getTextSize();
					SongTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, SongTimeOriginalSize * ZoomText);
					
					// The time column is shown unless the "showsongtimeplaylist" preference is
					// turned off; it defaults to shown.
					if (Prefs.getBoolean("showsongtimeplaylist", true))
					{
						SongTime.setVisibility(View.VISIBLE);
					}
					else
					{
						SongTime.setVisibility(View.GONE);
					}

					// A missing or empty duration clears the text so a recycled row shows no stale
					// time.
					if (Song.Duration != null && (! Song.Duration.equalsIgnoreCase("")))
					{
						if (SongSelected)
						{
							SongTime.setText(Html.fromHtml("<b>" + Song.Duration + "</b>"));
						}
						else
						{
							SongTime.setText(Song.Duration);
						}
					}
					else
					{
						SongTime.setText("");
					}
				}
			}
		}
		
		return v;
	}
}
