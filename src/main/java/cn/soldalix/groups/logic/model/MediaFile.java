/*
 * Holds one media file's duration and local file location as plain mutable fields; unset values
 * stay 0 and null, and nothing is validated.
 */
package cn.soldalix.groups.logic.model;

public final class MediaFile {

    /**
     * 媒体时长
     */
    private long duration;

    // 本地文件地址
    private String localUri;


    public final void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public final String getLocalUri() {
        return localUri;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return duration;
    }

}
