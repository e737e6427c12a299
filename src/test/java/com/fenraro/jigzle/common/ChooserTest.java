/*
 * Robolectric tests for the launcher's chooser screen: one tile per catalog entry with the custom
 * tile last, thumbnails loaded after the background wait, the table reflowed on rotation, and the
 * about notice loaded from assets. find walks a view tree and is reused by other tests to collect
 * tiles.
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

    /**
     * Depth-first and in child order, the root included, so the last element is the last tile laid
     * out; found is filled and returned so calls can chain.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void launcherShowsOneTilePerCatalogEntryWithPicturesAndTheCustomTileLast() throws Exception {
        Activity activity = Start.launch().get();
        assertTrue(activity instanceof Chooser);
        TableLayout table = activity.findViewById(R.id.chooserTable);
        List<ChooserTableItem> tiles = find(table, ChooserTableItem.class, new ArrayList<ChooserTableItem>());
        PuzzleCatalog catalog = new PuzzleCatalog(activity);
        assertEquals(catalog.getCount(), tiles.size());
        ChooserTableItem last = tiles.get(tiles.size() - 1);
        // The last tile's index is count - 1, so the custom tile is itself a catalog entry.
        assertEquals(catalog.getCount() - 1, last.getIndex());
        assertEquals(activity.getString(R.string.your_own),
                ((TextView) last.findViewById(R.id.description)).getText().toString());
        // Thumbnails arrive in the background, so the wait comes before checking every tile but
        // the custom one.
        Start.settle(1500);
        for (ChooserTableItem tile : tiles.subList(0, tiles.size() - 1)) {
            assertNotNull(tile.getThumbnailView().getImage());
        }
    }

    @Test
    public void turningTheScreenPutsTheTilesInTheLandscapeTable() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        TableLayout portrait = controller.get().findViewById(R.id.chooserTable);
        // Portrait spreads the tiles over two table rows; landscape puts them all in one.
        assertEquals(2, portrait.getChildCount());
        RuntimeEnvironment.setQualifiers("+land");
        // After the change the table is looked up again on the controller's current activity.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        TableLayout landscape = controller.get().findViewById(R.id.chooserTable);
        assertEquals(1, landscape.getChildCount());
        assertEquals(new PuzzleCatalog(controller.get()).getCount(),
                find(landscape, ChooserTableItem.class, new ArrayList<ChooserTableItem>()).size());
    }

    @Test
    public void aboutShowsTheNotice() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Start.launch().get();
        shadowOf(activity).clickMenuItem(R.id.aboutItem);
        // Idling the main looper lets the dialog fragment commit before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoticeDialogFragment");
        assertTrue(about.getDialog().isShowing());
        WebView notice = find(about.getDialog().getWindow().getDecorView(), WebView.class,
                new ArrayList<WebView>()).get(0);
        assertEquals("file:///android_asset/html/notice.html", shadowOf(notice).getLastLoadedUrl());
    }
}
