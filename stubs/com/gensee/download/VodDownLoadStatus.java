// Replacement for the Gensee SDK's download states, which no registry here serves.
package com.gensee.download;

public enum VodDownLoadStatus {
    START(0), BEGIN(1), WAIT(2), DENY(3), FINISH(4), STOP(5), FAILED(6);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
