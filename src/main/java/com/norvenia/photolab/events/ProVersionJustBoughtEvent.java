package com.norvenia.photolab.events;

/**
 * The pro version became active: productId is the bought product, purchased marks a new purchase
 * and restored a restored one.
 */
public class ProVersionJustBoughtEvent {

    public final String productId;
    public final boolean purchased;
    public final boolean restored;

    public ProVersionJustBoughtEvent(String productId, boolean purchased, boolean restored) {
        this.productId = productId;
        this.purchased = purchased;
        this.restored = restored;
    }
}
