/*
 * Keeps VOD download state in step between the Gensee VodDownLoader, the local database and the
 * app's screens, running as a background service. Broadcasts handled by LiveReceiver add, delete,
 * start or stop downloads. The loader then calls the OnDownloadListener methods, each of which
 * writes a new status into the LiveVod row for that download id and calls notifyData. notifyData
 * copies the loader's whole queue into VodDownEntity objects and broadcasts it, so listeners
 * always get the full list rather than a change. The loader is created before the receiver is
 * registered and is released when the service is destroyed.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

    private static final String TAG = "DownloadService";

    private VodDownLoader mVodDownLoader;
    private IntentFilter filter;
    private LiveReceiver receiver;
    private DatabaseUtil baseUtil;


    /**
     * Set in onDLPrepare to the id the loader most recently prepared.
     */
    private String currentVodId;

    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);

        ChatResource.initChatResource(this);
        // 实例化协助类
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // With this on, the loader moves to the next queued entry by itself when one ends.
        mVodDownLoader.setAutoDownloadNext(true);

        // Entries left in START, BEGIN, WAIT or DENY state are handed to download again, so queued
        // work carries on after the service is recreated. Finished, stopped and failed entries are
        // left as they are.
        List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getnStatus() == VodDownLoadStatus.START
                    .getStatus()
                    || list.get(i).getnStatus() == VodDownLoadStatus.BEGIN
                    .getStatus()
                    || list.get(i).getnStatus() == VodDownLoadStatus.WAIT
                    .getStatus()
                    || list.get(i).getnStatus() == VodDownLoadStatus.DENY
                    .getStatus()) {
                mVodDownLoader.download(list.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.WNKGWyuan.tiku.live.vod.add");
        filter.addAction("com.solvito.WNKGWyuan.tiku.live.vod.delete");
        filter.addAction("com.solvito.WNKGWyuan.tiku.live.vod.begin");
        filter.addAction("com.solvito.WNKGWyuan.tiku.live.vod.stop");
        filter.addAction("com.solvito.WNKGWyuan.tiku.live.vod.notifylist.service");
        // From Android 13 the receiver must be registered with an export flag; not exported means
        // only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * 下载完成
     */
    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        // The FINISH code is stored as a string together with the local path, so the row records
        // where the finished file is.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);

    }

    @Override
    public void onDLPosition(String downLoadId, int nPos) {
        // Called for each progress step; nothing is written to the database, and the broadcast
        // list carries the loader's own percent for each entry.
        notifyData(6);
    }

    /**
     * 下载初始化
     */
    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Stores the literal status "100" rather than a VodDownLoadStatus code.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    /**
     * 下载开始
     */
    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);

    }

    /**
     * 下载停止
     */
    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Only a row whose status is not empty is marked STOP and announced; with an empty status
        // the row is untouched and no broadcast is sent.
        if (!"".equals(vodBean.status)) {

            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    /**
     * 出现错误或者失败
     */
    @Override
    public void onDLError(String downLoadId, int errCode) {
        // errCode is not stored; every error is recorded as FAILED.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no broadcast can reach the receiver after mVodDownLoader is
        // released and set to null.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by broadcasts.
        return null;
    }

    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            // add, begin and stop read the "vodId" extra, while delete reads the "vodlist" string
            // list. add goes through download(), which shows a toast for known error codes; begin
            // calls the loader directly and reports nothing.
            if ("com.solvito.WNKGWyuan.tiku.live.vod.add".equals(action)) {// 添加
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
        } else if ("com.solvito.WNKGWyuan.tiku.live.vod.delete".equals(action)) {// 删除
            List<String> vodIds = intent.getStringArrayListExtra("vodlist");
            mVodDownLoader.delete(vodIds);
            notifyData(1);
        } else if ("com.solvito.WNKGWyuan.tiku.live.vod.begin".equals(action)) {// 开始下载
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.download(vodId);
                notifyData(2);
        } else if ("com.solvito.WNKGWyuan.tiku.live.vod.stop".equals(action)) {// 停止下载
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(vodId);
                notifyData(3);
            } else if ("com.solvito.WNKGWyuan.tiku.live.vod.notifylist.service"
                    .equals(action)) {
                notifyData(4);
            }

        }

    }

    /**
     * 下载录制件
     */
    private static final int DURTIME = 2000;// 下载结果信息提示停留的时间

    /**
     * Codes 1 and 3 to 6 map to a toast message; any other code, such as 0 or 2, shows nothing.
     * The call and its message are taken under the service's lock, so two calls cannot interleave
     * between them.
     */
    private void download(String vodId) {
        // 点击下载录制件按钮后继续下载下一个录制件
        mVodDownLoader.setAutoDownloadNext(true);

        int ret = 0;// 下载结果
        String msg = null;// 下载结果信息
        synchronized (this) {
            // 下载录制件
            ret = mVodDownLoader.download(vodId);
            switch (ret) {
                case 1: { // 录制件已在下载队列中
                    msg = "录制件已在下载队列中";
                    break;
                }
                case 3: { // SD卡异常
                    msg = "SD卡异常";
                    break;
                }
                case 4: { // 目标不存在
                    msg = "目标不存在";
                    break;
                }
                case 5: {
                    msg = "传入参数为空";
                    break;
                }
                case 6: {
                    msg = "下载地址为空";
                    break;
                }
                default:
                    msg = null;
                    break;
            }
            if (msg != null) {
                Toast.makeText(this, msg, DURTIME).show();
            }
        }
    }

    /**
     * Static, so the count keeps rising across service instances in the same process. Each
     * broadcast carries the next value: 0, then 1, then 2.
     */
    private static int index = 0;

    private void notifyData(int tag) {
        // The list is rebuilt from the loader on every call. tag changes behaviour only when it is
        // 5, which logs the queue size and nicknames first.
        List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if (tag == 5) {
            Log.v("LiveLoad", "downloadList : " + list.size());
            for (int i = 0; i < list.size(); i++) {
                Log.v("LiveLoadDownload", "downloadList : " + list.get(i).getNickName());
            }
        }
        for (int i = 0; i < list.size(); i++) {
            VodDownEntity item = new VodDownEntity();
            item.getnStatus = list.get(i).getnStatus();
            item.getVodSubject = list.get(i).getVodSubject();
            item.getnPercent = list.get(i).getnPercent();
            item.getDownloadId = list.get(i).getDownLoadId();
            item.getnLength = list.get(i).getnLength();
            downlist.add(item);
        }

        Intent intent = new Intent(
                "com.solvito.WNKGWyuan.tiku.live.vod.notifyWTKlist");
        // The list goes as a Serializable extra under "vodentity", next to the running "index".
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

}
