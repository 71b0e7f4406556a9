/*
 * relocate forwards to doRelocate, which returns item.shiftedBy applied to the origin of
 * latest.relativeTo(reader, false), so item is moved by where latest lies relative to reader.
 */
package flow.bridge;

import signal.Signal;

import reader.Reader;

abstract class Combiner {
    public static final Signal relocate(
            final Reader latest,
            final Reader reader,
            Signal item
    ) {
        return doRelocate(latest, reader, item);
    }

    private static final Signal doRelocate(
            final Reader latest,
            final Reader reader,
            Signal item
    ) {
        return item.shiftedBy(latest.relativeTo(reader, false).origin());
    }


}
