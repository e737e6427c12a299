/*
 * Opens PreloadedActivity for the catalog folder p12 with the extras its PuzzleInfo supplies and
 * waits through Start.settle. It then checks that the carousel's centre shows a picture with its
 * title and artist, and that a leftward drag moves it to item 1 with the next title.
 */
package com.fenraro.jigzle.common;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PreloadedActivityTest {

    static PreloadedActivity open(String folder) throws Exception {
        PuzzleCatalog.PuzzleInfo info = new PuzzleCatalog(RuntimeEnvironment.getApplication()).findPuzzle(folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreloadedActivity.class)
                .putExtra("folder", info.assetFolder).putExtra("description", info.descriptionRes)
                .putExtra("type", info.type);
        // setup drives the activity through creation to resumed; the 1500 ms settle lets
        // background work fill the carousel before the first checks.
        PreloadedActivity activity = Robolectric.buildActivity(PreloadedActivity.class, intent).setup().get();
        Start.settle(1500);
        return activity;
    }

    static void touch(Carousel carousel, long time, int action, float x) {
        // Each event is centred vertically on the carousel, with its down time equal to its event
        // time and no meta state; recycle hands it back after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, carousel.getHeight() / 2f, 0);
        carousel.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void carouselShowsThePicturesWithTitleAndArtistAndMovesOnADrag() throws Exception {
        PreloadedActivity activity = open("p12");
        Carousel carousel = activity.findViewById(R.id.carousel);
        TextView title = activity.findViewById(R.id.info1);
        TextView artist = activity.findViewById(R.id.info2);
        assertNotNull(carousel.getCenterView().getImage());
        assertEquals("Harbour", title.getText().toString());
        assertEquals("Placeholder", artist.getText().toString());

        float x = carousel.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // The finger moves 80 pixels left within 100 ms, then stays still until it lifts 900 ms
        // later at the same x; the 1000 ms settle lets the carousel stop before index and title
        // are read.
        touch(carousel, time, MotionEvent.ACTION_DOWN, x);
        touch(carousel, time + 50, MotionEvent.ACTION_MOVE, x - 30);
        touch(carousel, time + 100, MotionEvent.ACTION_MOVE, x - 80);
        touch(carousel, time + 1000, MotionEvent.ACTION_UP, x - 80);
        Start.settle(1000);
        assertEquals(1, carousel.getCurrentItemIndex());
        assertEquals("Meadow", title.getText().toString());
    }
}
