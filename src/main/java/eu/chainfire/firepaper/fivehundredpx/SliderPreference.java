/*
 * A DialogPreference that stores a float clamped to [0, 1] and edits it with a SeekBar of
 * SEEKBAR_RESOLUTION steps. mValue is the committed, persisted value. mSeekBarValue holds the
 * pending dialog position, which is copied back through setValue only when the dialog closes
 * positively and the change listener accepts it. An optional ValueFormatter fills three labels for
 * the minimum, current and maximum.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference opening a dialog box with a seekbar
 */
public class SliderPreference extends DialogPreference {
    public static enum ValueFormatterType { MINIMUM, CURRENT, MAXIMUM }
    /**
     * Called with a fraction and the label it is for; it returns the text to show.
     */
    public static interface ValueFormatter {
        public String onFormatValue(float value, ValueFormatterType type);
    }    
    
    /**
     * Number of seekbar steps for the range 0 to 1. For example, a value of 0.5 becomes progress
     * 5000.
     */
    protected static final int SEEKBAR_RESOLUTION = 10000;
    
    protected float mValue;
    /**
     * Pending position while the dialog is open; it does not change mValue until the dialog closes
     * with OK.
     */
    protected int mSeekBarValue;
    protected ValueFormatter mValueFormatter = null;
    
    public SliderPreference(Context context) {
        super(context, null);
        setup(context, null);
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        this.setDialogLayoutResource(R.layout.slider_preference_dialog);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a float, using 0 when the attribute has no value.
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted float is used, with the current mValue as the fallback.
        // Otherwise defaultValue must be a Float, or the cast fails.
        this.setValue(restoreValue ? getPersistedFloat(mValue) : ((Float)defaultValue).floatValue());
    }
    
    public float getValue() {
        return mValue;
    }
    
    public void setValue(float value) {
        // Clamps the value, so 1.3 becomes 1.0 and -0.2 becomes 0.
        value = Math.max(0, Math.min(value, 1.0f));
        
        // Persists even when the value is unchanged. Listeners are notified only on a real change.
        if (shouldPersist()) {
            persistFloat(value);
        }
        
        if (value != mValue) {
            mValue = value;
            notifyChanged();
        }
    }
    
    public void setValueFormatter(ValueFormatter valueFormatter) {
        mValueFormatter = valueFormatter;
    }
    
    @Override
    protected View onCreateDialogView() {
        // Resets the pending position from the stored value each time the dialog opens, so an
        // earlier cancelled drag does not carry over.
        mSeekBarValue = (int)(mValue * (float)SEEKBAR_RESOLUTION);
        
        View view = super.onCreateDialogView();

        View textBar = view.findViewById(R.id.slider_preference_textbar);
        textBar.setVisibility((mValueFormatter != null) ? View.VISIBLE : View.GONE);

        final TextView textLeft = (TextView)view.findViewById(R.id.slider_preference_text_left);
        final TextView textMiddle = (TextView)view.findViewById(R.id.slider_preference_text_middle);
        final TextView textRight = (TextView)view.findViewById(R.id.slider_preference_text_right);

        if (mValueFormatter != null) {
            // Initially the side labels are formatted at the fixed ends 0 and 1.
            textLeft.setText(mValueFormatter.onFormatValue(0, ValueFormatterType.MINIMUM));            
            textMiddle.setText(mValueFormatter.onFormatValue(mValue, ValueFormatterType.CURRENT));            
            textRight.setText(mValueFormatter.onFormatValue(1, ValueFormatterType.MAXIMUM));            
        }
        
        final SeekBar seekbar = (SeekBar)view.findViewById(R.id.slider_preference_seekbar);
        seekbar.setMax(SEEKBAR_RESOLUTION);
        seekbar.setProgress(mSeekBarValue);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the pending value; programmatic progress changes, such as
                // setProgress above, are ignored. During a drag all three labels receive the live
                // fraction, and the formatter tells them apart by type.
                if (fromUser) mSeekBarValue = progress;
                if (mValueFormatter != null) {
                    float fvalue = ((float)progress) / ((float)SEEKBAR_RESOLUTION);
                    textLeft.setText(mValueFormatter.onFormatValue(fvalue, ValueFormatterType.MINIMUM));            
                    textMiddle.setText(mValueFormatter.onFormatValue(fvalue, ValueFormatterType.CURRENT));            
                    textRight.setText(mValueFormatter.onFormatValue(fvalue, ValueFormatterType.MAXIMUM));            
                }
            }
        });
        
        return(view);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Converts the pending position back to a fraction; for example, progress 2500 gives 0.25.
        // callChangeListener can veto the change, in which case the value stays as it was.
        float newValue = (float)mSeekBarValue / (float)SEEKBAR_RESOLUTION;
        
        if (positiveResult && callChangeListener(newValue)) {
            setValue(newValue);
        }
            
        super.onDialogClosed(positiveResult);
    }
}
