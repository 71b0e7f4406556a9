/*
 * Runs a pointer input handler that watches each press and calls onHandwritingRequested when the
 * press ends in a qualifying move. Pointer events and bounds reach the handler through M0, which
 * forwards them to the delegate. k1 keeps the focused flag current, and the handler reads it on
 * each press to pick the event pass and to decide whether to call l_2.a.
 */
package app.handwriting

import U2.d_2
import U2.n_2
import V2.e_2
import Z1.F_2
import Z1.n0_2
import Z1.o0_2
import androidx.compose.ui.focus.l_2
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import i3.A_2
import i3.I_2
import i3.M_2
import i3.p_2
import i3.r_2
import i3.z_2
import o3.k_2
import o3.m_2
import o3.v0_2

open class HandwritingDetector(
    var onHandwritingRequested: () -> Unit,
) : m_2(), v0_2, d_2, U2.m_2 {

    /** Creates an appropriate gesture detector */
    private val delegate =
        x2(
            M_2.a(
                PointerInputEventHandler {
                    F_2.d(this) {
                        // wait for the first down press
                        val down = n0_2.e(this, true, r_2.Initial)
                        // Only presses whose n() matches I_2.a.c() or I_2.a.a() are handled; other
                        // presses are ignored.
                        if (I_2.g(down.n(), I_2.a.c()) || I_2.g(down.n(), I_2.a.a())) {
                            // The upper and lower 32 bits of down.h() are each read as a float and
                            // must be at least 0 and below the matching half of b() read as an
                            // integer. For example, with an upper half of 100, 99.5 passes and
                            // 100.0 fails.
                            val isFocused = focused || (Float.fromBits((down.h() shr 32).toInt()) >= 0f &&
                                Float.fromBits((down.h() shr 32).toInt()) < (b() shr 32).toInt() &&
                                Float.fromBits((down.h() and 0xffffffffL).toInt()) >= 0f &&
                                Float.fromBits((down.h() and 0xffffffffL).toInt()) < (b() and 0xffffffffL).toInt())
                            
                            var upOrCancel: A_2?
                            do {
                                // When focused or inside the bounds, events are read on the
                                // Initial pass, otherwise on Main.
                                val event = Y0(if (isFocused) r_2.Initial else r_2.Main)
                                upOrCancel = event
                                    .c()
                                    .firstOrNull {
                                        // Only a change with the same f() as the press, where p()
                                        // is false and i() is true, is followed.
                                        !it.p() && z_2.b(it.f(), down.f()) && it.i()
                                    }
                                
                                // drop the change when it comes too late or the event does not qualify
                                if (upOrCancel != null && (upOrCancel.o() - down.o() >= viewConfiguration.c() || o0_2.b(event))) {
                                    // The check is against viewConfiguration.c(), measured as the
                                    // difference of o() from the press.
                                    upOrCancel = null
                                }
                            } while (upOrCancel != null && !(e_2.k(e_2.p(upOrCancel.h(), down.h())) > viewConfiguration.d()))
                            
                            if (upOrCancel != null) {
                                // l_2.a is called only when the node is not already focused.
                                if (!focused) {
                                    l_2.a(this@HandwritingDetector)
                                }
                                onHandwritingRequested()
                                // The change is marked with a() before the follow-up events are
                                // read.
                                upOrCancel.a()
                                var event: p_2?
                                do {
                                    event = Y0(r_2.Initial)
                                    val moveOrUp =
                                        event
                                            .c()
                                            .firstOrNull {
                                                !it.p() && z_2.b(it.f(), down.f()) && it.i()
                                            }
                                    // Every later matching change on the Initial pass is marked
                                    // the same way until one event has no matching change.
                                    moveOrUp?.a()
                                } while (moveOrUp != null)
                            }
                        }
                    }
                }),
        )



    /**
     * Declared after delegate but read only when the handler runs, so each press sees the value k1
     * last stored.
     */
    private var focused = false
    override fun k1(focusState: n_2) {
        focused = focusState.a()
    }

    override fun M0(
        pointerEvent: p_2,
        pass: r_2,
        bounds: Long,
    ) {
        // Events and bounds go straight to the delegate, which runs the handler above.
        delegate.M0(pointerEvent, pass, bounds)
    }

    override fun s1() {
        delegate.s1()
    }

    override fun d1(): Long =
        androidx.compose.foundation.text.handwriting.a_2.a().a(k_2.l(this))
}
