/*
 * A preference that stores a value from 0 to 10 chosen on a seek bar, whose thumb grows with the
 * value. When the row is bound, a level list of shrinking ellipses is built for the thumb, and
 * every progress change sets its level and persists the value at once. When the preference is not
 * persistent, the value is carried across instance state in SavedState.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

public class TouchAreaPreference extends Preference {
	private Context context;
	private SeekBar seekBar;
	/**
	 * Last known value; it is set by the initial value, by seek-bar changes and by restored state.
	 */
	private int progress;

	public TouchAreaPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	public TouchAreaPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public TouchAreaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TouchAreaPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		seekBar = (SeekBar) holder.findViewById(R.id.seekBar);
		// Eleven positions, 0 to 10, matched to thumb levels 1 to 11.
		seekBar.setMax(10);
		// setThumb recalculates the offset from the new drawable, so the old value is saved here
		// and restored afterwards.
		int thumbOffset = seekBar.getThumbOffset();
		final LayerDrawable thumb = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.touch_thumb);
		LevelListDrawable levelList = (LevelListDrawable) thumb.findDrawableByLayerId(R.id.levelList);
		Drawable d = ContextCompat.getDrawable(context, R.drawable.thumb_outer_ellipse);
		// Level i uses fraction 0.55 - 0.05i, from 0.5 at level 1 down to 0 at level 11. At level
		// 1 a ScaleDrawable shrinks by almost that fraction, so the ellipse goes from about half
		// size to full size.
		for (int i = 1; i < 12; i++) {
			float p = 0.55f - 0.05f * i;
			ScaleDrawable sd = new ScaleDrawable(d, Gravity.CENTER, p, p);
			// A ScaleDrawable at level 0 draws nothing, so each one is given a nonzero level.
			sd.setLevel(1);
			levelList.addLevel(i, i, sd);
		}
		thumb.setLevel(1);
		seekBar.setThumb(thumb);
		seekBar.setThumbOffset(thumbOffset);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 maps to level 1, because the level list has no entry for level 0.
				thumb.setLevel(progress + 1);
				TouchAreaPreference.this.progress = progress;
				persistInt(progress);
			}
		});
		// Set after the listener is attached, so the thumb's level and the stored value follow the
		// current progress.
		seekBar.setProgress(progress);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A missing stored value reads as 0; otherwise the default from onGetDefaultValue is used
		// and stored.
		if (restoreValue)
			progress = getPersistedInt(0);
		else {
			progress = (Integer) defaultValue;
			persistInt(progress);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as an integer, and 0 is used when it cannot be read.
		return a.getInteger(index, 0);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState state = new SavedState(superState);
		state.progress = progress;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		progress = myState.progress;
		notifyChanged();
	}

	/**
	 * Carries progress through a Parcel after the base state; the read order must match the write
	 * order.
	 */
	private static class SavedState extends BaseSavedState {
		int progress;

		public SavedState(Parcel source) {
			super(source);
			progress = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(progress);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
