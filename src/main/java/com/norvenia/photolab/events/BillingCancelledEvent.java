package com.norvenia.photolab.events;

/**
 * The billing flow was dismissed without a purchase.
 */
public class BillingCancelledEvent {
}
