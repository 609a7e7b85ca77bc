// Stand-in for the Gensee SDK's recording downloader (the SDK is served by no registry reachable here).
// The recording server is a folder on this machine, named by the system property gensee.vod.dir:
// the recording with id X is the file X in it. A download copies that file into the save folder,
// a chunk a message on the main looper; the list of downloads is kept in SharedPreferences.
package com.gensee.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);
        void onDLStart(String downLoadId);
        void onDLPosition(String downLoadId, int nPos);
        void onDLFinish(String downLoadId, String localPath);
        void onDLStop(String downLoadId);
        void onDLError(String downLoadId, int errCode);
    }

    private final OnDownloadListener listener;
    private final File saveDir;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VodDownLoadEntity> entries = new ArrayList<>();
    private final List<String> queue = new ArrayList<>();
    private final Runnable step = this::advance;
    private boolean autoDownloadNext;
    private VodDownLoadEntity current;
    private FileInputStream in;
    private FileOutputStream out;

    private VodDownLoader(Context context, OnDownloadListener listener, String folder) throws JSONException {
        this.listener = listener;
        File base = context.getExternalFilesDir(null);
        saveDir = folder != null ? new File(folder) : base == null ? null : new File(base, "vod");
        prefs = context.getSharedPreferences("gensee_vod", Context.MODE_PRIVATE);
        JSONArray saved = new JSONArray(prefs.getString("list", "[]"));
        for (int i = 0; i < saved.length(); i++) {
            JSONArray row = saved.getJSONArray(i);
            VodDownLoadEntity entity = new VodDownLoadEntity(row.getString(0));
            entity.nStatus = row.getInt(1);
            entity.nPercent = row.getInt(2);
            entity.nLength = row.getLong(3);
            entries.add(entity);
        }
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
        try {
            return new VodDownLoader(context, listener, folder);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(entries);
    }

    public int download(String vodId) {
        if (vodId == null || vodId.isEmpty()) {
            return 5;
        }
        if (System.getProperty("gensee.vod.dir") == null) {
            return 6;
        }
        File source = source(vodId);
        if (!source.isFile()) {
            return 4;
        }
        if (saveDir == null || !saveDir.isDirectory() && !saveDir.mkdirs()) {
            return 3;
        }
        VodDownLoadEntity entity = find(vodId);
        if (entity == null) {
            entity = new VodDownLoadEntity(vodId);
            entries.add(entity);
        } else if (entity.nStatus == VodDownLoadStatus.FINISH.getStatus()
                || entity == current || queue.contains(vodId)) {
            return 1;
        }
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        entity.nPercent = 0;
        entity.nLength = source.length();
        queue.add(vodId);
        save();
        if (current == null) {
            startNext();
        }
        return 0;
    }

    public void stop(String vodId) {
        VodDownLoadEntity entity = find(vodId);
        if (entity == null || entity != current && !queue.remove(vodId)) {
            return;
        }
        entity.nStatus = VodDownLoadStatus.STOP.getStatus();
        save();
        if (entity == current) {
            end();
        }
        listener.onDLStop(vodId);
    }

    public void delete(List<String> ids) {
        boolean wasCurrent = false;
        for (String id : ids) {
            VodDownLoadEntity entity = find(id);
            if (entity != null && entity == current) {
                cancel();
                wasCurrent = true;
            }
            queue.remove(id);
            entries.remove(entity);
            new File(saveDir, id).delete();
        }
        save();
        if (wasCurrent && autoDownloadNext) {
            startNext();
        }
    }

    /** Nothing more runs or is called back; the saved list stays for the next instance. */
    public void release() {
        cancel();
    }

    private File source(String vodId) {
        return new File(System.getProperty("gensee.vod.dir"), vodId);
    }

    private VodDownLoadEntity find(String vodId) {
        for (VodDownLoadEntity entity : entries) {
            if (entity.downLoadId.equals(vodId)) {
                return entity;
            }
        }
        return null;
    }

    private void startNext() {
        if (!queue.isEmpty()) {
            current = find(queue.remove(0));
            handler.post(step);
        }
    }

    /** One message of the current download: prepare, open, or copy one chunk. */
    private void advance() {
        VodDownLoadEntity entity = current;
        String id = entity.downLoadId;
        File target = new File(saveDir, id);
        try {
            if (entity.nStatus == VodDownLoadStatus.WAIT.getStatus()) {
                entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
                save();
                listener.onDLPrepare(id);
            } else if (entity.nStatus == VodDownLoadStatus.BEGIN.getStatus()) {
                in = new FileInputStream(source(id));
                out = new FileOutputStream(target);
                entity.nStatus = VodDownLoadStatus.START.getStatus();
                save();
                listener.onDLStart(id);
            } else {
                byte[] chunk = new byte[1024];
                int read = in.read(chunk);
                if (read < 0) {
                    entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
                    entity.nPercent = 100;
                    save();
                    end();
                    listener.onDLFinish(id, target.getAbsolutePath());
                    return;
                }
                out.write(chunk, 0, read);
                int percent = (int) (out.getChannel().position() * 100 / entity.nLength);
                if (percent > entity.nPercent) {
                    entity.nPercent = percent;
                    save();
                    listener.onDLPosition(id, percent);
                }
            }
        } catch (IOException e) {
            entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
            save();
            end();
            listener.onDLError(id, 1);
            return;
        }
        if (current == entity) {
            handler.post(step);
        }
    }

    /** The current download is over: the next waiting one starts if asked to. */
    private void end() {
        cancel();
        if (autoDownloadNext) {
            startNext();
        }
    }

    private void cancel() {
        handler.removeCallbacks(step);
        current = null;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
    }

    private void save() {
        JSONArray list = new JSONArray();
        for (VodDownLoadEntity entity : entries) {
            list.put(new JSONArray().put(entity.downLoadId).put(entity.nStatus)
                    .put(entity.nPercent).put(entity.nLength));
        }
        prefs.edit().putString("list", list.toString()).apply();
    }
}
