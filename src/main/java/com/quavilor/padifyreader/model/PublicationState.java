/*
 * Names each state a publication can be in, such as downloading, ready or update.
 */
package com.quavilor.padifyreader.model;

public enum PublicationState {
    available, downloading, downloaded, unpacking, update, authorising, ready, clearing, opening
}
