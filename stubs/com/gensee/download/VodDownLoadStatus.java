// Stand-in for the Gensee SDK's download statuses (the SDK is served by no registry reachable here).
package com.gensee.download;

public enum VodDownLoadStatus {
    BEGIN(1), START(2), WAIT(3), DENY(4), STOP(5), FINISH(6), FAILED(7);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
