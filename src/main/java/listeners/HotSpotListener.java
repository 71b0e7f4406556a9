/*
 * Single callback carrying only a boolean, not which hotspot was touched.
 */
package listeners;

/** Told by HotSpotView whether a touch fell inside one of its hotspots. */
public interface HotSpotListener {

    void onHotSpotClicked(boolean consumed);
}
