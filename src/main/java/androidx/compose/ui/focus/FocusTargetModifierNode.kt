/*
 * Keeps a focus state for one node and acts on it when S() or l() is called. S() branches on that
 * state: for Active or Captured it calls focusOwner.m(true); otherwise it runs i0(), and
 * ActiveParent also resets the state to Inactive. l() runs h0(), which rebuilds focus properties
 * through d0() while inside d0_2.a and calls focusOwner.m(true) when their i() is false; if the
 * state then differs, U0.b_2.b is called. Both d0() and i0() walk from this node towards the root,
 * testing node bits against a mask. FocusTargetModifierElement creates a node once and returns the
 * same node on update.
 */
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier
import m1.C_2
import m1.Q_2
import m1.Z_2
import m1.c0_2
import m1.d0_2

class FocusTargetModifierNode :
    Modifier.c_2(),
    c0_2,
    l1.h_2 {
    /**
     * Starts as Inactive and changes only through j0(); f0() and g0() both return this same value.
     */
    private var k: U0.i_2 = U0.i_2.Inactive

    override fun S() {
        when (f0()) {
            U0.i_2.Active,
            U0.i_2.Captured,
            -> m1.i_2.i(this).focusOwner.m(true)
            U0.i_2.ActiveParent -> {
                i0()
                k = U0.i_2.Inactive
            }
            U0.i_2.Inactive -> i0()
        }
    }

    fun d0(): f_2 {
        val focusProperties = g_2()
        val mask = Z_2.a(2048) or Z_2.a(1024)
        // Throws IllegalStateException if j().P() is false, before any ancestor is visited.
        check(j().P())
        // Walk up through the ancestor nodes, stopping at the nearest enclosing node of kind 1024
        var node: Modifier.c_2? = j().N()
        var layoutNode: C_2? = m1.i_2.h(this)
        while (layoutNode != null) {
            // The node scan is skipped for a layout node whose l0().l().G() shares no bit with the
            // mask.
            if ((layoutNode.l0().l().G() and mask) != 0) {
                while (node != null) {
                    if ((node.L() and mask) != 0) {
                        if ((Z_2.a(1024) and node.L()) != 0) {
                            // Stops at the first matching node that has bit 1024, so that node and
                            // every node beyond it add nothing to the properties.
                            return focusProperties
                        }
                        // Throws if a node matching the mask without bit 1024 is not a U0.f_2.
                        check(node is U0.f_2)
                        node.o(focusProperties)
                    }
                    node = node.N()
                }
            }
            // Moves to the next layout node and restarts from its l0().o(); when o0() gives null,
            // the walk ends.
            layoutNode = layoutNode.o0()
            node = layoutNode?.l0()?.o()
        }
        return focusProperties
    }

    fun e0(): k1.c_2? {
        return c(k1.d_2.a()) as k1.c_2?
    }

    fun f0(): U0.h_2 {
        return k
    }

    fun g0(): U0.i_2 {
        return k
    }

    fun h0() {
        when (f0()) {
            U0.i_2.Active,
            U0.i_2.Captured,
            -> {
                // Declared lateinit because it is assigned inside the lambda and read only after
                // d0_2.a returns.
                lateinit var focusProperties: f_2
                d0_2.a(this) { focusProperties = d0() }
                if (!focusProperties.i()) {
                    m1.i_2.i(this).focusOwner.m(true)
                }
            }
            U0.i_2.ActiveParent -> {}
            U0.i_2.Inactive -> {}
        }
    }

    fun i0() {
        val mask = Z_2.a(4096) or Z_2.a(1024)
        check(j().P())
        // Hand every ancestor node of kind 4096 (skipping those of kind 1024) to the focus owner
        var node: Modifier.c_2? = j().N()
        var layoutNode: C_2? = m1.i_2.h(this)
        while (layoutNode != null) {
            if ((layoutNode.l0().l().G() and mask) != 0) {
                while (node != null) {
                    // Unlike d0(), a node with bit 1024 is skipped here rather than ending the
                    // walk, so later matching nodes still reach the focus owner.
                    if ((node.L() and mask) != 0 && (Z_2.a(1024) and node.L()) == 0) {
                        check(node is U0.a_2)
                        m1.i_2.i(this).focusOwner.j(node)
                    }
                    node = node.N()
                }
            }
            layoutNode = layoutNode.o0()
            node = layoutNode?.l0()?.o()
        }
    }

    fun j0(k: U0.i_2) {
        this.k = k
    }

    override fun l() {
        val previousFocusState = f0()
        h0()
        // If state has changed, invoke callbacks
        if (previousFocusState != f0()) {
            U0.b_2.b(this)
        }
    }

    object FocusTargetModifierElement : Q_2<FocusTargetModifierNode>() {
        override fun a(): FocusTargetModifierNode {
            return FocusTargetModifierNode()
        }

        override fun c(node: FocusTargetModifierNode): FocusTargetModifierNode {
            // Returns the given node unchanged, so its state k is kept across updates.
            return i(node)
        }

        fun i(node: FocusTargetModifierNode): FocusTargetModifierNode {
            return node
        }

        override fun hashCode(): Int {
            // A fixed hash fits equals(), which holds only for this single object.
            return 1739042953
        }

        override fun equals(other: Any?): Boolean {
            return other === this
        }
    }
}
