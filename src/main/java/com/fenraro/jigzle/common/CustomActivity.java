package com.fenraro.jigzle.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.fenraro.jigzle.common.Carousel.ItemClickListener;
import com.fenraro.jigzle.common.FileLocation.LocationType;
import com.fenraro.jigzle.common.PreloadedActivity.InfoChangedListener;
import com.fenraro.jigzle.common.ThumbnailLayout.ThumbnailLoader.ScaleType;
import com.fenraro.jigzle.common.ThumbnailLayout.ThumbnailAvailableListener;

import java.util.ArrayList;
import java.util.List;

// Custom activity
public class CustomActivity extends BaseActivity {

	// Loads the native libraries:
	static {
		// The libraries load once, when the class is first used, with graphics first and jigzle
		// second. A load failure is only printed, so class loading still succeeds.
		try {
			System.loadLibrary("graphics");
			System.loadLibrary("jigzle");
		} catch (UnsatisfiedLinkError e) { e.printStackTrace(); }
	}
	
	private PuzzleAdapter adapter;
	private Carousel carousel;
	private PuzzleBitmap selectedImage; // image corresponding to the puzzle being displayed
	private int selectedIndex; // index of the selected puzzle in the saved list
	private FileLocation selectedLocation;
	private TextView info1View;
	private TextView info2View;
	private int orientation; // current device orientation	
	
	// Activity creation
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Calls default implementation
		super.onCreate(savedInstanceState);
		
		// Sets interstitial game unit ID:
		super.setInterstitialUnitId(DeviceUtils.getMetaData(this, "GAME_INTERSTITIAL_UNIT_ID"));

		// Layout:
		setContentView(R.layout.preloaded_custom_container);
		
		// Action bar toolbar:
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Action bar customization:
		ActionBar actionBar = getSupportActionBar(); // gets action bar
		actionBar.setDisplayHomeAsUpEnabled(true); // home button display option
		actionBar.setHomeButtonEnabled(true); // home button display option
		setTitle(R.string.your_own); // sets action bar title
		
		carousel = (Carousel)findViewById(R.id.carousel);
		info1View = (TextView)findViewById(R.id.info1);
		info1View.setMovementMethod(LinkMovementMethod.getInstance());
		info2View = (TextView)findViewById(R.id.info2);
		info2View.setMovementMethod(LinkMovementMethod.getInstance());
		carousel.setOnInfoChangedListener(new InfoChangedListener() {
			@Override
			public void onInfoChanged(String info1, String info2) {
				info1View.setText(Html.fromHtml(info1));
				info2View.setText(Html.fromHtml(info2));
			}
		});
		carousel.setOnItemClickListener(new ItemClickListener() {
			
			@Override
			public void onItemClick(CarouselItem item) {
				// The focused index is stored before leaving, so the carousel reopens on the same
				// puzzle.
				saveCarouselIndex(); // saves current focused item index
				FileLocation location = item.getFileLocation();
				
				// Checks if item is saved :
				if (SaveManager.hasState(location)) { // if item is saved:
					selectedLocation = location;
					PuzzleDialogFragment dialog = PuzzleDialogFragment.newInstance(PUZZLE_RESUME_DIALOG);
					dialog.show(getSupportFragmentManager(), ""); // shows the resume/restart dialog
				}
				else {  // if item is not saved:
					setSaveEnabled(false); // prevents this activity's state from being saved
					Intent intent = new Intent().setClass(CustomActivity.this, Game.class); // creates new intent
					intent.putExtra("puzzle_location", item.getFileLocation()); // adds puzzle location as a parameter
					// Request code 0 makes onActivityResult refresh the carousel when the game
					// returns.
					startActivityForResult(intent, 0); // starts game activity							
				}
			}
		});
		
		// Retrieves preferences:
		int index = getPreferences(MODE_PRIVATE).getInt("custom_carousel_index", 0);
		adapter = new PuzzleAdapter(this); // creates adapter
		// The thumbnail size must be set before setAdapter, because obtainItem reads thumbSize
		// when it builds the first items.
		adapter.setThumbSize(carousel.getItemsHeight()); // sets thumbnails height
		carousel.setAdapter(adapter, index); // sets the adapter on the carousel
		orientation = getResources().getConfiguration().orientation;
		
