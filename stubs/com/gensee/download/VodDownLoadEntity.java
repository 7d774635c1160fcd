// Replacement for the Gensee SDK's download entry, which no registry here serves: one recording in
// the downloader's list.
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

    // 录制件名称,这里即其id
    public String getNickName() {
        return downLoadId;
    }

    public String getVodSubject() {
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
