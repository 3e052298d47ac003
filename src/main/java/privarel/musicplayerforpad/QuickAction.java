/*
 * Builds a popup from an inflated layout and fills its track container with one clickable row per
 * ActionItem. Each row keeps the position it was added at and its action id, so a click can report
 * both to the listener before the window closes. show() measures the finished content, places it
 * below the anchor or flips it above when there is more room there, and shows the arrow and
 * animation for that side. Items and the listener should therefore be set before show(), since
 * show() measures only the rows present at that moment.
 */
package privarel.musicplayerforpad;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu shown at an anchor view: a vertical list of ActionItems (icon and title) with an
 * arrow pointing at the anchor. A click on an item tells the listener and closes the popup.
 */
public class QuickAction {
	/** Animation style that grows from the anchor's side: down when shown below it, up when above. */
	public static final int ANIM_REFLECT = 4;

	/**
	 * pos is the row's index counted when it was added (0 for the first item added), and actionId
	 * is the value the ActionItem carried.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final LinearLayout mTrack;
	private OnActionItemClickListener mListener;
	/**
	 * Only ANIM_REFLECT makes show() pick an animation style; any other value leaves the window's
	 * animation style as it already is.
	 */
	private int mAnimStyle = ANIM_REFLECT;

	public QuickAction(Context context) {
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		mTrack = (LinearLayout) mRootView.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set, even one with no bitmap, because PopupWindow handles
		// touches outside itself only when it has a background.
		mWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (android.graphics.Bitmap) null));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// The child count is read before addView, so the first item gets 0, the second 1, and so
		// on; the final locals are captured by the click listener.
		final int pos = mTrack.getChildCount();
		final int actionId = action.getActionId();
		View item = LayoutInflater.from(mContext).inflate(R.layout.action_item_vertical, mTrack, false);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener set the click is dropped, but the window still closes.
				if (mListener != null) mListener.onItemClick(QuickAction.this, pos, actionId);
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		// UNSPECIFIED lets the content take its natural height, so the popup's height is known
		// before the window is first shown.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupHeight = mRootView.getMeasuredHeight();
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		// The popup goes above only if it would overflow the bottom and there is more room above.
		// Example: screen 1000, anchor 800..850, popup 300 gives 1150 > 1000 and 800 > 150, so it
		// is above at y 500; with the anchor at 100..150 it fits below at y 150.
		boolean onTop = anchorRect.bottom + popupHeight > screenHeight && anchorRect.top > screenHeight - anchorRect.bottom;
		mRootView.findViewById(R.id.arrow_up).setVisibility(onTop ? View.GONE : View.VISIBLE);
		mRootView.findViewById(R.id.arrow_down).setVisibility(onTop ? View.VISIBLE : View.GONE);
		if (mAnimStyle == ANIM_REFLECT) mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
		int y = onTop ? anchorRect.top - popupHeight : anchorRect.bottom;
		// With NO_GRAVITY the x and y are screen coordinates, so the popup's left edge lines up
		// with the anchor's left edge.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, y);
	}
}
