/*
 * Final class implementing SocialFeedAdapter.HeaderFragmentListener while declaring no members of
 * its own.
 */
package com.renrirel.knownuggetssdk.views.feed;

import adapters2.SocialFeedAdapter;

public final class FeedRefreshListener implements SocialFeedAdapter.HeaderFragmentListener {
}
