/*
 * Serializable so that a list of these can travel as an Intent extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 下载列表中的一项，随广播发给界面
 */
public class VodDownEntity implements Serializable {
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
