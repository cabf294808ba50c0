/*
 * Lets an object expose the FeedItem it is associated with.
 */
package com.obrenix.epicmix.data;

public interface AssociatedFeedItem {
    FeedItem getFeedItem();
}
