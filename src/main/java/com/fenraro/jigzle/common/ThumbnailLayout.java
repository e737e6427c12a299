/*
 * Shows a thumbnail for a file location inside a vertical layout and loads it in the background
 * through a shared loader. requestThumbnail serves a cached image at once or queues a request. A
 * single loader thread, started on the first miss, takes requests in order and decodes them
 * through a subclass. It stores each result in a size-limited least-recently-used cache and posts
 * it to the UI thread only if the layout still shows that location. The queue holds at most one
 * request per layout, and the loader starts paused, so after its first decode it waits for resume.
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ThumbnailLayout extends LinearLayout {
    protected ThumbnailView thumbnailView;

    public interface ThumbnailAvailableListener {
        void onThumbnailAvailable();
    }

    /**
     * The listener fires for the next image delivered and is then cleared, so it runs at most once
     * per registration.
     */
    public void setOnTopThumbnailAvailableListener(ThumbnailAvailableListener thumbnailAvailableListener) {
        this.thumbnailAvailableListener = thumbnailAvailableListener;
    }

    private ThumbnailAvailableListener thumbnailAvailableListener;

    private ThumbnailLoader loader;

    private FileLocation fileLocation; // for reference and retrieval by loader

    public ThumbnailLayout(Context context, ThumbnailLoader loader) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.loader = loader;
    }

    public void setFileLocation(FileLocation fileLocation) {
        this.fileLocation = fileLocation;
    }

    public FileLocation getFileLocation() {
        return fileLocation;
    }

    /**
     * On a cache hit the image is set right away on the calling thread; otherwise it arrives later
     * on the UI thread.
     */
    public void requestThumbnail() {
        loader.enqueue(this);
    }

    protected void releaseThumbnail() {
        // Dropping the queued request first keeps it from being decoded after the image is
        // cleared.
        loader.cancel(this);
        thumbnailView.clearImage();
    }

    protected void setThumbnailData(ThumbnailLoader.DecodedImage decodedImage) {
        thumbnailView.setImage(decodedImage.bitmap);
        if (thumbnailAvailableListener != null) {
            thumbnailAvailableListener.onThumbnailAvailable();
            thumbnailAvailableListener = null;
        }
    }

    /**
     * Read by the loader thread at decode time, so the size used is the view's size then, not when
     * the request was queued.
     */
    private int getImageWidth() {
        return thumbnailView.getImageWidth();
    }

    private int getImageHeight() {
        return thumbnailView.getImageHeight();
    }

    public abstract static class ThumbnailLoader {
        protected RequestQueue requestQueue = new RequestQueue();
        private LoaderThread loaderThread = new LoaderThread();

        protected class RequestQueue extends LinkedList<ImageRequest> {

            @Override
            public boolean add(ImageRequest imageRequest) {
                // Routing every add through addUnique keeps one request per layout.
                return addUnique(imageRequest);
            }

            /**
             * Drops this layout's earlier request, compared by view identity, and appends the new
             * one at the tail, so a re-requested layout moves to the back. The break right after
             * the removal stops the iterator before it touches the changed list.
             */
            public boolean addUnique(ImageRequest imageRequest) {
                Iterator<ImageRequest> iterator = iterator();
                while (iterator.hasNext()) {
                    ImageRequest thisRequest = iterator.next();
                    if (thisRequest.view == imageRequest.view) {
                        remove(thisRequest);
                        break;
                    }
                }
                return super.add(imageRequest);
            }
        }

        public enum ScaleType { CENTER_CROP, FIT_Y }

        /**
         * Starts paused: the thread handles one request, then waits for resume.
         */
        private PauseFlag pauseFlag = new PauseFlag(true);

        protected Context context;
        protected ThumbnailLoader.ScaleType scaleType;

        private int cacheSize;
        private LinkedHashMap<FileLocation, DecodedImage> cache;

        public ThumbnailLoader(Context context, ScaleType scaleType, int cacheSize) {
            this.context = context;
            this.scaleType = scaleType;
            this.cacheSize = cacheSize;
            // Access order moves each read or written entry to the tail, so the first key in
            // iteration is the least recently used one, which the loader thread evicts.
            cache = new LinkedHashMap<FileLocation, DecodedImage>(this.cacheSize, 0.75f, true); // access-ordered linked list
            loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        }

        public void resume() {
            synchronized (pauseFlag) {
                pauseFlag.setPaused(false);
                // Wakes the loader thread if it is waiting after a finished request.
                pauseFlag.notifyAll();
            }
        }

        public void pause() {
            synchronized (pauseFlag) {
                // Takes effect only after the current request; a decode in progress runs to the
                // end.
                pauseFlag.setPaused(true);
            }
        }

        public void stop() {
            // The thread ends at its next wait or after its current request. Because enqueue
            // starts the thread only in state NEW, a stopped loader never runs again and later
            // requests stay queued.
            loaderThread.interrupt();
        }

        private void enqueue(ThumbnailLayout imageView) {
            FileLocation fileLocation = imageView.getFileLocation();
            DecodedImage decodedImage;
            synchronized (cache) {
                // The lookup is locked because a get on an access-ordered map reorders it.
                decodedImage = cache.get(fileLocation);
            }
            if (decodedImage != null)
                imageView.setThumbnailData(decodedImage);
            else {
                synchronized (requestQueue) {
                    requestQueue.addUnique(new ImageRequest(fileLocation, imageView));
                    // Wakes the loader thread if it is waiting on an empty queue.
                    requestQueue.notifyAll();
                }
                if (loaderThread.getState() == Thread.State.NEW)
                    loaderThread.start();
            }
        }

        /**
         * Removes the pending request of this layout; another layout bound to the same location
         * keeps its own. A layout with no location removes nothing.
         */
        private void cancel(ThumbnailLayout thumbnailLayout) {
            FileLocation fileLocation = thumbnailLayout.getFileLocation();
            if (fileLocation != null)
                synchronized (requestQueue) {
                    // Removes through the iterator, so every matching entry is dropped without
                    // breaking the walk.
                    Iterator<ImageRequest> iterator = requestQueue.iterator();
                    while (iterator.hasNext())
                        if (iterator.next().view == thumbnailLayout)
                            iterator.remove();
                }
        }

        /**
         * Runs on the loader thread; any exception it throws is caught and printed there.
         */
        protected abstract DecodedImage decode(FileLocation fileLocation, int width, int height) throws IOException;

        public class DecodedImage {
            public PuzzleBitmap bitmap;
        }

        private class ImageRequest {
            private FileLocation location;
            private ThumbnailLayout view;

            public ImageRequest(FileLocation location, ThumbnailLayout view) {
                this.location = location;
                this.view = view;
            }
        }

        private class ThumbnailUpdater implements Runnable {
            private DecodedImage image;
            private ThumbnailLayout thumbnailView;

            public ThumbnailUpdater(DecodedImage image, ThumbnailLayout thumbnailView) {
                this.image = image;
                this.thumbnailView = thumbnailView;
            }

            @Override
            public void run() {
                thumbnailView.setThumbnailData(image);
            }
        }

        private class LoaderThread extends Thread {
            @Override
            public void run() {
                try {
                    while (true) {
                        synchronized (requestQueue) {
                            // Paired with notifyAll in enqueue; a wakeup with nothing to take just
                            // makes poll return null.
                            if (requestQueue.isEmpty())
                                requestQueue.wait();
                        }
                        ImageRequest imageRequest;
                        synchronized (requestQueue) {
                            // Taken in a separate locked block, so a cancel in between may empty
                            // the queue; the null check below covers that.
                            imageRequest = requestQueue.poll();
                        }
                        if (imageRequest != null) {
                            try {
                                ThumbnailLayout view = imageRequest.view;
                                FileLocation fileLocation = imageRequest.location;
                                DecodedImage decodedImage = decode(fileLocation, view.getImageWidth(), view.getImageHeight());
                                synchronized (cache) {
                                    // evict the least recently used entry when the cache is full
                                    cache.remove(fileLocation);
                                    // This location's old entry is already removed, so refreshing
                                    // a cached location evicts nothing else. With cacheSize 30 and
                                    // 30 entries, a new location evicts one and the map stays at
                                    // 30.
                                    if (cache.size() == cacheSize) {
                                        FileLocation eldestLocation = cache.keySet().iterator().next();
                                        cache.remove(eldestLocation);
                                    }
                                    cache.put(fileLocation, decodedImage);
                                }
                                // ascertain the image view is still bound to the same location
                                if (imageRequest.location.equals(view.getFileLocation())) {
                                    // The layout's context must be an Activity; otherwise the cast
                                    // throws and the catch below prints it.
                                    ThumbnailUpdater updateTask = new ThumbnailUpdater(decodedImage, view);
                                    ((Activity) view.getContext()).runOnUiThread(updateTask);
                                }
                            } catch (Exception e) {
                                // A failed request is dropped: nothing is cached and the layout
                                // keeps its current image.
                                e.printStackTrace();
                            }
                            synchronized (pauseFlag) {
                                // Checked once per handled request; while paused, the thread waits
                                // here until resume notifies it.
                                if (pauseFlag.isPaused())
                                    pauseFlag.wait();
                            }
                            // interrupted() clears the flag and ends the loop when an interrupt
                            // arrived during a decode and no wait threw.
                            if (interrupted())
                                break;
                        }
                    }
                }
                catch (InterruptedException ie) {
                }
            }
        }

        /**
         * Serves as both the pause state and the monitor the loader thread waits on; every read
         * and write of it is made under its lock.
         */
        private class PauseFlag {
            boolean paused = false;

            public PauseFlag(boolean paused) {
                this.paused = paused;
            }

            public void setPaused(boolean paused) {
                this.paused = paused;
            }

            public boolean isPaused() {
                return paused;
            }
        }

    }

}
