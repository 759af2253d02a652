/*
 * Serializable holder for the local URI of one picked picture, so the picture can be passed inside
 * an Intent or Bundle.
 */
package cn.soldalix.groups.logic.model;

import java.io.Serializable;

/**
 * 选中的本地图片
 */
public class Image implements Serializable {

    private String localUri;

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }
}
