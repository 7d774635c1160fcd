/*
 * Runs downloads of recorded sessions through the Gensee VodDownLoader and keeps a database record
 * of each download's status in step with the loader's callbacks. onCreate creates the loader with
 * this service as its listener, restarts entries left unfinished, and registers a receiver for
 * add, delete, begin, stop and refresh actions. The callbacks, except a stop for a record with an
 * empty status, and the delete, begin, stop and refresh actions end in notifyData. It copies the
 * loader's whole list and broadcasts it, so the UI always receives a full snapshot rather than a
 * single change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

    private VodDownLoader mVodDownLoader;// 回放下载管理类
    private IntentFilter filter;
    /**
     * Passed to Toast.makeText as its duration argument.
     */
    private static final int DURTIME = 2000;
    private static final String TAG = "DownloadService";
    private LiveReceiver receiver;
    /**
     * Static, so the count carries on across service instances in the same process.
     */
    private static int index = 0;
    private String currentVodId;
    /**
     * Holds one LiveVod record per download id; each callback reads it, changes its status and
     * writes it back.
     */
    private DatabaseUtil baseUtil;

    @Override
    public void onCreate() {// 初始化
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // The service itself is the download listener, so the onDL methods below receive the
        // loader's callbacks.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // 设置是否自动下载下一个项目
        mVodDownLoader.setAutoDownloadNext(true);
        final List<VodDownLoadEntity> downloadList = mVodDownLoader
                .getDownloadList();
        // Entries with status START, BEGIN, WAIT or DENY are restarted by id; any other status,
        // such as FINISH, STOP or FAILED, is left as it is.
        for (int i = 0; i < downloadList.size(); i++) {// 重新下载未下完的文件
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
                    .getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
                    .getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.GWyuan.tiku.live.vod.add");
        filter.addAction("com.solvito.GWyuan.tiku.live.vod.delete");
        filter.addAction("com.solvito.GWyuan.tiku.live.vod.begin");
        filter.addAction("com.solvito.GWyuan.tiku.live.vod.stop");
        filter.addAction("com.solvito.GWyuan.tiku.live.vod.notifylist.service");
        // Only senders holding "com.solvito.custom.permission" can deliver these actions. The
        // receiver is unregistered in onDestroy.
        this.registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
    }

    @Override
    // 下载完成
    public void onDLFinish(String downLoadId, String localPath) {
        // The record for downLoadId is expected to exist; the status is stored as the decimal
        // string of the FINISH code, together with the file's local path.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;

        baseUtil.UpdateVodId(vodBean, downLoadId);
        // The tag only affects logging in notifyData; 5 adds the size log and an extra pass over
        // the nicknames.
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    @Override
    // 更新下载进度
    public void onDLPosition(String downLoadId, int percent) {
        // percent is not stored; the new percentage reaches the UI through the full list that
        // notifyData reads from the loader.
        notifyData(6);
    }

    @Override
    // 下载准备工作,得到下载文件的详细信息
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Unlike the other callbacks, the literal 100 is stored here rather than a
        // VodDownLoadStatus code.
        vodBean.status = 100 + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    // 下载开始,但是还未到prepare,当并发时,可能会等待.
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }

    @Override
    // 下载停止
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A record whose status is the empty string is left unchanged, and no list broadcast
        // follows this stop.
        if (!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    @Override
    // 下载错误
    public void onDLError(String downLoadId, int errorCode) {
        // errorCode is not recorded; the record only moves to the FAILED status.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so that no action arrives once the loader below is
        // released.
        this.unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    // 下载
    private void download(String vodId) {
        // Set again on each request, so the queue moves on to the next item after this one.
        mVodDownLoader.setAutoDownloadNext(true);
        int ret;
        // Locked on the service instance; the begin action calls the loader directly, without this
        // lock, and ignores its return code.
        synchronized (LiveDownloadService.this) {
            ret = mVodDownLoader.download(vodId);
        }


        String toastStr = null;
        // Return codes 0, 2 and any unlisted value show no toast; a return of 1, for an id already
        // queued, shows its message, and in either case download itself broadcasts no list.
        switch (ret) {
            case 0:
                toastStr = null;
                break;
            case 1:
                toastStr = "录制件已在下载队列中";
                break;
            case 3:
                toastStr = "SD卡异常";
                break;
            case 4:
                toastStr = "目标不存在";
                break;
            case 5:
                toastStr = "传入参数为空";
                break;
            case 6:
                toastStr = "下载地址为空";
                break;
            default:
                toastStr = null;
                break;
        }
        if (null != toastStr) {
            Toast.makeText(this, toastStr, DURTIME).show();
        }
    }

    // 取得下载列表,并通知界面刷新列表项目
    private void notifyData(int tag) {
        // The list comes from the loader, not from the database records the callbacks update.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();// 录制件的下载信息列表
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if (tag == 5)
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
        for (int i = 0; i < downloadList.size(); i++) {
            if (tag == 5)
                Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
        }

        for (int i = 0; i < downloadList.size(); i++) {
            // Five fields are copied from each loader entry into a new VodDownEntity for the
            // broadcast.
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.GWyuan.tiku.live.vod.notifyWTKlist");
        // ArrayList implements Serializable, so the cast holds; receivers read the list under
        // "vodentity".
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        // Post-increment, so successive broadcasts carry 0, 1, 2 and so on.
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    // 接收回放下载相关的广播
    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread.
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            if ("com.solvito.GWyuan.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                // Only add goes through download(), which may show a toast and does not broadcast
                // the list.
                download(vodId);
            } else if ("com.solvito.GWyuan.tiku.live.vod.delete".equals(action)) {
                // Expects a string ArrayList of download ids under "vodlist".
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);
            } else if ("com.solvito.GWyuan.tiku.live.vod.begin".equals(action)) {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            } else if ("com.solvito.GWyuan.tiku.live.vod.stop".equals(action)) {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));

                notifyData(3);
            } else if ("com.solvito.GWyuan.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }
        }
    }
}
