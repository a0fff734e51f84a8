/*
 * Wraps a no-argument function as a labelled Swing action with an icon; accelerator text is
 * translated by Platform.keys before parsing.
 */
package com.calmeza.deedwriter.pc

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.KeyStroke

// toolbar/menu action with an optional keyboard accelerator, mapped through Platform.keys
class KeyedAction(
    accel: String?,
    label: String,
    val fn: () -> Unit,
    icon: Icons.Vector
) : AbstractAction(label, icon) {

    /**
     * A null accel leaves the action without a shortcut.
     */
    init {
        if (accel != null) putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(Platform.keys(accel)))
    }
    override fun actionPerformed(e: ActionEvent) {
        fn()
    }
}
