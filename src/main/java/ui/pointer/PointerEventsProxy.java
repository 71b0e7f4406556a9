/*
 * Forwards pointer-event queries to a replaceable ReactPointerEventsView and answers NONE when
 * there is no holder or the holder reports null.
 */
package ui.pointer;

import com.facebook.react.uimanager.PointerEvents;
import com.facebook.react.uimanager.ReactPointerEventsView;

public final class PointerEventsProxy implements ReactPointerEventsView {

    private ReactPointerEventsView holder;

    public PointerEventsProxy(ReactPointerEventsView holder) {
        this.holder = holder;
    }

    /**
     * The holder can be replaced or set to null at any time; getPointerEvents reads it afresh on
     * each call.
     */
    public final void setHolder(ReactPointerEventsView holder) {
        this.holder = holder;
    }

    @Override
    public PointerEvents getPointerEvents() {
        PointerEvents events = null;

        if (holder != null) {
            events = holder.getPointerEvents();
        }

        if (events == null) {
            events = PointerEvents.NONE;
        }

        return events;
    }
}
