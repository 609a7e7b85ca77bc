// Stand-in for the Gensee SDK's download entry: a recording's id is also its subject and nick name.
package com.gensee.download;

public class VodDownLoadEntity {
    final String downLoadId;
    int nStatus;
    int nPercent;
    long nLength;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public String getVodSubject() {
        return downLoadId;
    }

    public String getNickName() {
        return downLoadId;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }
}
