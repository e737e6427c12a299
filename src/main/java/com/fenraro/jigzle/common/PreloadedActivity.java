/*
 * Lists the puzzle images bundled under one asset folder in a carousel and opens a chosen one in
 * the Game activity. The launching intent gives the folder, the title string and a preference key.
 * Under that key, private preferences store the carousel index, saved on each item click and on
 * destroy and used as the start index next time. A puzzle with saved state first gets a dialog to
 * resume or restart. Game is always started for a result; on return the banner is reloaded if
 * empty and an interstitial is shown.
 */
package com.fenraro.jigzle.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.fenraro.jigzle.common.ThumbnailLayout.ThumbnailLoader.ScaleType;

import java.io.File;
import java.io.IOException;

public class PreloadedActivity extends BaseActivity {

	private Carousel carousel;
	private CarouselAdapter adapter;
	private String preferenceKey;	
	
	static {
		// Loads the native libraries when the class is first initialised, graphics before jigzle;
		// a load failure is only printed and the class still loads.
		try {
		    System.loadLibrary("graphics");
			System.loadLibrary("jigzle");
		} 
		catch (UnsatisfiedLinkError ule) {
		    ule.printStackTrace();
		}
	}
	
	/**
	 * Feeds the carousel one thumbnail item per asset file, reusing item views and loading
	 * thumbnails through one shared loader.
	 */
	private class CarouselAdapter extends CarouselLayout {
		private AssetManager assets;
		private FileThumbnailLoader thumbnailLoader;
		private String[] fileNames;
		private int itemSize;
		private Context context;

