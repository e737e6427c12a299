/*
 * Loads thumbnails from puzzle files that begin with three UTF header strings followed by an
 * encoded image, and plugs them into the background loader with a 30-entry cache. The image is
 * sampled down while decoding. It is then either scaled to the target height, or scaled and
 * centre-cropped to fill the target box, and returned together with the header strings.
 */
package com.fenraro.jigzle.common;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileThumbnailLoader extends ThumbnailLayout.ThumbnailLoader {

    public FileThumbnailLoader(Context context, ScaleType scaleType) {
        // 30 is the number of decoded thumbnails the base loader keeps in its cache.
        super(context, scaleType, 30);
    }

    public class ImageWithHeader extends DecodedImage {
        public String type;
        public String title;
        public String artist;
    }

    @Override
    protected DecodedImage decode(FileLocation fileLocation, int width, int height) throws IOException {
        return decodeThumbnail(fileLocation, width, height);
    }

    /**
     * The file holds three UTF strings (puzzle type, title, artist) followed by the image data. It
     * is read twice: once for the image bounds and once for the pixels.
     */
    protected ImageWithHeader decodeThumbnail(FileLocation fileLocation, int width, int height) throws IOException {
        ImageWithHeader imageWithHeader = new ImageWithHeader();
        InputStream is = fileLocation.openStream(context);
        DataInputStream dis = new DataInputStream(is);
        PuzzleBitmapFactory.Options options = new PuzzleBitmapFactory.Options();
        try {
            // skip the three header strings to reach the image bounds
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            options.inJustDecodeBounds = true;
            PuzzleBitmapFactory.decodeStream(dis, null, options);
        } finally {
            dis.close();
            is.close();
        }
        // reopen the stream to read the header and decode the image
        is = fileLocation.openStream(context);
        dis = new DataInputStream(is);
        try {
            imageWithHeader.type = dis.readUTF();
            imageWithHeader.title = dis.readUTF();
            imageWithHeader.artist = dis.readUTF();
            // Sampling restarts at 1 so the loop below can derive the factor from the bounds read
            // by the first pass.
            options.inSampleSize = 1;
            // Raises the factor while one more step would still keep the height, and for
            // CENTER_CROP also the width, at or above the target. FIT_Y ignores the width.
            // Example: outHeight 1000 and height 200 stop at 5, since 1000/5 = 200 still fits and
            // 1000/6 = 166 does not.
            while ((scaleType != ScaleType.CENTER_CROP || (options.outWidth / (options.inSampleSize + 1) >= width)) && (options.outHeight / (options.inSampleSize + 1) >= height)) {
                options.inSampleSize ++;
            }
            options.inJustDecodeBounds = false;
            imageWithHeader.bitmap = PuzzleBitmapFactory.decodeStream(dis, null, options);
        } finally {
            dis.close();
            is.close();
        }

        int originalWidth = imageWithHeader.bitmap.width();
        int originalHeight = imageWithHeader.bitmap.height();
        switch (scaleType) {
            case FIT_Y: {
                // Scales to exactly the target height and keeps the aspect ratio: a 400x250 bitmap
                // with height 200 gets scale 0.8 and width 320.
                float scale = (float) height / originalHeight;
                int newWidth = Math.round(originalWidth * scale);
                imageWithHeader.bitmap = PuzzleBitmap.scaled(imageWithHeader.bitmap, newWidth, height, PuzzleBitmap.ResampleFilter.Linear);
                break;
            }
            case CENTER_CROP: {
                // The larger ratio makes both sides cover the box, and the centre is then cut out.
                // Example: 300x200 into 100x100 scales by 0.5 to 150x100 and crops from x 25, y 0.
                float scale = Math.max((float) width / originalWidth, (float) height / originalHeight);
                int newWidth = Math.round(originalWidth * scale);
                int newHeight = Math.round(originalHeight * scale);
                imageWithHeader.bitmap = PuzzleBitmap.scaled(imageWithHeader.bitmap, newWidth, newHeight, PuzzleBitmap.ResampleFilter.Linear);
                int cropX = (imageWithHeader.bitmap.width() - width) / 2;
                int cropY = (imageWithHeader.bitmap.height() - height) / 2;
                imageWithHeader.bitmap = PuzzleBitmap.cropped(imageWithHeader.bitmap, cropX, cropY, width, height);
                break;
            }
        }
        return imageWithHeader;
    }

    public void clearCache() {
        // Drops every pending request under the queue lock; decoded images already in the cache
        // stay there.
        synchronized (requestQueue) {
            requestQueue.clear();
        }
    }
}
