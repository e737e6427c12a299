package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

// Spinner whose visible display frame is the whole display size on API 19+:
public class FormatSpinner extends AppCompatSpinner {
	
	public FormatSpinner(Context context, AttributeSet attrs) {
		super(context, attrs); // calls super implementation
	}

	// Gets the visible display frame:
	@Override
	public void getWindowVisibleDisplayFrame(Rect outRect) {
		// From API 19 on, the whole display size is reported as the visible frame. Spinner
		// dropdown sizing therefore uses the full display rather than the window's visible region.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // uses the display size if API level is at least 19 (KitKat 4.4+)
			Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getRectSize(outRect); // gets display size
		} else {
			super.getWindowVisibleDisplayFrame(outRect);
		}
	}
}
