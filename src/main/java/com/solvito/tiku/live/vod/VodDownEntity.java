/*
 * Public fields only; being Serializable lets a List of them go under the vodentity extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One item of the download list broadcast: a copy of a downloader entry that can travel as an
 * extra.
 */
public class VodDownEntity implements Serializable {
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
