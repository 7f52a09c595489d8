/*
 * Maps one publication entry of the JSON feed through Gson and also carries local state: a
 * download status and a purchased flag that other classes update. Being Serializable lets it
 * travel inside an Intent to the download service. Fields without a SerializedName, such as status
 * and the parsed issue date, are still written by Gson when the feed is saved, so local state
 * survives a reload.
 */
package com.quavilor.padifyreader.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Publication implements Serializable {

    private static final long serialVersionUID = 5436238479269029909L;

    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    @SerializedName("archive")
    private PublicationSubItem archive;
    @SerializedName("author")
    private String author;
    @SerializedName("cover")
    private PublicationSubItem cover;
    @SerializedName("id")
    private String id;
    @SerializedName("draft")
    private boolean isDraft;
    @SerializedName("published")
    private String published;
    @SerializedName("DCIssued")
    private String issueDateAsString;
    @SerializedName("summary")
    private String summary;
    @SerializedName("title")
    private String title;
    @SerializedName("updated")
    private String updated;
    @SerializedName("size")
    long size;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("free")
    private boolean isFree;
    @SerializedName("purchased")
    private boolean purchased;
    @SerializedName("webURL")
    private String webURL;

    private Date issueDate;

    /**
     * New entries start as available; Gson keeps this initializer through the default constructor
     * when the JSON has no status.
     */
    private PublicationState status = PublicationState.available;

    public PublicationState getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public PublicationSubItem getArchiveItem() {
        return archive;
    }

    public void setStatus(PublicationState status) {
        this.status = status;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Parses DCIssued lazily on first call and caches it; without DCIssued or on a parse failure it
     * returns null, and after a parse failure it retries on the next call.
     */
    public Date getIssueDate() {
        // Example: DCIssued 2020-05-01 becomes midnight of that day in the device's default time
        // zone.
        if (issueDate != null || issueDateAsString == null) {
            return issueDate;
        } else {
            try {
                issueDate = formatter.parse(issueDateAsString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return issueDate;
        }
    }

    /**
     * Returns the feed's top-level size, which is separate from the archive item's own size in
     * bytes.
     */
    public long getExtractedSize() {
        return size;
    }

    public String getWebURL() {
        return webURL;
    }
}
