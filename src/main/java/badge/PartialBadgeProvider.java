/*
 * Abstract BadgeProvider base with no body; subclasses supply every interface method.
 */
package badge;

import badgecore.BadgeProvider;

public abstract class PartialBadgeProvider implements BadgeProvider {
}
