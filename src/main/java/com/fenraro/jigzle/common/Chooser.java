/*
 * Shows the puzzle catalog as a table of thumbnails and opens the chosen puzzle. onCreate builds
 * one ChooserTableItem per catalog entry: all but the last show the first asset in the puzzle's
 * folder and open PreloadedActivity, while the last opens CustomActivity once storage write
 * permission is held. updateLayout moves these same items into one of four table layouts picked by
 * orientation and screen size, at creation and on each configuration change. The thumbnail loader
 * follows the pause, resume and destroy lifecycle, and the banner loads an ad whenever it has
 * none.
 */
package com.fenraro.jigzle.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.io.File;
import java.io.IOException;

public class Chooser extends BaseActivity {
    static {
        try {
            System.loadLibrary("graphics");
            System.loadLibrary("jigzle");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private FileThumbnailLoader imageLoader;
    private ChooserTableItem[] thumbnails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chooser_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

        imageLoader = new FileThumbnailLoader(this, ThumbnailLayout.ThumbnailLoader.ScaleType.CENTER_CROP);
        final PuzzleCatalog catalog = new PuzzleCatalog(this);
        int count = catalog.getCount();
        // One item per catalog entry; the items are later moved between layouts rather than
        // rebuilt, so their loaded thumbnails are kept.
        thumbnails = new ChooserTableItem[count];

        AssetManager assetManager = getAssets();
        // The loop stops one short because the last catalog entry is set up separately below.
        for (int i = 0; i < count - 1; i++) {
            PuzzleCatalog.PuzzleInfo puzzle = catalog.getPuzzle(i);
            thumbnails[i] = new ChooserTableItem(this, imageLoader, i);
            thumbnails[i].setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            thumbnails[i].setText(puzzle.descriptionRes);
            thumbnails[i].setDrawables(false);
            String file = null;
            try {
                // The thumbnail is the first name the asset folder lists; if listing fails, file
                // stays null and the location is still built with it.
                String[] files = assetManager.list(puzzle.assetFolder);
                file = puzzle.assetFolder + File.separator + files[0];
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileLocation loc = new FileLocation(FileLocation.LocationType.ASSET, file);
            thumbnails[i].setFileLocation(loc);
            thumbnails[i].requestThumbnail();
            ThumbnailView thumbnailView = thumbnails[i].getThumbnailView();
            // The index travels in the view's tag because the listener cannot capture the changing
            // loop variable; the click reads it back to look up the puzzle.
            thumbnailView.setTag(i);
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    PuzzleCatalog.PuzzleInfo clickedPuzzle = catalog.getPuzzle(index);
                    Intent intent = new Intent().setClass(Chooser.this, PreloadedActivity.class);
                    intent.putExtra("folder", clickedPuzzle.assetFolder);
                    intent.putExtra("description", clickedPuzzle.descriptionRes);
                    intent.putExtra("type", clickedPuzzle.type);
                    startActivityForResult(intent, 0);
                }
            });
        }
        // The last entry gets drawables instead of a requested thumbnail and leads to
        // CustomActivity.
        thumbnails[count - 1] = new ChooserTableItem(this, imageLoader, count - 1);
        thumbnails[count - 1].setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thumbnails[count - 1].setText(catalog.getPuzzle(count - 1).descriptionRes);
        thumbnails[count - 1].setDrawables(true);
        thumbnails[count - 1].getThumbnailView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With permission already granted, CustomActivity starts at once; otherwise either
                // an explanation dialog is shown without requesting, or the permission is
                // requested with code 0, handled in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(Chooser.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Chooser.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(Chooser.this);
                        builder.setMessage(R.string.enable_storage)
                                .setPositiveButton(R.string.ok, null);
                        builder.create().show();

                    } else {

                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Chooser.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                    }
                } else {
                    Intent intent = new Intent().setClass(Chooser.this, CustomActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        updateLayout(getResources().getConfiguration().orientation);

        // bannerView must be set here before onResume and onActivityResult use it.
        bannerView = (Banner) findViewById(R.id.bannerView);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.generic_menu, menu);
        return true;
    }

    /**
     * Home finishes and returns, while the about item shows its dialog and then falls through to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.aboutItem:
                AboutDialogFragment dialogFragment = new AboutDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "NoticeDialogFragment");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig.orientation);
    }

    /**
     * Clears the container, inflates the table for the orientation and screen size, and fills its
     * cells with the items in catalog order, row by row.
     */
    private void updateLayout(int orientation) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.tableContainer);
        layout.removeAllViews();

        boolean isBigScreen = DeviceUtils.isTablet(this);

        View.inflate(this,
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        isBigScreen ?
                                R.layout.chooser_table_portrait_big :
                                R.layout.chooser_table_portrait :
                        isBigScreen ?
                                R.layout.chooser_table_landscape_big :
                                R.layout.chooser_table_landscape,
                layout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TableLayout table = (TableLayout) findViewById(R.id.chooserTable);

        int index = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                LinearLayout cell = (LinearLayout) row.getChildAt(j);
                // Every child of a row needs a tag, and only those tagged cell take an item; the
                // table must not have more such cells than there are items.
                if (cell.getTag().equals("cell")) {
                    // The item is still inside its cell from the previous table, since
                    // removeAllViews only removed that table, so it must leave it before being
                    // added, as a view can have only one parent.
                    LinearLayout previousCell = (LinearLayout) thumbnails[index].getParent();
                    if (previousCell != null) {
                        previousCell.removeView(thumbnails[index]);
                    }
                    cell.addView(thumbnails[index], layoutParams);
                    index++;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from any started activity loads an ad when the banner is still empty; request
        // and result codes are ignored.
        if (bannerView.getChildCount() == 0) bannerView.loadAd();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the request from the custom-entry click; if granted, CustomActivity
            // starts just as a click with permission would.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent().setClass(this, CustomActivity.class);
                    startActivityForResult(intent, 0);
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Thumbnail loading pauses while the activity is in the background and stops for good in
        // onDestroy.
        imageLoader.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.resume();
        if (bannerView.getChildCount() == 0) bannerView.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader.stop();
    }
}
