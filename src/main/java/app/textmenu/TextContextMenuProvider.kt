/*
 * Shows at most one context menu at a time: showMenu publishes a session in Compose state and
 * suspends until it is closed, while ContextMenu draws whichever session is current. The
 * MutatorMutex makes a new showMenu cancel the one in progress, whose finally clears the state
 * before the new session is set.
 */
package app.textmenu

import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import menudata.Reader
import session.MenuSession

/**
 * A [ContextMenuProvider] that shows one menu at a time and draws it with [renderer].
 *
 * @property renderer the renderer of the menu.
 */
internal class TextContextMenuProvider(
    private val renderer: @Composable (MenuSession, /* owner */MenuScope, /* content */() -> Reader) -> Unit
) : ContextMenuProvider {

    private val mutex = MutatorMutex()

    private var menuState by mutableStateOf<MenuStateHolder?>(null)

    @Composable
    fun ContextMenu(content: () -> Reader) {
        // Reading the snapshot state here recomposes this when a menu opens or closes.
        val state = menuState ?: return
        renderer(state, state.owner, content)
    }

    override suspend fun showMenu(owner: MenuScope) {
        val state = MenuStateHolder(owner)
        mutex.mutate {
            menuState = state
            try {
                state.awaitDismiss()
            } finally {
                menuState = null
            }
        }
    }

    fun dismissMenu() {
        menuState?.close()
    }

    private inner class MenuStateHolder(val owner: MenuScope) : MenuSession {

        /**
         * A rendezvous trySend reaches only a suspended awaitDismiss; a close with no waiting
         * receiver is dropped.
         */
        private val channel = Channel<Unit>(Channel.RENDEZVOUS)

        suspend fun awaitDismiss() = channel.receive()

        override fun close() {
            channel.trySend(Unit)
        }
    }
}
