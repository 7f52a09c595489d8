/*
 * Describes one subscription offer: its product id, a display label and a duration given as a
 * count plus a unit.
 */
package com.quavilor.padifyreader.model;

public class SubscriptionItem {
    
    private String sku;
    private String label;
    /**
     * Combined with durationUnit; PublicationManager adds it as months or years to a purchase
     * date.
     */
    private int duration;
    private String durationUnit;
    
    public String getId() {
        return sku;
    }
    
    public String getLabel() {
        return label;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public String getDurationUnit() {
        return durationUnit;
    }
}
