/*
 * A preference that shows a seek bar limited to 0–10 and stores its position as an int. The
 * progress field holds the value: onSetInitialValue fills it from storage or the default, and
 * onBindViewHolder pushes it into the bar and persists every change. Instance state carries it
 * only when the preference is not persisted.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {
    private SeekBar seekBar;
    /**
     * The current value, kept within 0–10 by the bar's maximum.
     */
    private int progress;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The bound layout must contain R.id.seekBar; each bind sets the maximum and the listener
        // again.
        seekBar = (SeekBar)holder.findViewById(R.id.seekBar);
        seekBar.setMax(10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from the user or from setProgress, updates the field and
                // is written to storage at once.
                persistInt(SeekBarPreference.this.progress = progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached, so the bar shows the stored value.
        seekBar.setProgress(progress);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if(restorePersistedValue)
            progress = getPersistedInt(0);
        else {
            // The default comes from onGetDefaultValue as an Integer and is written at once, so
            // later reads find it.
            progress = (Integer)defaultValue;
            persistInt(progress);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an integer, or 0 if it is absent.
        return a.getInteger(index, 0);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        // A persisted value survives in storage, so only the base state is needed.
        if(shouldPersist())
            return p;

        SavedState mine = new SavedState(p);
        mine.progress = progress;

        return mine;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this exact SavedState class is unpacked; anything else goes to the superclass.
        if(state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState mine = (SavedState)state;
            super.onRestoreInstanceState(mine.getSuperState());
            progress = mine.progress;
            // Makes the preference rebind so the bar shows the restored value.
            notifyChanged();
        }
    }

    static private class SavedState extends BaseSavedState {
        int progress;

        public SavedState(Parcelable p) {
            super(p);
        }

        public SavedState(Parcel in) {
            super(in);

            // Must read fields in the same order writeToParcel writes them.
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            super.writeToParcel(out, i);

            out.writeInt(progress);
        }

        /**
         * Required by Parcelable to rebuild SavedState; both overrides delegate to the helper
         * methods above.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState parseParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] createArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return parseParcel(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return createArray(i);
            }
        };
    }
}
