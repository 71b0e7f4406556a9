/*
 * Abstract type that declares BadgeProvider and adds no members of its own.
 */
package badge;

import badgecore.BadgeProvider;

public abstract class AbstractBadgeProvider implements BadgeProvider {
}
