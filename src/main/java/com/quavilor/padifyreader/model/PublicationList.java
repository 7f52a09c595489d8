/*
 * Gson-mapped feed holding a mutable list of publications that is handed out directly, so callers
 * and sorting change the same list.
 */
package com.quavilor.padifyreader.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PublicationList {

    @SerializedName("author")
    String author;

    @SerializedName("id")
    String id;

    @SerializedName("state")
    String state;

    @SerializedName("title")
    String title;

    @SerializedName("publications")
    private ArrayList<Publication> publicationList = new ArrayList<Publication>();

    public ArrayList<Publication> getItems() {
        return publicationList;
    }

    public ArrayList<Publication> getSortedPublicationsAsRecentFirst() {
        // Sorts in place and returns the same list, so getItems afterwards shows the new order;
        // the sort is stable, so equal dates keep their previous order.
        Collections.sort(publicationList, new DescendingComparator());
        return publicationList;
    }

    /**
     * Orders by issue date, newest first, e.g. 2020-05-01 before 2020-04-01; equal dates compare
     * as 0, and publications without a readable date come last.
     */
    static class DescendingComparator implements Comparator<Publication> {

        @Override
        public int compare(Publication p1, Publication p2) {
            long time1 = p1.getIssueDate() != null ? p1.getIssueDate().getTime() : Long.MIN_VALUE;
            long time2 = p2.getIssueDate() != null ? p2.getIssueDate().getTime() : Long.MIN_VALUE;
            return ((time1 > time2) ? -1 : ((time1 < time2) ? 1 : 0));
        }
    }
}
