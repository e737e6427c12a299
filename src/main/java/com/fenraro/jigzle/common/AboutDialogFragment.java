/*
 * Builds an About dialog whose body is a WebView showing a bundled HTML notice page, with a single
 * OK button that dismisses it. When the fragment is dismissed, the optional listener given to
 * setDismissListener is told afterwards.
 */
package com.fenraro.jigzle.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutDialogFragment extends AppCompatDialogFragment {

	public interface DismissListener {
		void onDismissed(DialogInterface dialog);
	}
	
	DismissListener dismissListener;

	public void setDismissListener(DismissListener _dismissListener) {
		dismissListener = _dismissListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.about);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		WebView wv = new WebView(getActivity());
		// The dialog's own background shows behind the page.
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.loadUrl("file:///android_asset/html/notice.html");
		// Links are loaded back into the same WebView, and returning true marks the navigation as
		// handled here, so tapped links stay inside the dialog.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		builder.setView(wv);

		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The base dismissal runs first, so the listener sees a fully dismissed fragment. No
		// listener is fine: the null check skips the callback.
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismissed(dialog);
		}
	}
}
