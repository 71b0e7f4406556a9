/*
 * Final class implementing FeedHeaderAdapter.HeaderListener while declaring no members of its own.
 */
package com.renrirel.knownuggetssdk.views.feed;

import adapters2.FeedHeaderAdapter;

public final class FeedScrollListener implements FeedHeaderAdapter.HeaderListener {
}
