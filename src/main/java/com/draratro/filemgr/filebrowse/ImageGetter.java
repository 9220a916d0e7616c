/*
 * Loads thumbnails on a single background thread and shows them in ImageViews on the UI thread.
 * request tags the view with the file path and queues the request in a bounded queue. GetterTask
 * takes requests one at a time, calls FileKit.getThumbnail through Request.doGet and posts the
 * bitmap to onImageUpdate on the UI thread, where a tag check drops results for views now tagged
 * with another path. stop interrupts the thread, but queued requests remain until clear or
 * removeRequest.
 */
package com.draratro.filemgr.filebrowse;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.PhotoUtils;
import com.draratro.filemgr.util.UiThreadHandler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * this class gets thumbnail images asynchronously.
 *
 */
public class ImageGetter {
    /**
     * Capacity of the request queue; once it is full, each new request pushes out the oldest
     * pending one.
     */
    static final int QUEUE_SIZE = 200;

    /**
     * ImageGetter construct.
     * @param context
     */
    public ImageGetter(Context context) {
        this.context = context;
    }

    boolean enabled = true;
    Context context;
    ArrayBlockingQueue<Request> queue =
                    new ArrayBlockingQueue<Request>(QUEUE_SIZE);

    GetterTask task;

    /**
     * add a Request to queue.
     *
     * @param request
     */
    public void request(Request request) {
        // The view is tagged before queuing, so a later request for the same view overwrites the
        // tag and makes any earlier result for it fail the check in onImageUpdate.
        request.imageView.setTag(request.fileInfo.filePath);

        if (!queue.offer(request)) { // 満杯だったら先頭を捨てて優先して追加する
            queue.poll();
            request(request);
        }
    }

    /**
     * Clear all requests.
     */
    public void clear() {
        queue.clear();
    }

    /**
     * remove queued requests whose file info is not in the list.
     *
     * @param fileInfoList
     */
    public void removeRequest(List<FileInfo> fileInfoList) {
        Iterator<Request> i = queue.iterator();
        while (i.hasNext()) {
            FileInfo info = i.next().fileInfo;
            // Matching uses List.contains, so it depends on FileInfo's equals.
            if (!fileInfoList.contains(info)) {
                i.remove();
            }
        }
    }

    /**
     * start async image request.
     */
    public void start() {
        LogMgr.debug("called.");

        // Only one worker is created while task is set; after stop clears it, the next start
        // creates a new thread.
        if (task == null) {
            task = new GetterTask();
            task.start();
        }
    }

    /**
     * Set a state whether async getter is valid.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether async getter is valid.
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * stop request.
     */
    public void stop() {
        LogMgr.debug("called.");

        if (task != null) {
            task.interrupt();
            task = null;
        }
    }

    class GetterTask extends Thread {
        @Override
        public void run() {
            LogMgr.debug("start ...");

            try {
                while (true) {
                    // take blocks while the queue is empty. An interrupt from stop ends the wait
                    // with InterruptedException, which ends the loop.
                    final Request request = queue.take();

                    // While disabled, requests are still taken off the queue but are discarded
                    // without loading.
                    if (enabled) {
                        // The thumbnail is fetched on this worker thread; only the view update is
                        // posted to the UI thread.
                        final Bitmap image = request.doGet();

                        UiThreadHandler.runOnUiThread(context, new Runnable() {
                            @Override
                            public void run() {
                                if (image != null) {
                                    onImageUpdate(request, image);
                                }
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                LogMgr.debug("end ...");
                return;
            }
        }
    }

    /**
     * notice of async image.
     *
     * @param request
     * @param image
     */
    protected void onImageUpdate(Request request, Bitmap image) {
        Object tag = request.imageView.getTag();
        LogMgr.debug("tag check.", request.fileInfo.filePath, tag,
                request.imageView.getWidth(), request.imageView.getHeight());

        // The tag holds the path of the latest request for this view. A mismatch means the view
        // now shows another file, so the image is dropped.
        if (request.fileInfo.filePath.equals(tag)) {

            Bitmap squareImage = PhotoUtils.createSquareBitmap(image);
            LogMgr.debug("square image", squareImage.getWidth(), squareImage.getHeight());
            request.imageView.setImageBitmap(squareImage);
        }
    }

    /**
     * ImageGetter Request class.
     *
     */
    public static class Request {
        ImageView imageView;
        FileInfo fileInfo;
        FileKit fileKit;

        /**
         * Request construct.
         * @param imageView
         * @param fileInfo
         * @param fileKit
         */
        public Request(ImageView imageView, FileInfo fileInfo,
                FileKit fileKit) {
            this.imageView = imageView;
            this.fileInfo = fileInfo;
            this.fileKit = fileKit;
        }

        /**
         * get Bitmap.
         * @return
         */
        public Bitmap doGet() {
            return fileKit.getThumbnail(fileInfo);
        }
    }

}
