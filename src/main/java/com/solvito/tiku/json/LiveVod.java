/*
 * Filled by DatabaseUtil.queryByVodId and read by UpdateVodId; either field may be null.
 */
package com.solvito.tiku.json;

/**
 * One row of the live recordings table: the download status and the local path of a recording.
 */
public class LiveVod {
    public String status;
    public String localPath;
}