		public CarouselAdapter(Context context, String folder) {			
			this.context = context;
			assets = context.getAssets();
    		try {
				// assets.list returns bare names, so each one is prefixed with the folder below;
				// e.g. folder animals and file cat.jpg give animals/cat.jpg.
				fileNames = assets.list(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		for (int i = 0; i < fileNames.length; i++) {
    			fileNames[i] = folder + File.separator + fileNames[i];
    		}
    		thumbnailLoader = new FileThumbnailLoader(context, ScaleType.FIT_Y);			
		}
		
		@Override
		public int getCount() {
			return fileNames.length;
		}
		
		@Override
		public CarouselItem obtainItem(int index, CarouselItem view, Carousel carousel,
				int viewIndex) {
			
			if (view == null) {
				view = new ThumbnailItem(context, thumbnailLoader);
				view.setThumbnailSize((int)(itemSize/1.5f), itemSize);
			} else {
				// A reused item is reattached at its view position.
				carousel.attachItemView(view, viewIndex);
			}
			// The tag records which data index the view now shows.
			view.setTag(index);
			FileLocation loc = new FileLocation(FileLocation.LocationType.ASSET, fileNames[index]);
			if (!loc.equals(view.getFileLocation())) {
				view.releaseThumbnail();
				view.setThumbnailSize((int)(itemSize/1.5f), itemSize);
				view.setFileLocation(loc);
				view.requestThumbnail();
			}
			return view;
		}

		public void setItemSize(int size) {
			itemSize = size;			
		}

		@Override
		public void refresh() {
			thumbnailLoader.resume();
		}

		@Override
		public void release() {
			thumbnailLoader.pause();
		}
		
		/**
		 * Called from onDestroy, after the refresh and release hooks are no longer needed.
		 */
		public void stop() {
			thumbnailLoader.stop();
		}
	}
	
	/**
	 * Asks whether to resume a saved puzzle or restart it, then starts Game for a result with that
	 * choice. Its arguments travel in a Bundle so the fragment can be rebuilt after recreation.
	 */
	public static class ResumeDialogFragment extends AppCompatDialogFragment {
		
		private boolean resumeRequested;
		
		/**
		 * Create a new instance 
		 */
		public static ResumeDialogFragment newInstance(int dialogType, FileLocation loc) {
			ResumeDialogFragment f = new ResumeDialogFragment();
			Bundle args = new Bundle();
    		args.putInt("dialog", dialogType);
    		args.putParcelable("location", loc);
    		f.setArguments(args);
			return f;
		}
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog result = null;
			
			// Use the Builder class for convenient dialog construction
			int dialogType = getArguments().getInt("dialog");
			final FileLocation loc = getArguments().getParcelable("location");
			switch (dialogType) {
				case 0: {
					// Matches the first choice being preselected, so pressing OK without picking
					// means resume; choice 0 resumes and any other restarts.
					resumeRequested = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.resume_restart_title)
						.setSingleChoiceItems(R.array.resume_restart, 0, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) {
				            	   if (which == 0) {
				            		   resumeRequested = true;
				            	   } else {
				            		   resumeRequested = false;
				            	   }
				               }
				           })
				    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   ((PreloadedActivity) getActivity()).setInterstitialShowing(false);
		                       Intent intent = new Intent().setClass(getActivity(), Game.class);
		                       intent.putExtra("puzzle_location", loc);
		                       intent.putExtra("resume", resumeRequested);
		                       // Started from the activity rather than the fragment, so the result
		                       // arrives in PreloadedActivity.onActivityResult.
		                       getActivity().startActivityForResult(intent, 0);
	                   }
	               }).setNegativeButton(R.string.cancel, null);
					result = builder.create();
					break;
				}
				// Any other dialog type falls back to the default dialog.
				default: result = super.onCreateDialog(savedInstanceState);
			}
			return result;
		}
	}
	
	
	public interface InfoChangedListener {
		public void onInfoChanged(String s1, String s2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
        super.setInterstitialUnitId(DeviceUtils.getMetaData(this, "GAME_INTERSTITIAL_UNIT_ID"));
		setContentView(R.layout.preloaded_custom_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        
        Intent intent = getIntent();
        String folder = intent.getStringExtra("folder"); 
        int desc = intent.getIntExtra("description", 0);
        setTitle(desc);        
        // The type string keys the saved carousel index, so each list keeps its own position.
        preferenceKey = intent.getStringExtra("type");
    	carousel = (Carousel) findViewById(R.id.carousel);
    	final TextView info1View = (TextView) findViewById(R.id.info1);
		info1View.setMovementMethod(LinkMovementMethod.getInstance());
    	final TextView info2View = (TextView) findViewById(R.id.info2);
    	info2View.setMovementMethod(LinkMovementMethod.getInstance());
    	carousel.setOnInfoChangedListener(new InfoChangedListener() {
			
			@Override
			public void onInfoChanged(String text1, String text2) {
				// Both texts are parsed as HTML, and the link movement method set above makes
				// their links clickable.
				info1View.setText(Html.fromHtml(text1));
				info2View.setText(Html.fromHtml(text2));
			}
		});
    	carousel.setOnItemClickListener(new Carousel.ItemClickListener() {
			
			@Override
			public void onItemClick(CarouselItem item) {
				saveCarouselPosition();
				final FileLocation loc = item.getFileLocation();
				// Saved state leads to the resume dialog; otherwise the puzzle starts with no
				// resume extra.
				if (SaveManager.hasState(loc)) {
					ResumeDialogFragment.newInstance(0, loc).show(getSupportFragmentManager(), "");
				} else {
                    setInterstitialShowing(false);
                    Intent intent = new Intent().setClass(PreloadedActivity.this, Game.class);
                    intent.putExtra("puzzle_location", item.getFileLocation());
                    startActivityForResult(intent, 0);
                }
			}
		});    	
		// Falls back to index 0 the first time this key is used.
		int initIndex = getPreferences(MODE_PRIVATE).getInt(preferenceKey, 0);
    	adapter = new CarouselAdapter(this, folder);
    	adapter.setItemSize(carousel.getItemsHeight());
    	carousel.setAdapter(adapter, initIndex);
    	bannerView = (Banner) findViewById(R.id.bannerView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.generic_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    // About shows a dialog and then still reaches the superclass call; home finishes the
	    // activity and returns true.
	    if (itemId == R.id.aboutItem) {
	    DialogFragment dialog = new AboutDialogFragment();
	    dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
	} else if (itemId == android.R.id.home) {
		finish();
	    return true;
	}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override 
	protected void onStart() {
	    super.onStart();
	    Chartboost.onStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Chartboost.onStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		carousel.pauseLoading();
		Chartboost.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		carousel.resumeLoading();
        // Requests an ad only while the banner holds no child view.
        if (bannerView.getChildCount()==0) {
        	bannerView.loadAd();
        }
        Chartboost.onResume(this);
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (bannerView.getChildCount()==0) {
        	bannerView.loadAd();
        }
		showInterstitial();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the position again so the next visit opens at the last viewed item, then stops the
		// loader.
		saveCarouselPosition();
		adapter.stop();
	}
		
	@Override
	public void onBackPressed() {
	    // Chartboost sees Back first; the activity handles it only when Chartboost did not.
	    if (!Chartboost.onBackPressed()) {
	    	super.onBackPressed();
	    }        
	}
	
	private void saveCarouselPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
        editor.putInt(preferenceKey, carousel.getCurrentItemIndex());
        // commit writes synchronously, so the index is stored before the method returns.
        editor.commit();
	}
}
