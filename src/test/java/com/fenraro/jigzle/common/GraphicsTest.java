/*
 * Checks the picture code under Robolectric. It covers compress and decode round trips, including
 * bounds-only, sub-sampled and failing decodes. It traces nearest, linear and Lanczos scaling and
 * cropping to exact pixels, checks the block sizes each catalog map yields, and draws an opaque
 * picture in a thumbnail and a preview. Pictures are built by bitmapOf, read back through pixel's
 * tiles and compared with assertNear wherever a lossy step can shift a channel.
 */
package com.fenraro.jigzle.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
    static {
        // Runs once when the class is initialised, before any test; if the shared library graphics
        // cannot be found, initialisation fails and none of these tests runs.
        System.loadLibrary("graphics");
    }

    /** A PuzzleBitmap of the given ARGB pixels, decoded from a PNG as the program decodes one. */
    static PuzzleBitmap bitmapOf(int width, int height, int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 100, so the decoded picture holds exactly the
        // given pixels, which the exact assertEquals checks below rely on.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return PuzzleBitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
    }

    static int pixel(PuzzleBitmap bitmap, int x, int y, int alpha) {
        // Assumes tiles of 100 by 100 pixels: the first tile index comes from y, the second from
        // x, and the remainders pick the pixel inside it, so x 100, y 40 reads pixel (0, 40) of
        // tile (0, 1); the alpha goes to copyTile unchanged.
        return bitmap.copyTile(y / 100, x / 100, alpha).bitmap.getPixel(x % 100, y % 100);
    }

    static void assertNear(int expected, int actual, int tolerance) {
        // Compares the four 8-bit channels one at a time and fails on the first that differs by
        // more than tolerance, so 0xff404040 against 0xff414040 passes at 1 and fails at 0.
        for (int shift = 0; shift < 32; shift += 8) {
            int e = (expected >>> shift) & 255, a = (actual >>> shift) & 255;
            assertTrue(String.format("expected %08x, got %08x", expected, actual), Math.abs(e - a) <= tolerance);
        }
    }

    @Test
    public void pictureRoundTripsThroughCompressAndDecode() {
        int[] pixels = new int[120 * 80];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (i % 120) < 60 ? Color.RED : Color.BLUE;
        PuzzleBitmap original = bitmapOf(120, 80, pixels);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        assertTrue(original.compress(90, jpeg));

        PuzzleBitmapFactory.Options bounds = new PuzzleBitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode gives no picture but still fills in the size.
        assertNull(PuzzleBitmapFactory.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()), null, bounds));
        assertEquals(120, bounds.outWidth);
        assertEquals(80, bounds.outHeight);

        PuzzleBitmap decoded = PuzzleBitmapFactory.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(120, decoded.width());
        assertEquals(80, decoded.height());
        // Quality 90 is lossy, hence 12 per channel; x 20 and x 100 lie well inside the red and
        // blue halves, away from column 60 where the two can mix.
        assertNear(Color.RED, pixel(decoded, 20, 40, 255), 12);
        assertNear(Color.BLUE, pixel(decoded, 100, 40, 255), 12);
        // the tile copy scales alpha by the caller's value
        assertEquals(128, Color.alpha(pixel(decoded, 100, 40, 128)));

        PuzzleBitmapFactory.Options sampled = new PuzzleBitmapFactory.Options();
        sampled.inSampleSize = 4;
        PuzzleBitmap quarter = PuzzleBitmapFactory.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()), null, sampled);
        // 120 / 4 is 30 and 80 / 4 is 20; width is read from the picture and height from the
        // options, so both must carry the sampled size.
        assertEquals(30, quarter.width());
        assertEquals(20, sampled.outHeight);
    }

    @Test
    public void dataThatIsNoPictureDecodesToNull() {
        PuzzleBitmapFactory.Options options = new PuzzleBitmapFactory.Options();
        assertNull(PuzzleBitmapFactory.decodeStream(new ByteArrayInputStream("not a picture".getBytes()), null, options));
        assertEquals(-1, options.outWidth);
    }

    @Test
    public void scalingAndCroppingGiveTheExpectedPixels() {
        int a = 0xff102030, b = 0xff405060, c = 0xff708090, d = 0xffa0b0c0;
        PuzzleBitmap source = bitmapOf(2, 2, a, b, c, d);

        // Each source pixel becomes a 2 by 2 block: (1, 1) lies in a's block, (2, 0) in b's and
        // (3, 3) in d's.
        PuzzleBitmap nearest = PuzzleBitmap.scaled(source, 4, 4, PuzzleBitmap.ResampleFilter.Nearest_Neighbor);
        assertEquals(a, pixel(nearest, 1, 1, 255));
        assertEquals(b, pixel(nearest, 2, 0, 255));
        assertEquals(d, pixel(nearest, 3, 3, 255));

        PuzzleBitmap black = bitmapOf(2, 1, Color.BLACK, Color.WHITE);
        PuzzleBitmap linear = PuzzleBitmap.scaled(black, 4, 1, PuzzleBitmap.ResampleFilter.Linear);
        // The end pixels keep black and white exactly; the inner two lie a quarter and three
        // quarters of the way, 255 / 4 ≈ 64 = 0x40 and 3 × 255 / 4 ≈ 191 = 0xbf.
        assertEquals(Color.BLACK, pixel(linear, 0, 0, 255));
        assertNear(0xff404040, pixel(linear, 1, 0, 255), 1);
        assertNear(0xffbfbfbf, pixel(linear, 2, 0, 255), 1);
        assertEquals(Color.WHITE, pixel(linear, 3, 0, 255));

        int[] flat = new int[30 * 30];
        java.util.Arrays.fill(flat, c);
        // A uniform picture shrunk to the odd size 7 by 11 is expected to keep its colour within 1
        // at an inner pixel.
        PuzzleBitmap lanczos = PuzzleBitmap.scaled(bitmapOf(30, 30, flat), 7, 11, PuzzleBitmap.ResampleFilter.Lanczos);
        assertEquals(7, lanczos.width());
        assertNear(c, pixel(lanczos, 3, 5, 255), 1);

        // The checks fix the arguments as x 2, y 1, width 2, height 3: the crop's (0, 0) is
        // nearest's (2, 1), in b's block, and its (1, 2) is nearest's (3, 3), in d's.
        PuzzleBitmap cropped = PuzzleBitmap.cropped(nearest, 2, 1, 2, 3);
        assertEquals(2, cropped.width());
        assertEquals(3, cropped.height());
        assertEquals(b, pixel(cropped, 0, 0, 255));
        assertEquals(d, pixel(cropped, 1, 2, 255));
    }

    @Test
    public void eachMapDecompressesToTheSizesPuzzleFactoryReads() throws Exception {
        PuzzleCatalog catalog = new PuzzleCatalog(RuntimeEnvironment.getApplication());
        for (int i = 0; i < catalog.getCount() - 1; i++) {
            PuzzleCatalog.PuzzleInfo info = catalog.getPuzzle(i);
            InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(info.map);
            BZIP2InputStream bzip = new BZIP2InputStream(raw);
            PuzzleByteBuffer occlusion = new PuzzleByteBuffer(info.width * info.height);
            // Every entry but the last must yield a width × height block, then four blocks of
            // twice that size read in turn into the same buffer, and then nothing, so the read
            // after them returns 0.
            assertEquals(info.width * info.height, bzip.readToBuffer(occlusion));
            PuzzleByteBuffer edges = new PuzzleByteBuffer(info.width * info.height * 2);
            for (int rotation = 0; rotation < 4; rotation++) {
                assertEquals(info.width * info.height * 2, bzip.readToBuffer(edges));
            }
            assertEquals(0, bzip.readToBuffer(edges));
            bzip.close();
        }
    }

    /** A picture made opaque, as the creator makes one, still shows on a thumbnail and a preview. */
    @Test
    public void anOpaquePictureIsDrawnOnItsThumbnailAndPreview() {
        int green = Color.rgb(20, 180, 40);
        int[] pixels = new int[40 * 30];
        java.util.Arrays.fill(pixels, green);
        PuzzleBitmap picture = bitmapOf(40, 30, pixels);
        picture.makeOpaque();
        ThumbnailView thumbnail = new ThumbnailView(RuntimeEnvironment.getApplication(), null);
        thumbnail.setImage(picture);
        Preview preview = new Preview(RuntimeEnvironment.getApplication(), null);
        preview.setImage(picture);
        for (View view : new View[] {thumbnail, preview}) {
            // Each view may take at most 200 pixels each way, is laid out at the size it chose and
            // drawn into a bitmap of that size, and its centre pixel must be near the green.
            view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            assertNear(green, screen.getPixel(view.getWidth() / 2, view.getHeight() / 2), 12);
        }
    }
}
