/*
 * Loads a jigsaw puzzle on a background thread and reports progress, success or failure to a
 * Listener on the UI thread. doInBackground runs readPuzzle. It reads the header and image from
 * the puzzle file and scales the image to the catalog size. It decompresses one occlusion map and
 * four id maps from a bzip2 raw resource and turns each into an edge bitmap natively, then reads
 * assembly outlines from the shape resource. A fresh game builds and draws every Chunk, while a
 * resumed or restored game rebuilds merged groups from a serialized stream; any exception becomes
 * failed plus errorMessage in the returned PuzzleData.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class PuzzleFactory extends AsyncTask<Object, Object, PuzzleFactory.PuzzleData> {
    /**
     * May be null; every callback checks it before use.
     */
    private Listener listener;

    public PuzzleFactory(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fills data in place, and the stages must run in this order because each one sizes its
     * buffers from dimensions fixed by the stage before. Any read or decompression failure throws,
     * and doInBackground turns it into a failed result.
     */
    private void readPuzzle(Context context, FileLocation fileLocation, Game.LoadMode mode, PuzzleData data) throws Exception {
        publishProgress(0);

        InputStream is = fileLocation.openStream(context);

        DataInputStream dis = new DataInputStream(is);

        try {
            // The puzzle file starts with the puzzle name, title and description as UTF strings,
            // then the image; the name is looked up in the catalog for the dimensions and resource
            // ids used below.
            String puzzleName = dis.readUTF();
            PuzzleCatalog catalog = new PuzzleCatalog(context);
            data.levelInfo = catalog.findPuzzle(puzzleName);
            data.title = dis.readUTF();
            data.description = dis.readUTF();

            data.bitmap = PuzzleBitmapFactory.decodeStream(dis);
        } finally {
            // Runs even when decoding throws, so both file streams are always closed.
            dis.close();
            is.close();
        }

        int decodedWidth = data.bitmap.width();
        int decodedHeight = data.bitmap.height();

        int width = data.levelInfo.width;
        int height = data.levelInfo.height;

        // Compares pixel counts. With catalog width 600 and height 800, a 1200x1600 image becomes
        // 600x800, and a 1600x1200 (landscape) image becomes 800x600 because the dimensions are
        // swapped. An image no larger than the catalog size keeps its own dimensions.
        if (width * height < decodedWidth * decodedHeight) {
            // The bitmap is larger than the puzzle, so scale it down.
            if (decodedWidth <= decodedHeight) {
                decodedWidth = width;
                decodedHeight = height;
            } else {
                decodedWidth = height;
                decodedHeight = width;
            }
            data.bitmap = PuzzleBitmap.scaled(data.bitmap,
                    decodedWidth, decodedHeight, PuzzleBitmap.ResampleFilter.Linear);
        }
        publishProgress(5);

        InputStream raw = context.getResources().openRawResource(data.levelInfo.map);
        BZIP2InputStream bzip = new BZIP2InputStream(raw);

        // One byte per final pixel; the id map below uses two. readToBuffer must return exactly
        // that many bytes or loading fails.
        PuzzleByteBuffer occlusion = new PuzzleByteBuffer(decodedWidth * decodedHeight);

        if (bzip.readToBuffer(occlusion) != decodedWidth * decodedHeight) {
            bzip.close();
            raw.close();
            occlusion.release();
            throw new Exception("Error decompressing occlusion map");
        }

        PuzzleByteBuffer idMap = new PuzzleByteBuffer(decodedWidth * decodedHeight * 2);
        // True only when the final bitmap is exactly the catalog width by height, so a swapped or
        // unscaled smaller image gives false. The flag is passed to the native call and picks the
        // Chunk argument 0 or 1.
        data.unscaled = decodedWidth == width && decodedHeight == height;

        int numEdges = 4;
        PuzzleBitmap[] edges = new PuzzleBitmap[numEdges];
        int percent = 5;
        // Progress goes from 5 up by 7 per edge map, reaching 33 after all four.
        int increase = 7;
        for (int i = 0; i < numEdges; i++) {
            // The four id maps follow the occlusion map in the same stream, and each read
            // overwrites the one idMap buffer; the occlusion buffer is shared by all four calls.
            if (bzip.readToBuffer(idMap) != decodedWidth * decodedHeight * 2) {
                bzip.close();
                raw.close();
                occlusion.release();
                idMap.release();
                throw new Exception("Error decompressing map");
            }
            edges[i] = nativeCreatePuzzle(data.bitmap, idMap, occlusion, data.unscaled, 16);
            percent += increase;
            publishProgress(percent);
        }
        bzip.close();
        raw.close();

        occlusion.release();
        idMap.release();

        raw = context.getResources().openRawResource(data.levelInfo.shape);

        DataInputStream shapeData = new DataInputStream(raw);
        // Shape format: a short assembly count, then per assembly a short root point count with
        // float x,y pairs, then a short polygon count, each polygon with its own short point count
        // and float pairs.
        int assemblyCount = shapeData.readShort();
        Assembly[] assemblies = new Assembly[assemblyCount];
        for (int i = 0; i < assemblyCount; i++) {
            assemblies[i] = new Assembly();
            int count = shapeData.readShort();

            for (int j = 0; j < count; j++) {
                float x = shapeData.readFloat();
                float y = shapeData.readFloat();
                assemblies[i].getRoot().addPoint(x, y);
            }

            count = shapeData.readShort();
            for (int j = 0; j < count; j++) {
                Polygon p = new Polygon();
                int pointCount = shapeData.readShort();
                for (int k = 0; k < pointCount; k++) {
                    float x = shapeData.readFloat();
                    float y = shapeData.readFloat();
                    p.addPoint(x, y);
                }
                assemblies[i].getOthers().add(p);
            }
        }
        raw.close();

        data.chunks = new ArrayList<>();

        // Both modes load saved state; they differ only in where the stream comes from.
        data.resumed =
                mode == Game.LoadMode.RESUMED || mode == Game.LoadMode.RESTORED;

        final float percentOfScreen = 0.75f;
        float maxWidth = DeviceUtils.getLargerDimension(context) *
                data.levelInfo.initPercOfScreen * percentOfScreen;
        float maxHeight = DeviceUtils.getSmallerDimension(context) * percentOfScreen;

        // Height is fitted to the long screen side and width to the short one. For example, on a
        // 1920x1080 screen with initPercOfScreen 1.0 and a level 600 wide by 800 high,
        // maxWidth=1440 and maxHeight=810, giving min(1.8, 1.35)=1.35.
        data.scale = Math.min(maxWidth / (float) data.levelInfo.height, maxHeight / (float) data.levelInfo.width);

        float cellSize = data.levelInfo.height / data.levelInfo.rows;
        float density = DeviceUtils.getDensity(context);
        // Maximum cell size is 60dp
        if ((cellSize * data.scale) > 60f * density)
            data.scale = 60f * density * (float) data.levelInfo.rows / (float) data.levelInfo.height;

        if (!data.resumed) {
            // A fresh game has no saved view, so the computed scale and the device density factor
            // become the starting values.
            data.savedScaleFactor = data.scale;
            data.savedBackgroundScaleFactor = DeviceUtils.getDensityFactor(context);
            data.rotating = false;
            data.screenLocked = false;

            // Must run before any Chunk is constructed; both branches call it first.
            Chunk.configure(context, edges, data);

            // Chunk creation fills progress from the current value (33) up to 90. Publishing
            // happens only when the integer value rises, so repeated percentages are skipped.
            int percentLeft = 90 - percent;
            int total = assemblyCount;
            int p = percent;
            for (int i = 0; i < total; i++) {
                // The index i identifies the chunk; saved groups refer to chunks by this index.
                Chunk c = new Chunk(context, assemblies[i], data.unscaled ? 0 : 1, i);
                c.redraw(true, true);
                data.chunks.add(c);
                int p2 = percentLeft * (i + 1) / total + percent;
                if (p2 > p) {
                    p = p2;
                    publishProgress(p);
                }
            }

            percent = p;
            // The neighbour pass below fills the rest of the span up to 100.
            percentLeft = 100 - p;

            // See which pieces might be hidden under a neighbor when placed together.
            for (int i = 0; i < total - 1; i++) {
                // Visits each unordered pair once and records both directions. With a single chunk
                // the loop never runs, so the division by total - 1 is not reached.
                Chunk ci = data.chunks.get(i);
                for (int j = i + 1; j < total; j++) {
                    Chunk cj = data.chunks.get(j);

                    if (Rect.intersects(ci.getOrigRect(), cj.getOrigRect())) {
                        ci.addPieceView(cj);
                        cj.addPieceView(ci);

                        // If these pieces share a side, then they are siblings.
                        if (ci.sharesPieceWith(cj)) {
                            ci.addSibling(cj);
                            cj.addSibling(ci);
                        }
                    }
                }

                int p2 = percentLeft * (i + 1) / (total - 1) + percent;
                if (p2 > p) {
                    p = p2;
                    publishProgress(p);
                }
            }
        } else {
            // RESUMED reads the app's private file named by a string resource; RESTORED reads the
            // save that SaveManager keeps for this file location.
            if(mode == Game.LoadMode.RESUMED) {
                String filename = context.getString(R.string.savedInstanceFilename);
                raw = context.openFileInput(filename);
            } else {
                raw = SaveManager.openState(fileLocation);
            }
            ObjectInputStream ois = new ObjectInputStream(raw);
            // The view state is read as a fixed sequence of fields, and this order is the stream
            // layout.
            data.rotating = ois.readBoolean();
            data.screenLocked = ois.readBoolean();
            data.savedScaleFactor = ois.readFloat();
            data.savedBackgroundScaleFactor = ois.readFloat();
            data.savedCenterX = ois.readInt();
            data.savedCenterY = ois.readInt();
            data.savedOrientation = ois.readShort();
            data.savedTime = ois.readLong();
            data.savedBackgroundName = ois.readUTF();

            Chunk.configure(context, edges, data);

            // Progress in this branch is split into three spans: creating chunks up to 45, the
            // neighbour pass up to 65, and placing saved groups up to 100.
            int targetPercent = 45;
            int percentSpan = targetPercent - percent;
            // Create all the chunks, except do not draw them
            int total = assemblyCount;
            Chunk[] chunks = new Chunk[total];
            int p = percent;
            for (int i = 0; i < total; i++) {
                // Chunks are not drawn here; each group is drawn once after its members are
                // merged.
                chunks[i] = new Chunk(context, assemblies[i], 0, i);
                int p2 = percentSpan * (i + 1) / total + percent;
                if (p2 > p) {
                    p = p2;
                    publishProgress(p);
                }
            }

            targetPercent = 65;
            percentSpan = targetPercent - p;

            percent = p;

            // See which pieces might be hidden under a neighbor when placed together.
            for (int i = 0; i < total - 1; i++) {
                Chunk ci = chunks[i];
                for (int j = i + 1; j < total; j++) {
                    Chunk cj = chunks[j];

                    if (Rect.intersects(ci.getOrigRect(), cj.getOrigRect())) {
                        ci.addPieceView(cj);
                        cj.addPieceView(ci);

                        // If these pieces share a side, then they are siblings.
                        if (ci.sharesPieceWith(cj)) {
                            ci.addSibling(cj);
                            cj.addSibling(ci);
                        }
                    }
                }

                int p2 = percentSpan * (i + 1) / (total - 1) + percent;
                if (p2 > p) {
                    p = p2;
                    publishProgress(p);
                }
            }

            // total is reused as the number of saved groups, not chunks.
            total = ois.readShort();
            percent = p;
            int percentLeft = 100 - percent;
            for (int i = 0; i < total; i++) {
                int rot = ois.readShort();

                int posX = ois.readInt();
                int posY = ois.readInt();

                // A serialized list of chunk indices; the first index becomes the chunk the rest
                // are merged into.
                ArrayList<Integer> list = (ArrayList<Integer>) ois.readObject();

                int first = list.remove(0);
                Chunk c1 = chunks[first];

                // An index that is not yet a sibling of c1 is moved to the end and tried again
                // after the others. For example, [3,5,4], where only 4 neighbours 3, merges 4
                // first and then retries 5.
                while (!list.isEmpty()) {
                    int second = list.remove(0);

                    Chunk c2 = chunks[second];
                    if (c1.getSiblings().contains(c2))
                        c1.mergeWith(c2);
                    else
                        list.add(second);
                }

                // The merged group gets its saved rotation, is drawn, and is then placed at its
                // saved position.
                c1.setInitRot(rot);
                c1.redraw(true, true);
                c1.placeWithin(posX, posY, null);
                data.chunks.add(c1);

                int p2 = percentLeft * (i + 1) / total + percent;
                if (p2 > p) {
                    p = p2;
                    publishProgress(p);
                }
            }
            ois.close();
        }

        if (raw != null)
            raw.close();
    }

    @Override
    protected PuzzleData doInBackground(Object... params) {
        Context context = (Context) params[0];
        FileLocation fileLocation = (FileLocation)params[1];
        Game.LoadMode loadMode = (Game.LoadMode)params[2];
        PuzzleData data = new PuzzleData();
        try {
            readPuzzle(context, fileLocation, loadMode, data);
        } catch(Exception e) {
            e.printStackTrace();
            data.failed = true;
            data.errorMessage = e.getMessage();
        }

        return data;
    }

    @Override
    protected void onPostExecute(PuzzleData data) {
        deliverResult(data);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The only value ever published is an int percentage.
        if(listener != null)
            listener.onProgress((int)values[0]);
    }

    /**
     * Sends a successful result to onLoaded and a failed one to onError with its message.
     */
    protected void deliverResult(PuzzleData result) {
        if(listener != null) {
            if (!result.failed)
                listener.onLoaded(result);
            else
                listener.onError(result.errorMessage);
        }
    }

    @Override
    protected void onCancelled() {
        if(listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Builds one edge bitmap from the image, an id map and the occlusion map.
     */
    private native PuzzleBitmap nativeCreatePuzzle(PuzzleBitmap bitmap,
                                                   PuzzleByteBuffer idMap, PuzzleByteBuffer occlusion,
                                                   boolean drawOcclusion, int alpha);

    /**
     * The saved centre, orientation, time and background name come only from the stream on resume
     * or restore; a fresh game leaves them at their defaults.
     */
    public static class PuzzleData {
        public boolean failed = false;
        public String errorMessage = null;
        public ArrayList<Chunk> chunks;
        public float scale;
        public float savedScaleFactor;
        public float savedBackgroundScaleFactor;
        public int savedCenterX;
        public int savedCenterY;
        public int savedOrientation;
        public long savedTime;
        public String savedBackgroundName;
        public boolean resumed;
        public boolean unscaled;
        public PuzzleBitmap bitmap;
        public PuzzleCatalog.PuzzleInfo levelInfo;
        public String title;
        public String description;
        public boolean rotating;
        public boolean screenLocked;
    }

    public interface Listener {
        void onProgress(int percent);
        void onLoaded(PuzzleData data);
        void onError(String error);
        void onCancelled();
    }


}
