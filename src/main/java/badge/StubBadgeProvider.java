/*
 * Abstract class declaring BadgeProvider; it defines nothing, leaving all methods to subclasses.
 */
package badge;

import badgecore.BadgeProvider;

public abstract class StubBadgeProvider implements BadgeProvider {
}
