/*
 * Status and local path of one recording, both "" until set.
 */
package com.solvito.tiku.json;

/**
 * 录制件下载记录
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
