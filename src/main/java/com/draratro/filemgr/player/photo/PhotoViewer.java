/*
 * Keeps one ordered play list of photos and prepares the current one and its neighbours in the
 * background. setCurrent queues prepare actions on a bounded queue. ActionThread takes them one at
 * a time and calls Photo.prepare, and the listener hears each READY or IOERROR result on that
 * thread. setup must run first to give the context and start the thread; actions queued before it
 * simply wait.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;

import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Process-wide viewer for playList. The current photo and its neighbours are prepared one action
 * at a time on ActionThread, and the listener is told each result.
 */
public class PhotoViewer {

    public interface PhotoViewerListener {
        /** Called on the worker thread once photo no is READY or IOERROR. */
        void updatePhoto(Photo p, int no);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    static final PhotoViewer _instance = new PhotoViewer();

    public static PhotoViewer getInstance() {
        return _instance;
    }

    private Context context;

    private PhotoViewerListener listener;

    private List<Photo> playList = new ArrayList<Photo>();
    /**
     * -1 means no photo is current, so the next setCurrent with any valid index will queue work.
     */
    private int current = -1;

    /**
     * Pending prepare actions; add throws once 200 are waiting.
     */
    private ArrayBlockingQueue<ViewUtils.Action> queue = new ArrayBlockingQueue<ViewUtils.Action>(
            200);
    private ActionThread thread;

    public void setup(Context c) {
        this.context = c;

        // Each call starts another ActionThread, and all of them take from the same queue.
        thread = new ActionThread();
        thread.start();
    }

    public void setPhotoViewerListener(PhotoViewerListener l) {
        this.listener = l;
    }

    public synchronized void setCurrent(int no) {
        LogMgr.debug("called.", no);
        // Choosing the current index again does nothing.
        if (current != no) {
            // Drops prepare actions queued for earlier photos; an action already running is not
            // stopped.
            queue.clear();
            // An index outside the list leaves current unchanged, but the queue has already been
            // cleared.
            if ((no >= 0) && (no < playList.size())) {
                current = no;

                // The chosen photo is queued first so it is ready before its neighbours. Indexes
                // outside the list are ignored by prepare.
                prepare(no);
                prepare(no + 1);
                prepare(no - 1);
            }
        }
    }

    private void prepare(final int no) {
        LogMgr.debug("called.", no);
        if ((no >= 0) && (no < playList.size())) {
            final Photo p = playList.get(no);
            // A photo still NOTREADY may be queued more than once; Photo.prepare skips it once its
            // status has changed.
            synchronized (p) {
                // The status is checked under the photo's lock, the same one setStatus takes.
                // Photos already READY or IOERROR are not queued again.
                if (p.status == Photo.Status.NOTREADY) {
                    queue.add(new ViewUtils.Action() {
                        public void action() {
                            LogMgr.debug("start...", no);
                            try {
                                // A failure sets IOERROR and still tells the listener. An
                                // interrupt leaves the photo NOTREADY.
                                p.prepare(context, no);
                                // Runs on ActionThread, so the listener has to move any UI work to
                                // the UI thread itself.
                                updatePhoto(p, no);
                            }
                            catch (InterruptedException e) {
                                // do nothing
                            }
                            catch (Exception e) {
                                LogMgr.warn("prepare photo." + no, e);
                                // Set here because Photo.prepare leaves the status NOTREADY when
                                // doPrepare throws.
                                p.setStatus(Photo.Status.IOERROR);
                                updatePhoto(p, no);
                            }
                            LogMgr.debug("end...", no);
                        }
                    });
                }
            }
        }
    }

    private void updatePhoto(Photo photo, int no) {
        if (listener != null) {
            listener.updatePhoto(photo, no);
        }
    }

    public void addPhotoToPlayList(Photo p) {
        playList.add(p);
    }

    /**
     * The photo is released before it leaves the list. Actions already queued keep the Photo and
     * index they were created with.
     */
    public void remove(int position) {
        final Photo p = playList.get(position);
        p.release();
        playList.remove(position);
        // The next setCurrent prepares again, even at the same index, which now holds the next
        // photo.
        current = -1;
    }

    public List<Photo> getPlayList() {
        // Returns the live list, not a copy.
        return playList;
    }

    public synchronized void release() {
        // Actions already queued are dropped, but ActionThread keeps running and waits for new
        // ones.
        queue.clear();

        for (Photo p : playList) {
            p.release();
        }
        playList.clear();
        current = -1;
    }

    public void dump() {
        LogMgr.debug("", current);
        DebugTool.dumpObject(playList);
    }

    /**
     * Runs queued prepare actions one at a time, in queue order, until interrupted.
     */
    private class ActionThread extends Thread {
        public void run() {
            LogMgr.debug("start ...");
            try {
                while (true) {
                    // Blocks while the queue is empty. An interrupt during the wait ends the loop.
                    final ViewUtils.Action act = queue.take();
                    try {
                        // An exception from one action is shown as a toast and the loop goes on
                        // with the next action.
                        act.action();
                    }
                    catch (final Exception e) {
                        // The toast must be shown on the UI thread, and this code runs on the
                        // worker thread.
                        UiThreadHandler.runOnUiThread(context, new Runnable() {
                            public void run() {
                                ErrorHandler.fatalErrorToast(context, e);
                            }
                        });
                    }
                }
            }
            catch (InterruptedException e) {
                // do nothing
            }
            LogMgr.debug("end ...");
        }
    }
}