        // Retrieves banner view:
		bannerView = (Banner)findViewById(R.id.bannerView);
	}
	
	// Menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); // obtains menu inflater
		inflater.inflate(R.menu.custom_activity_menu, menu); // inflates menu
		return true;
	}
	
	// Called when an option item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left at true go to the base class. The about item also falls through to super
		// after showing its dialog.
		boolean fromBaseClass = true;
		int id = item.getItemId();
		
		try {	   
			if (id == R.id.newPuzzleItem) {
				fromBaseClass = false;
				Intent intent = new Intent(); // creates an intent
				intent.setType("image/*"); // any image type
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The resolvability check avoids starting a chooser with no target. Request code 2
				// is handled as the picture selector result.
				if (isIntentResolvable(this, intent)) { // if any activity can open an image file:
					startActivityForResult(Intent.createChooser(intent, getText(R.string.browser_dialog_title)), 2); // opens file browser
				}
			}
			else if (id == R.id.deletePuzzleItem) {
				fromBaseClass = false;
				confirmDelete();
			}
			else if (id == R.id.aboutItem) {
				AboutDialogFragment dialog = new AboutDialogFragment();
				dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
			}
			else if (id == android.R.id.home) {
				fromBaseClass = false;
				finish();
			}
		} catch (ActivityNotFoundException exception) {
		    Toast toast = Toast.makeText(this, R.string.image_selection_failed, Toast.LENGTH_LONG);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show(); // displays message
		}
		
		// Calls default implementation for unchecked items
		if (fromBaseClass) return super.onOptionsItemSelected(item); // dispatches to base activity
		else return true; // else returns true
	}
	
	// Called when the configuration of the device is changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); // calls base implementation
		
		// Handles orientation change:
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation; // updates new orientation
		}
	}
	
	// Reloads the saved list and rebuilds the carousel on the current item
	private void refreshCarousel() {
		carousel.setCurrentIndex(carousel.getCurrentItemIndex(), null);
	}
	
	// Sends a picture to the PuzzleCreator class
	public void startPuzzleCreator(Uri pictureUri) {
		Intent intent = new Intent().setClass(this, PuzzleCreator.class);
		intent.putExtra("uri", pictureUri.toString());
		// Request code 1: on RESULT_OK, onActivityResult moves to the last item and offers to play
		// it.
		startActivityForResult(intent, 1);
	}
	
	// Shows a dialog to confirm the deletion of a puzzle
	private void confirmDelete() {
		CarouselItem view = carousel.getCenterView(); // gets center view
		// Nothing is shown unless a centre item exists and its bitmap is loaded, because the
		// delete dialog previews that bitmap.
		if (view != null) {
			selectedImage = view.getImage(); // gets corresponding image
			if (selectedImage != null) { // proceeds if the image is ready
				// This is the position of the item's path in the saved file list, which
				// SaveManager.deleteFile later receives.
				selectedIndex = adapter.indexOfLocation(view); // stores corresponding puzzle index
				PuzzleDialogFragment dialog = PuzzleDialogFragment.newInstance(PUZZLE_DELETE_DIALOG); // retrieves dialog
				dialog.show(getSupportFragmentManager(), "");
			}
		}
	}
	
	// Answer to activity results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return from a child activity reloads the banner if it holds no ad view.
		if (bannerView.getChildCount() == 0) bannerView.loadAd(); // loads the banner if it is empty
		
		switch (requestCode) { // checks request code
		case 0: // returns from puzzle game:
			refreshCarousel();
			break;
		case 1: // returns from custom creator:
			if (resultCode == RESULT_OK) {
				// Integer.MAX_VALUE asks for the last item, where the new puzzle appears. The
				// dialog waits for the thumbnail, so selectedImage is set before the preview uses
				// it.
				carousel.setCurrentIndex(Integer.MAX_VALUE, new ThumbnailAvailableListener() {
					
					@Override
					public void onThumbnailAvailable() {
						saveCarouselIndex(); // saves current focused item index
						selectedImage = carousel.getCenterView().getImage(); // selects last item
						selectedLocation = carousel.getCenterView().getFileLocation(); // gets corresponding location value
						PuzzleDialogFragment dialog = PuzzleDialogFragment.newInstance(PUZZLE_CREATION_DIALOG);
						dialog.show(getSupportFragmentManager(), ""); // shows the "puzzle creation" dialog
					}
				});
			}
			break;
		case 2: // returns from picture selector:
			// A result with no data does nothing. A result without a URI shows the failure toast.
			if (data != null) {
				Uri pictureUri = data.getData(); // gets picture URI
			    if (pictureUri != null) startPuzzleCreator(pictureUri); // if a picture has been selected, starts creator
			    else {
		    		Toast toast = Toast.makeText(this, R.string.image_selection_failed, Toast.LENGTH_LONG);
				    toast.setGravity(Gravity.CENTER, 0, 0);
				    toast.show(); // displays message
		    	}
			}
		    break;
		default:
			break;
		}
	}
	
	// This method returns whether the given intent is resolvable to an activity.
	private boolean isIntentResolvable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		        PackageManager.MATCH_DEFAULT_ONLY); // gets a list of activities
		// MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
		// an implicit start can reach.
		return (list.size() > 0); // returns true if "list" is not empty
	}
	
	// Activity start
	@Override
	protected void onStart() {
		super.onStart();
		// Chartboost is given every lifecycle step of this activity.
		Chartboost.onStart(this);
	}

	// Activity stop
	@Override
	protected void onStop() {
		super.onStop();
		Chartboost.onStop(this);
	}
	
	// Activity pause
	@Override
	protected void onPause() {
		super.onPause();
		carousel.pauseLoading();
		Chartboost.onPause(this);
	}
	
	// Activity resume
	@Override
	protected void onResume() {
		super.onResume();
		carousel.resumeLoading();
		if (bannerView.getChildCount() == 0) bannerView.loadAd();
		Chartboost.onResume(this);
	}

	// Activity destruction
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The index is saved before the thumbnail loader is stopped for good.
		saveCarouselIndex(); // saves "currentIndex" as a preference
		adapter.stop();
	}
	
	@Override
	public void onBackPressed() {
		// Chartboost returns true when it consumed the back press, for example to close an ad. In
		// that case the activity stays open.
		if (!Chartboost.onBackPressed()) super.onBackPressed();
	}
	
	// Saves current carousel index
	private void saveCarouselIndex() {
		// Saves selected index as a preference:
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("custom_carousel_index", carousel.getCurrentItemIndex());
		// commit writes synchronously, so the index is stored before the activity moves on.
		editor.commit();
	}
	
	// Puzzle-related dialogs (4 types: resume/restart, creation, deletion, and deletion error)
	private static final int PUZZLE_RESUME_DIALOG = 0;
	private static final int PUZZLE_CREATION_DIALOG = 1;
	private static final int PUZZLE_DELETE_DIALOG = 2;
	private static final int PUZZLE_ERROR_DIALOG = 3;
	
	// Puzzle dialog fragment
	public static class PuzzleDialogFragment extends AppCompatDialogFragment {

		/**
		 * This is true for resume and false for restart. It is passed to the game as the "resume"
		 * extra.
		 */
		private boolean resumeRequested;
		
		// Creates a new instance with the given parameters
		public static PuzzleDialogFragment newInstance(int dialogType) {
			// The type goes in arguments rather than a constructor parameter, because the system
			// recreates fragments through the no-arg constructor and restores the arguments.
			PuzzleDialogFragment fragment = new PuzzleDialogFragment();
			Bundle args = new Bundle(); // creates empty arguments
			args.putInt("dialog", dialogType); // stores dialog type
			fragment.setArguments(args); // set created arguments
			return fragment; // returns the created fragment
		}
		
	    // Does the dialog creation
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	LayoutInflater inflater;
	    	View layout;

	        switch (getArguments().getInt("dialog")) { // checks type of the dialog
	        
	        case PUZZLE_RESUME_DIALOG:
	        	// The flag is reset on every creation to match the pre-checked choice at index 0.
	        	resumeRequested = true; // selects "resume" option by default
	        	return new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.resume_restart_title)
				.setSingleChoiceItems(R.array.resume_restart, 0, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            	   // Choice 0 is resume, and any other choice is restart.
		            	   if (which == 0) resumeRequested = true;
		            	   else resumeRequested = false;
		               }
		        })
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) { // starts the game
	        			((CustomActivity)getActivity()).setSaveEnabled(false); // prevents this activity's state from being saved
	        			Intent intent = new Intent().setClass(getActivity(), Game.class); // creates new intent
	        			intent.putExtra("puzzle_location", ((CustomActivity)getActivity()).selectedLocation); // adds selected puzzle location as a parameter
	        			intent.putExtra("resume", resumeRequested); // tells game activity whether to restart level
	        			getActivity().startActivityForResult(intent, 0); // starts game activity
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .create();
	        	
	        case PUZZLE_CREATION_DIALOG:
	        	inflater = getActivity().getLayoutInflater(); // gets layout inflater
	        	layout = inflater.inflate(R.layout.preview_dialog, null); // inflates view from XML
	        	((Preview)layout.findViewById(R.id.thumbnailView)).setImage(((CustomActivity)getActivity()).selectedImage); // sets thumbnail
				return new AlertDialog.Builder(getActivity())
				        .setTitle(R.string.play_now)
				        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) { // starts the game
				            	   ((CustomActivity)getActivity()).setSaveEnabled(false); // prevents this activity's state from being saved
				            	   Intent intent = new Intent().setClass(getActivity(), Game.class); // creates new intent
				            	   intent.putExtra("puzzle_location", ((CustomActivity)getActivity()).selectedLocation); // adds selected puzzle location as a parameter
				            	   getActivity().startActivityForResult(intent, 0); // starts game activity
				               }
				        })
				        .setNegativeButton(R.string.no_later, null)
				        .setView(layout)
				        .create();
	        
	        case PUZZLE_DELETE_DIALOG:
	        	inflater = getActivity().getLayoutInflater(); // gets layout inflater
	        	layout = inflater.inflate(R.layout.preview_dialog, null); // inflates view from XML
	        	((Preview)layout.findViewById(R.id.thumbnailView)).setImage(((CustomActivity)getActivity()).selectedImage); // sets thumbnail
				return new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.delete_dialog_title)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) { // deletes selected puzzle
	            		int index = ((CustomActivity)getActivity()).selectedIndex;
	                	// The file is deleted by its position in the saved list. On success, the
	                	// carousel is reset at the same position. On failure, the error dialog is
	                	// shown.
	                	if (SaveManager.deleteFile(index)) {
	                		((CustomActivity)getActivity()).info1View.setText(""); // resets text message
	                		((CustomActivity)getActivity()).info2View.setText(""); // resets text message
	                		((CustomActivity)getActivity()).carousel.setCurrentIndex(index, null); // refreshes carousel
	                	} else {
	                		PuzzleDialogFragment errorDialog = PuzzleDialogFragment.newInstance(PUZZLE_ERROR_DIALOG); // retrieves dialog
	                		errorDialog.show(getActivity().getSupportFragmentManager(), "");
	                	}
                    }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .setView(layout).create();
	        	
	        case PUZZLE_ERROR_DIALOG:
	            return new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.error)
	            .setIcon(R.drawable.ic_error)
	            .setMessage(R.string.delete_impossible)
	            .setPositiveButton(R.string.ok, null)
	            .create();
	            
	        default:
	        	// Unknown types fall back to the default dialog.
	        	return super.onCreateDialog(savedInstanceState); // calls super implementation
	        }
	    }
	}
	
	// Thumbnail adapter for custom puzzles
	private class PuzzleAdapter extends CarouselLayout {
		private Context context;
		private ArrayList<String> fileNames;
		private FileThumbnailLoader imageLoader;
		private int thumbSize;
		
		// Constructor
		public PuzzleAdapter(Context context) {
			this.context = context;
			this.fileNames = SaveManager.listFiles(); // loads saved puzzles paths
		    this.imageLoader = new FileThumbnailLoader(context, ScaleType.FIT_Y);
		}
		
		// Resets the adapter
		@Override
		public void reset() {
			imageLoader.clearCache();
			fileNames = SaveManager.listFiles(); // loads saved puzzles paths
		}
		
		// Returns the number of puzzles
		@Override
		public int getCount() {
			return fileNames.size();
		}
		
		// Creates and modifies the view assigned at a given position
		@Override
		public CarouselItem obtainItem(int position, CarouselItem view, Carousel parent, int viewIndex) {
			if (view == null) {    			
				view = new CarouselTextItem(context, imageLoader);
				// The width is two thirds of the height. For example, a 300 px height gives a 200
				// px width.
				view.setThumbnailSize((int)(thumbSize / 1.5f), thumbSize); // sets thumbnail size
			} else {
				// A reused view is reattached at viewIndex before it is rebound.
				parent.attachItemView(view, viewIndex);
			}
			view.setTag(position);
			
			// Updates the thumbnail according to the given position:
			FileLocation location = new FileLocation(LocationType.STORAGE, fileNames.get(position));
			// The thumbnail is reloaded only when the position maps to a different file, so a
			// reused view for the same file keeps its bitmap.
			if (!location.equals(view.getFileLocation())) {
				view.releaseThumbnail(); // releases current bitmap (if any)
				view.setThumbnailSize((int)(thumbSize / 1.5f), thumbSize); // sets thumbnail size
				view.setFileLocation(location);
				view.requestThumbnail(); // queues bitmap recovery
			}
				
			return view;
		}
		
		// Finds the index corresponding to the specified view
		private int indexOfLocation(CarouselItem item) {
			// Only the path is compared. The type is ignored because every item here is a STORAGE
			// location.
			return fileNames.indexOf(item.getFileLocation().getPath()); // index of the item's path in the list
		}
		
		// Sets thumbnails height
		public void setThumbSize(int thumbSize) {
			this.thumbSize = thumbSize;
		}

		// Refreshes cached views
		@Override
		public void refresh() {
			imageLoader.resume(); // resumes thumbnails
		}
		
		// Releases cached views
		@Override
		public void release() {
			imageLoader.pause(); // pauses thumbnails
		}
		
		// Stops the thumbnail loader for good
		public void stop() {
			imageLoader.stop(); // stops thumbnails
		}
	}	
}
