// Replacement for the Gensee SDK's recording downloader, which no registry here serves. The
// recording of a vodId is fetched from <site>/<vodId>, the site being the system property vod.site
// (a file: folder or an http address on this machine), into the given folder (the app's files/vod
// when null), one entry at a time. The list and the callbacks are handled on the main thread; the
// list outlives release(), so that the next instance finds the unfinished entries.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

    public interface OnDownloadListener {
        void onDLFinish(String downLoadId, String localPath);

        void onDLPosition(String downLoadId, int percent);

        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private static final List<VodDownLoadEntity> entries = new ArrayList<VodDownLoadEntity>();

    private final OnDownloadListener listener;
    private final File dir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VodDownLoadEntity> queue = new ArrayList<VodDownLoadEntity>();
    private volatile VodDownLoadEntity current;
    private boolean autoDownloadNext;

    private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
        this.listener = listener;
        this.dir = dir != null ? new File(dir) : new File(context.getFilesDir(), "vod");
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(context, listener, dir);
    }

    public void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public List<VodDownLoadEntity> getDownloadList() {
        return entries;
    }

    public int download(String vodId) {
        if (vodId == null || vodId.isEmpty())
            return 5;
        String site = System.getProperty("vod.site");
        if (site == null || site.isEmpty())
            return 6;
        VodDownLoadEntity entry = find(vodId);
        if (entry != null && (entry == current || queue.contains(entry)))
            return 1;
        if (!dir.isDirectory() && !dir.mkdirs())
            return 3;
        if (entry == null) {
            entry = new VodDownLoadEntity(vodId);
            entries.add(entry);
        }
        entry.nStatus = VodDownLoadStatus.WAIT.getStatus();
        entry.nPercent = 0;
        queue.add(entry);
        listener.onDLStart(vodId);
        next();
        return 0;
    }

    public void stop(String vodId) {
        VodDownLoadEntity entry = find(vodId);
        if (entry == null)
            return;
        queue.remove(entry);
        entry.nStatus = VodDownLoadStatus.STOP.getStatus();
        listener.onDLStop(vodId);
        if (entry == current)
            done();
    }

    public void delete(List<String> vodIds) {
        for (String vodId : vodIds) {
            VodDownLoadEntity entry = find(vodId);
            if (entry == null)
                continue;
            queue.remove(entry);
            entries.remove(entry);
            new File(dir, vodId).delete();
            if (entry == current)
                done();
        }
    }

    // 结束下载线程;列表保留
    public void release() {
        current = null;
        queue.clear();
    }

    private VodDownLoadEntity find(String vodId) {
        for (VodDownLoadEntity entry : entries) {
            if (entry.downLoadId.equals(vodId))
                return entry;
        }
        return null;
    }

    private void next() {
        if (current != null || queue.isEmpty())
            return;
        final VodDownLoadEntity entry = queue.remove(0);
        entry.nStatus = VodDownLoadStatus.BEGIN.getStatus();
        current = entry;
        new Thread(() -> fetch(entry)).start();
    }

    private void done() {
        current = null;
        if (autoDownloadNext)
            next();
    }

    // 在下载线程中运行;条目被停止、删除或下载器被释放后不再回调
    private void fetch(VodDownLoadEntity entry) {
        String id = entry.downLoadId;
        File file = new File(dir, id);
        try {
            URLConnection connection = new URL(System.getProperty("vod.site") + "/" + id).openConnection();
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                post(entry, () -> {
                    entry.nLength = length;
                    listener.onDLPrepare(id);
                });
                byte[] buffer = new byte[8192];
                long copied = 0;
                int last = 0;
                int n;
                while (entry == current && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    copied += n;
                    int percent = length > 0 ? (int) (copied * 100 / length) : 0;
                    if (percent == last)
                        continue;
                    last = percent;
                    post(entry, () -> {
                        entry.nPercent = percent;
                        listener.onDLPosition(id, percent);
                    });
                }
            }
            post(entry, () -> {
                entry.nStatus = VodDownLoadStatus.FINISH.getStatus();
                entry.nPercent = 100;
                listener.onDLFinish(id, file.getPath());
                done();
            });
        } catch (IOException e) {
            post(entry, () -> {
                entry.nStatus = VodDownLoadStatus.FAILED.getStatus();
                listener.onDLError(id, 0);
                done();
            });
        }
    }

    private void post(VodDownLoadEntity entry, Runnable task) {
        handler.post(() -> {
            if (entry == current)
                task.run();
        });
    }
}
