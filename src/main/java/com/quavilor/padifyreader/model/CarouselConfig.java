/*
 * Holds carousel settings read through getters: the preflight flag, the subscription offers and
 * the publication options.
 */
package com.quavilor.padifyreader.model;

public class CarouselConfig {

    private boolean isPreflight;
    private SubscriptionItem[] subscriptionOptions;
    private String opdsURL;
    private PublicationOptions publicationOptions; 

    public SubscriptionItem[] getSubscriptions() {
        return subscriptionOptions;
    }
    
    public boolean getIsPreflight() {
        return isPreflight;
    }
    
    public boolean getIsDisablePreloading() {
    	// Missing publication options means preloading stays enabled.
    	return (publicationOptions == null) ? false : publicationOptions.disablePreloading;
    }
}
