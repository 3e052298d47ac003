/*
 * Defines a dialog preference that edits an integer with a seek bar between a minimum and a
 * maximum. The constructor reads its settings from the XML attributes. onCreateDialogView builds
 * the message, a large value label and the bar, starting from the persisted value.
 * onProgressChanged keeps the value and label in step while dragging. onDialogClosed stores the
 * value only when the dialog is confirmed.
 */
package privarel.musicplayerforpad;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener{   
    /**
     * dialogMessage, text (used as a suffix), defaultValue and max come from the platform
     * namespace, min from the app's own namespace.
     */
    private static final String androidns="http://schemas.android.com/apk/res/android";
    private static final String myappns="http://schemas.android.com/apk/res/privarel.musicplayerforpad";
    private SeekBar mSeekBar;
    private TextView mMessageText,mValueText;
    private Context mContext;
    private String mDialogMessage, mSuffix;
    /**
     * Current value, kept within mMin to mMax by the bar's offset mapping.
     */
    private int mMax,mMin,mDefault,mValue=0;
//------------------------------------
    public SeekBarPreference(Context context, AttributeSet attrs) { 
        super(context,attrs); 
        mContext=context;                
        mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
        mSuffix = attrs.getAttributeValue(androidns,"text");
        mDefault = attrs.getAttributeIntValue(androidns,"defaultValue", 0);
        mMin = attrs.getAttributeIntValue(myappns,"min",0);
        mMax = attrs.getAttributeIntValue(androidns,"max", 100);
        mValue = mDefault;
//---------------------       
        if (mDialogMessage==null) mDialogMessage="";
        if (mSuffix==null) mSuffix="";              
    }
//-----------------------------------------------------
    @Override 
    protected View onCreateDialogView() {               
        LinearLayout.LayoutParams mParams;
        LinearLayout layout = new LinearLayout(mContext); 
        // When persistence is off, mValue keeps whatever value it last had, starting at the default.
        if (shouldPersist()) mValue = getPersistedInt(mDefault);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);
//-----------------------       
        mMessageText = new TextView(mContext); 
        if (mDialogMessage != null)
            mMessageText.setText(mDialogMessage);
        layout.addView(mMessageText);
//-----------------------      
        mValueText = new TextView(mContext);
        mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
        mValueText.setTextSize(32);
        // The label joins value and suffix, so 50 with suffix "%" reads "50%".
        mValueText.setText(String.valueOf(mValue)+mSuffix);
        mParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(mValueText,mParams);
//------------------------     
        mSeekBar = new SeekBar(mContext);
        mSeekBar.setPadding(10, 0, 10, 0); 
        // The bar runs from 0 to mMax-mMin: with min 10 and max 100 its maximum is 90, and a value
        // of 40 sets progress 30.
        mSeekBar.setMax(mMax-mMin);
        mSeekBar.setProgress (mValue-mMin);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;                    
    }
//-----------------------------------------------------------
    @Override 
    protected void onDialogClosed(boolean positiveResult) { 
        super.onDialogClosed(positiveResult);
        // Cancelling stores nothing; confirming persists the value when persistence is on and
        // notifies listeners either way.
        if (positiveResult) { 
            if (shouldPersist()) persistInt (mValue);
            notifyChanged();
        }                
    }
//---------------------------------------  
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Maps progress back to a value: progress 30 with min 10 gives 40.
        mValue=mMin+value;
        mValueText.setText(String.valueOf(mValue)+mSuffix);
    }
//-----------------------------------------
    public void onStartTrackingTouch(SeekBar seek) {}
    public void onStopTrackingTouch(SeekBar seek) {}
}
