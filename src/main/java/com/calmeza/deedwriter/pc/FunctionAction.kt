/*
 * Swing action that forwards each event to the given function.
 */
package com.calmeza.deedwriter.pc

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class FunctionAction(private val fn: (ActionEvent) -> Unit) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) = fn(e)
}
