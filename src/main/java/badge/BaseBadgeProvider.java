/*
 * Abstract type that implements BadgeProvider without adding any fields or methods.
 */
package badge;

import badgecore.BadgeProvider;

public abstract class BaseBadgeProvider implements BadgeProvider {
}
