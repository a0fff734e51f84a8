/*
 * An "fx" label whose colour comes live from Theme.noteText.
 */
package com.calmeza.deedwriter.pc

import javax.swing.JLabel

class FxLabel : JLabel("fx") { override fun getForeground() = Theme.noteText }
