package app.listeners

import util.Consumer

/**
 * A [Consumer] that can set a listener.
 * The listener will be registered after instantiation of this object.
 */
public open class SettableConsumer : Consumer {

    private var listener: Consumer? = null

    public open fun setListener(listener: Consumer?) {
        this.listener = listener
    }

    /**
     * Throws NullPointerException until a listener is set; setting null brings that back.
     */
    override fun accept(t: Any?) {
        (listener ?: throw NullPointerException("Listener is not set.")).accept(t)
    }

}
