/*
 * Lays out four inch spinners in a two-by-two grid with the two buttons below; both buttons pass
 * top, bottom, left and right margins, in that order, to the callback.
 */
package com.calmeza.deedwriter.pc

import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * The four margin fields + Apply + the 1 in button.
 */
class MarginBoxes(now: DoubleArray, private val apply: (top: Double, bottom: Double, left: Double, right: Double) -> Unit) : JPanel(GridBagLayout()) {

  /**
   * One spinner per entry of now, limited to 0 to 4 in 0.05 steps; now needs at least four
   * entries, ordered top, bottom, left, right.
   */
  private val boxes = now.map { v ->
    JSpinner(SpinnerNumberModel(v, 0.0, 4.0, 0.05)).apply {
      editor = JSpinner.NumberEditor(this, "0.0#")
      (editor as JSpinner.DefaultEditor).textField.columns = 4
    }
  }

  init {
    isOpaque = false
    val c = GridBagConstraints().apply { insets = Insets(0, 0, 4, 10); anchor = GridBagConstraints.WEST }
    listOf("Top", "Bottom", "Left", "Right").forEachIndexed { i, name ->
      c.gridx = (i % 2) * 2; c.gridy = i / 2
      add(JLabel(name), c)
      c.gridx++
      add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(boxes[i]); add(JLabel(" in")) }, c)
    }
    val applyBtn = JButton("Apply margins")
    applyBtn.addActionListener { commit(); val v = boxes.map { (it.value as Number).toDouble() }; apply(v[0], v[1], v[2], v[3]) }
    val inchBtn = JButton("1 in all sides")
    inchBtn.addActionListener { boxes.forEach { it.value = 1.0 }; apply(1.0, 1.0, 1.0, 1.0) }
    c.gridx = 0; c.gridy = 2; c.gridwidth = 4; c.insets = Insets(2, 0, 0, 0)
    add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false
      add(applyBtn); add(Box.createHorizontalStrut(8)); add(inchBtn) }, c)
  }

  /**
   * Moves typed text into each value before Apply reads it; unparseable text is ignored and the
   * last valid value stays.
   */
  private fun commit() = boxes.forEach { try { it.commitEdit() } catch (_: Exception) {} }
}
