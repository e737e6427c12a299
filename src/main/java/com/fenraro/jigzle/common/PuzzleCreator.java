/*
 * Screen where the user picks a puzzle size and orientation for an image and frames part of it for
 * saving. After the first layout, a worker thread decodes the image named by the "uri" intent
 * extra, makes it opaque and hands it to showPuzzle on the UI thread. showPuzzle fills the format
 * spinner, and each size change loads that size's shape image on another thread and passes it to
 * the SelectorPanel. The busy flag, kept by setLoading, blocks zooming and saving until the
 * current shape has loaded. Saving runs SaveManager on a worker thread behind a progress dialog;
 * failures appear through MessageDialogFragment.
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleCreator extends BaseActivity {
	/**
	 * The "dialog" argument picks the kind: 0 shows the save progress layout with no buttons, 1 is
	 * an error that ends the activity on OK or cancel, 2 is an error that only closes, and any
	 * other value falls back to the default dialog.
	 */
	public static class MessageDialogFragment extends android.support.v7.app.AppCompatDialogFragment {
		
		public static MessageDialogFragment newInstance(int which, String msg) {
			MessageDialogFragment fragment = new MessageDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("dialog", which);
			bundle.putString("msg", msg);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int which = getArguments().getInt("dialog");
			String msg = getArguments().getString("msg");
			Dialog dialog = null;
			switch (which) {
			case 0:
				View layout = getActivity().getLayoutInflater().inflate(R.layout.save_progress, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
						.setView(layout)
						.create();
				break;
			case 1:
				dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
						.setTitle(R.string.error)
						.setIcon(R.drawable.ic_error)
						.setMessage(msg)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// RESULT_CANCELED tells the starting activity that no
										// puzzle was made before this screen closes.
										getActivity().setResult(
												Activity.RESULT_CANCELED);
										getActivity().finish();
									}

								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								getActivity().setResult(
										Activity.RESULT_CANCELED);
								getActivity().finish();
							}
						}).create();
				break;
			case 2:
				dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
						.setTitle(R.string.error)
						.setIcon(R.drawable.ic_error)
						.setMessage(msg)
						.setPositiveButton(R.string.ok,
								null)
						.create();
				break;
				
			default:
				dialog = super.onCreateDialog(savedInstanceState);
				break;
			}
			return dialog;
		}
	}
	
	/**
	 * Adds a touch listener to each child present at construction so a press is reported on
	 * ACTION_DOWN; returning false leaves the touch to the button, which still fires its click and
	 * repeat handling.
	 */
	public static class ZoomControls extends android.widget.ZoomControls {
		public interface DownEventListener {
			public void onDown();
		}
		
		private DownEventListener downListener;
		
		public ZoomControls(Context context, AttributeSet attrs) {
			super(context, attrs);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							if (downListener != null)
								downListener.onDown();
						return false;
					}
				});
			}
		}
		
		public void setOnDownEventListener(DownEventListener listener) {
			downListener = listener;
		}
	}

	static {
		// Runs once when the class loads; a missing library is only logged, and the first native
		// call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("graphics");
			System.loadLibrary("jigzle");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resource id of the shape whose load was started last; loader callbacks compare against it to
	 * drop stale results.
	 */
	private int selectedShapeRes = 0;
	private PuzzleBitmap puzzleBitmap = null;
	private PuzzleBitmap previewBitmap = null;
	private PuzzleCatalog sizes;
	private SelectorPanel selectorPanel;
	private SelectorPanel.Orientation shapeOrientation;
	private MenuItem formatItem;
	private FormatSpinner formatSpinner;
	private ZoomControls zoomControls;
	private ProgressBar loadingBar;
	private String[] labels;
	/**
	 * True while an image is loading; set only through setLoading.
	 */
	private boolean busy;
	/**
	 * Zoom steps since the last press, counted toward the spacing increase.
	 */
	private int zoomCount;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.creator_container);

		// From KITKAT on, pads the bottom of toPad by the system navigation bar height, looked up
		// by name; if the dimension is absent, h is 0 and no padding is applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Resources resources = getResources();
			int navBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			int h = navBarHeightId > 0 ? resources.getDimensionPixelSize(navBarHeightId) : 0;
	        if (h > 0) {
	        	LinearLayout toPad = (LinearLayout)findViewById(R.id.toPad);
	        	toPad.setPadding(0, 0, 0, h);
	        }
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		selectorPanel = (SelectorPanel)findViewById(R.id.selectorPanel);
		bannerView = (Banner)findViewById(R.id.bannerView);
		bannerView.loadAd();
		
		zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
		// Sets the repeat interval used while a zoom button is held.
		zoomControls.setZoomSpeed(10);
		zoomControls.setOnDownEventListener(new ZoomControls.DownEventListener() {
			@Override
			public void onDown() {
				// Each new press resets both the step count and the spacing, so widening starts
				// over for every hold.
				zoomCount = 0;
				selectorPanel.resetSpacing();
			}
		});
		// every fourth repeated zoom step while a button is held widens the step
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        if (!busy) {
		        	selectorPanel.zoomIn();
		        	zoomCount++;
		        	if (zoomCount == 4) {
		        		selectorPanel.increaseSpacing();
		        		zoomCount = 0;
		        	}
		        }
		    }
		}); 
		// Zoom out shares the counter and the spacing rule with zoom in.
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        if (!busy) {
		        	selectorPanel.zoomOut();
		        	zoomCount++;
		        	if (zoomCount == 4) {
		        		selectorPanel.increaseSpacing();
		        		zoomCount = 0;
		        	}
		        }
		    }
		}); 

		sizes = new PuzzleCatalog(this);
		// Two labels per catalog entry except the last, portrait then landscape: with 4 entries n
		// is 6, and i/2 maps labels 0..5 to entries 0,0,1,1,2,2.
		int n = (sizes.getCount()-1)*2;
		labels = new String[n];
		for (int i = 0; i < n; i++) {
			labels[i] = new StringBuilder()
				.append(getString(sizes.getPuzzle(i/2).descriptionRes))
				.append(" - ")
				.append(i % 2 == 0 ? getString(R.string.portrait) : getString(R.string.landscape))
				.toString();
		}
		loadingBar = (ProgressBar)findViewById(R.id.loadingProgress);
		// busy stays true from here until the first shape preview has loaded.
		setLoading(true);
		
		selectorPanel.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Removing the listener first makes the load start only once, after the first
					// layout pass.
					selectorPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					new Thread() {
						
						// Posts to the UI thread because the dialog fragment must be shown there;
						// dialog kind 1 ends the activity once dismissed.
						private void showError(final String detail) {
							PuzzleCreator.this.runOnUiThread(new Runnable() {
		  						@Override
		  						public void run() {
		  							String errorMsg = getString(R.string.image_load_error);
									if (detail != null && !detail.equals(""))
										errorMsg += "\n\n" + detail;
		  							MessageDialogFragment.newInstance(1, errorMsg).show(getSupportFragmentManager(), "");
		  						}
							});
						}

						@Override
						public void run() {
							Uri photoURI = Uri.parse(getIntent().getStringExtra("uri"));
							try {
								puzzleBitmap = loadImage(photoURI);
								// A null result means the decoder produced no image, so only the
								// generic message is shown.
								if (puzzleBitmap == null) {
									showError("");
									return;
								}
							} catch(Exception e) {
								e.printStackTrace();
								showError(e.getMessage());
								return;
							}

							// Done on the worker thread, before the UI thread receives the bitmap.
							puzzleBitmap.makeOpaque();
			
							PuzzleCreator.this.runOnUiThread(new Runnable() {
				  				@Override
				  				public void run() {
									showPuzzle();
								}
							});
						}
					}.start();
				}
			});
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.creator_menu, menu);
	    // The format item stays hidden until showPuzzle has an image; updateSpinnerWidth must
	    // follow the spinner lookup because it uses formatSpinner.
	    formatItem = menu.findItem(R.id.formatItem);
	    formatItem.setVisible(false);
	    formatSpinner = (FormatSpinner) formatItem.getActionView().findViewById(R.id.spinner);
	    updateSpinnerWidth(getResources().getConfiguration());
	    return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the spinner width whenever a configuration change reaches the activity.
		updateSpinnerWidth(newConfig);
	}
	
	private void updateSpinnerWidth(Configuration config) {
		// Screens narrower than 360dp get the fixed reduced width; wider ones let the spinner wrap
		// its content.
		if (config.screenWidthDp < 360) {
			int spinnerWidth = (int) getResources().getDimension(R.dimen.reduced_format_spinner_width);
			formatSpinner.setLayoutParams(new LinearLayout.LayoutParams(spinnerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			formatSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.savePuzzleItem) {
			// Ignored while busy; the spinner position divided by 2 gives the catalog entry, the
			// same mapping used to build labels.
			if (!busy) {
				final MessageDialogFragment progressDialog = MessageDialogFragment.newInstance(0, "");
				progressDialog.setCancelable(false);
				progressDialog.show(getSupportFragmentManager(), "");
				new Thread() {
					public void run() {
						try {
							SaveManager.saveScaledBitmap(PuzzleCreator.this, selectorPanel.getImagePortion(), formatSpinner
									.getSelectedItemPosition() / 2, shapeOrientation);
							// The progress dialog is dismissed on both paths before the activity
							// finishes or the error dialog is posted.
							progressDialog.dismiss();
							setResult(RESULT_OK);
							finish();
						} catch (final Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
							PuzzleCreator.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String errorMsg = getString(R.string.puzzle_save_error)
											+ "\n\n"
											+ e.getMessage();
									MessageDialogFragment.newInstance(2, errorMsg).show(
											getSupportFragmentManager(), "");
								}
							});
						}
					}
				}.start();
			}
		} else if (id == R.id.aboutItem) {
			AboutDialogFragment dialogFragment = new AboutDialogFragment();
			dialogFragment.show(getSupportFragmentManager(), "NoticeDialogFragment");
			// After opening the dialog or screen, the return value is whatever the base class
			// reports for the item.
			handled = super.onOptionsItemSelected(item);
		} else if (id == R.id.settingsItem) {
			Intent intent = new Intent(this, CreatorSettingsActivity.class);
			startActivity(intent);
			handled = super.onOptionsItemSelected(item);
		} else if (id == android.R.id.home) {
			// Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
			finish();
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * Must run on the UI thread after puzzleBitmap has been set. Setting the adapter leads to an
	 * initial onItemSelected call, and because selectedShapeRes starts at 0 (no valid resource id),
	 * that first call loads a preview.
	 */
	public void showPuzzle() {
		selectorPanel.setVisibility(View.VISIBLE);
		selectorPanel.setImage(puzzleBitmap);
		
		LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.zoomContainer);
		zoomLayout.setVisibility(View.VISIBLE);
		
		// Relies on formatItem having been set by onCreateOptionsMenu.
		formatItem.setVisible(true);
		ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, labels);
		formatSpinner.setAdapter(formatAdapter);
		formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// even entries are portrait, odd entries landscape of the same size
				shapeOrientation = pos % 2 == 0 ? SelectorPanel.Orientation.Portrait : SelectorPanel.Orientation.Landscape;
				// Only a change of shape resource triggers a reload; choosing the other
				// orientation of the same size just reorients the panel.
				if (sizes.getPuzzle(pos/2).shapeImageRes != selectedShapeRes) {
					selectorPanel.resetImage();
					setLoading(true);
					selectedShapeRes = sizes.getPuzzle(pos/2).shapeImageRes;
					// Captured so the worker thread and the callback compare against the id of
					// this load, not a later one.
					final int shapeRes = selectedShapeRes;
					new Thread() {
						
						public void run() {
							// loadRawImage returns null on a read error, and that value is passed
							// to the panel as is.
							final PuzzleBitmap loaded = loadRawImage(shapeRes);
							PuzzleCreator.this.runOnUiThread(new Runnable() {
					  			@Override
					  			public void run() {
					  				// A size picked meanwhile has its own load, which shows instead.
					  				if (shapeRes != selectedShapeRes)
					  					return;
					  				previewBitmap = loaded;
					  				selectorPanel.loadImage(previewBitmap, shapeOrientation);
					  				// Only the latest load clears busy, so zooming stays blocked
					  				// while a newer load is still pending.
					  				setLoading(false);
					  			}
							});
						}
					}.start();
				} else {
					selectorPanel.setShapeOrientation(shapeOrientation);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Changes view visibility, so it is called only on the UI thread: in onCreate and in the
	 * posted runnables.
	 */
	private void setLoading(boolean loading) {
		busy = loading;
		loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Decodes in two passes: a bounds-only pass reads the size, then the stream is reopened,
	 * because the first pass consumed it, for the full decode at the chosen sample size.
	 */
	private PuzzleBitmap loadImage(Uri photoURI) throws IOException {
		InputStream imageStream = getContentResolver().openInputStream(photoURI);
		BufferedInputStream bufferedStream = new BufferedInputStream(imageStream);
		
		PuzzleBitmapFactory.Options options = new PuzzleBitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			PuzzleBitmapFactory.decodeStream(bufferedStream, null, options);
		} finally {
			bufferedStream.close();
		}
		
		int width = options.outWidth;
		int height = options.outHeight;
		int sampleSize = 1;
		
		// downsample until the decoded ARGB image fits in 512 MB
		while ((width*height*4)/(sampleSize*sampleSize) > 512*1048576)
			sampleSize *= 2;
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		
		imageStream = getContentResolver().openInputStream(photoURI);
		bufferedStream = new BufferedInputStream(imageStream);
		PuzzleBitmap bitmap;
		try {
			bitmap = PuzzleBitmapFactory.decodeStream(bufferedStream, null, options);
		} finally {
			bufferedStream.close();
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes a raw resource image; if decoding throws, the result is null, but if only close
	 * throws, the decoded bitmap is still returned.
	 */
	private PuzzleBitmap loadRawImage(int id) {
		PuzzleBitmap bitmap = null;
		Resources resources = getResources();
		BufferedInputStream bufferedStream = new BufferedInputStream(resources.openRawResource(id));
		try {
			bitmap = PuzzleBitmapFactory.decodeStream(bufferedStream);
			bufferedStream.close();
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}
}
