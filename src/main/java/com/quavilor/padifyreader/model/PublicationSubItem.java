package com.quavilor.padifyreader.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class works as container for assets with type ie fullcover or archive etc.
 */

public class PublicationSubItem implements Serializable {

    private static final long serialVersionUID = -71969959905054699L;

    /**
     * Raw feed string; compared as text against the locally stored date, never parsed.
     */
    public String getModifiedDate() {
        return modified;
    }

    @SerializedName("url")
    String url;

    @SerializedName("modified")
    String modified;

    /**
     * Size of the asset in bytes as reported by the feed.
     */
    @SerializedName("size")
    long sizeInByte;

    public String getAssetUrl() {
        return url;
    }

    public long getSizeInByte() {
        return sizeInByte;
    }

}
