/*
 * Shows a modal font dialog seeded from a starting TextFace and returns a TextFace in which only
 * the settings the writer touched are set. Each control's listener records a key in touched and
 * repaints the preview. The preview calls shown() to rebuild the full current face from the
 * controls. On OK, finish() copies into a fresh TextFace only the fields whose keys were touched,
 * and invalid sizes keep the dialog open. A caller constructs the dialog and then calls ask(),
 * which blocks until the dialog is disposed.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.TextFace

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.KeyEvent
import java.awt.geom.Line2D
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.WindowConstants

/**
 * Two‑column Font dialog over a list of font families.
 * Returns a [TextFace] carrying ONLY the settings the writer actually
 * changed — everything else stays null (inherit), so opening the dialog on
 * a run of 12‑pt Calibri and pressing OK without touching anything applies
 * nothing. A live preview sample rides along at the bottom.
 */
class FontDialog(
  owner: Frame, start: TextFace,
  families: List<String>, sample: String,
) : JDialog(owner, "Font", true) {

  /** The changed settings, or null when cancelled. */
  var result: TextFace? = null
    /**
     * Only finish() assigns this, so Cancel, Escape and the close box all leave it null.
     */
    private set

  /** Which controls the writer actually touched. */
  private val touched = HashSet<String>()
  /**
   * Stays true through init so that any events fired while the controls are seeded and laid out
   * are not counted as writer changes.
   */
  private var loading = true

  /**
   * Editable, so a family name not in the list can be typed and is taken as it stands.
   */
  private val fontBox = JComboBox(families.toTypedArray()).apply {
    isEditable = true; maximumRowCount = 20
  }
  /**
   * The order matters: a row index encodes bold * 2 + italic, which both init and shown() rely on.
   */
  private val styles = arrayOf("Regular", "Italic", "Bold", "Bold Italic")
  private val styleList = JList(styles).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION; visibleRowCount = 4
  }
  /**
   * Editable, so any text can be entered here; finish() rounds it and checks that it falls in
   * 1..400.
   */
  private val sizeBox = JComboBox(arrayOf("8", "9", "10", "11", "12", "14", "16",
    "18", "20", "22", "24", "28", "36", "48", "72")).apply { isEditable = true }
  private val underlineBox = JComboBox(arrayOf("(none)", "Single"))
  private val strikeBox = JCheckBox("Strikethrough").apply { mnemonic = KeyEvent.VK_K }
  private val superBox = JCheckBox("Superscript").apply { mnemonic = KeyEvent.VK_P }
  /**
   * The displayed mnemonic index 2 puts the underline on the 'b' that VK_B names, not on the first
   * letter.
   */
  private val subBox = JCheckBox("Subscript").apply { mnemonic = KeyEvent.VK_B; setDisplayedMnemonicIndex(2) }
  private val capsBox = JCheckBox("All caps").apply { mnemonic = KeyEvent.VK_A }

  private val preview = Preview(sample)

  init {
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    // Seed from the starting face.
    fontBox.selectedItem = start.font ?: ""
    sizeBox.selectedItem = start.sizePt?.toString() ?: ""
    // For bold true and italic false the row is 2 + 0 = 2, "Bold". If either flag is null, the
    // face is mixed, so no row is selected.
    styleList.selectedIndex =
      if (start.bold == null || start.italic == null) -1
      else (if (start.bold!!) 2 else 0) + (if (start.italic!!) 1 else 0)
    // A null underline leaves the combo blank at -1, and finish() ignores it unless a real row is
    // then picked.
    underlineBox.selectedIndex = when (start.underline) {
      true -> 1; false -> 0; else -> -1 }
    strikeBox.isSelected = start.strike == true
    capsBox.isSelected = start.caps == true
    // Any other vertAlign value leaves both script boxes unchecked.
    superBox.isSelected = start.vertAlign == "superscript"
    subBox.isSelected = start.vertAlign == "subscript"

    // Touch marks + live preview.
    fontBox.addActionListener { touch("font") }
    sizeBox.addActionListener { touch("size") }
    styleList.addListSelectionListener { if (!it.valueIsAdjusting) touch("style") }
    underlineBox.addActionListener { touch("underline") }
    strikeBox.addActionListener { touch("strike") }
    capsBox.addActionListener { touch("caps") }
    // Setting isSelected in code fires no action event, so clearing the other box does not call
    // touch a second time; both boxes share the key "vert".
    superBox.addActionListener { if (superBox.isSelected) subBox.isSelected = false; touch("vert") }
    subBox.addActionListener { if (subBox.isSelected) superBox.isSelected = false; touch("vert") }

    val body = JPanel(GridBagLayout()).apply {
      border = BorderFactory.createEmptyBorder(12, 14, 6, 14) }
    val c = GridBagConstraints().apply {
      insets = Insets(3, 4, 3, 4); anchor = GridBagConstraints.NORTHWEST
      fill = GridBagConstraints.HORIZONTAL
    }
    // Every call reuses and overwrites the shared constraints c. Only the font column gets weight
    // 1.0, so it takes any extra width.
    fun at(x: Int, y: Int, comp: JComponent, w: Int = 1, weight: Double = 0.0) {
      c.gridx = x; c.gridy = y; c.gridwidth = w; c.weightx = weight
      body.add(comp, c)
    }

    fun label(text: String, key: Int, index: Int, target: JComponent) =
      JLabel(text).apply { displayedMnemonic = key
        displayedMnemonicIndex = index; labelFor = target }
    // Row 0: labels. Row 1: the two lists side by side, Size far right.
    at(0, 0, label("Font:", KeyEvent.VK_F, 0, fontBox))
    // Index 7 of "Font style:" is the 'y' that VK_Y names.
    at(1, 0, label("Font style:", KeyEvent.VK_Y, 7, styleList))
    at(2, 0, label("Size:", KeyEvent.VK_S, 0, sizeBox))
    // The preferred width is fixed before the component is added, and the height is kept from the
    // combo's own preferred size.
    fontBox.preferredSize = Dimension(210, fontBox.preferredSize.height)
    at(0, 1, fontBox, weight = 1.0)
    val styleScroll = JScrollPane(styleList).apply {
      preferredSize = Dimension(120, 82) }
    at(1, 1, styleScroll)
    sizeBox.preferredSize = Dimension(70, sizeBox.preferredSize.height)
    at(2, 1, sizeBox)
    at(0, 2, label("Underline style:", KeyEvent.VK_U, 0, underlineBox))
    at(0, 3, underlineBox)

    // Effects block.
    val effects = JPanel(GridBagLayout()).apply {
      border = BorderFactory.createTitledBorder("Effects") }
    val e = GridBagConstraints().apply { anchor = GridBagConstraints.WEST
      insets = Insets(0, 4, 0, 12) }
    e.gridx = 0; e.gridy = 0; effects.add(strikeBox, e)
    e.gridy = 1; effects.add(superBox, e)
    e.gridy = 2; effects.add(subBox, e)
    e.gridx = 1; e.gridy = 0; effects.add(capsBox, e)
    at(0, 4, effects, w = 3)

    val previewPanel = JPanel(BorderLayout()).apply {
      border = BorderFactory.createTitledBorder("Preview")
      add(preview, BorderLayout.CENTER) }
    at(0, 5, previewPanel, w = 3)

    val ok = JButton("OK").apply { addActionListener { finish() } }
    val cancel = JButton("Cancel").apply { addActionListener { dispose() } }
    contentPane.layout = BorderLayout()
    contentPane.add(body, BorderLayout.CENTER)
    contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
      border = BorderFactory.createEmptyBorder(4, 14, 12, 14)
      add(ok); add(cancel) }, BorderLayout.SOUTH)
    rootPane.defaultButton = ok
    rootPane.registerKeyboardAction({ dispose() },
      KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
    pack(); isResizable = false
    setLocationRelativeTo(owner)
    // From here on, touch() records changes.
    loading = false
  }

  /** The effect checkboxes. */
  internal val testBoxes get() =
    listOf(strikeBox, superBox, subBox, capsBox)

  /**
   * setVisible(true) on a modal dialog blocks until dispose(), so result is already final when it
   * is read.
   */
  fun ask(): TextFace? { isVisible = true; return result }

  /** The settings shown right now. */
  private fun shown(): TextFace {
    // A selection of -1 yields bold false and italic false. Row 3 yields true and true.
    val st = styleList.selectedIndex
    // Fills every field and falls back to Calibri and 12 when the boxes are empty or unparsable.
    // "10.6" rounds to 11.
    return TextFace(
      font = (fontBox.selectedItem as? String)?.trim()
        ?.takeIf { it.isNotEmpty() } ?: "Calibri",
      sizePt = (sizeBox.selectedItem as? String)?.trim()?.toFloatOrNull()
        ?.let { Math.round(it) } ?: 12,
      bold = st >= 2,
      italic = st == 1 || st == 3,
      underline = underlineBox.selectedIndex == 1,
      strike = strikeBox.isSelected,
      caps = capsBox.isSelected,
      vertAlign = when {
        superBox.isSelected -> "superscript"
        subBox.isSelected -> "subscript"
        else -> ""
      },
    )
  }

  /**
   * now is read only for the style, underline and effect fields. Font and size are parsed again
   * from the raw box text so that the shown() fallbacks never leak into the result.
   */
  private fun finish() {
    val now = shown()
    val out = TextFace()
    if ("font" in touched) {
      val f = (fontBox.selectedItem as? String)?.trim() ?: ""
      if (f.isNotEmpty()) out.font = f
    }
    if ("size" in touched) {
      val sz = (sizeBox.selectedItem as? String)?.trim()?.toFloatOrNull()
        ?.let { Math.round(it) }
      // For example, "0", "500" or "abc" shows the warning and returns without dispose(), so the
      // dialog stays open and result stays unset.
      if (sz == null || sz !in 1..400) {
        JOptionPane.showMessageDialog(this,
          "The size must be a number from 1 to 400.", "Font",
          JOptionPane.WARNING_MESSAGE)
        sizeBox.requestFocusInWindow(); return
      }
      out.sizePt = sz
    }
    // A touched style row applies bold and italic together.
    if ("style" in touched && styleList.selectedIndex >= 0) {
      out.bold = now.bold; out.italic = now.italic
    }
    // Index -1 means the writer cleared nothing real, so underline is left unset.
    if ("underline" in touched && underlineBox.selectedIndex >= 0)
      out.underline = now.underline
    if ("strike" in touched) out.strike = now.strike
    if ("caps" in touched) out.caps = now.caps
    if ("vert" in touched) out.vertAlign = now.vertAlign
    result = out; dispose()
  }

  private fun touch(what: String) {
    if (loading) return
    touched.add(what); preview.repaint()
  }

  private inner class Preview(private val text: String) : JComponent() {
    init { preferredSize = Dimension(420, 64); isOpaque = true }
    override fun paintComponent(g0: Graphics) {
      // Works on a copy so that the transform, stroke and font changes do not leak into Swing's
      // Graphics; the copy is disposed at the end.
      val g = g0.create() as Graphics2D
      g.color = Color.WHITE; g.fillRect(0, 0, width, height)
      Render.hints(g, true)
      val f = shown()
      // Only the preview size is clamped to 6..40, so a 72-pt face still fits the band; the result
      // is unaffected.
      val size = (f.sizePt ?: 12).toFloat().coerceIn(6f, 40f)
      val script = f.vertAlign == "superscript" || f.vertAlign == "subscript"
      val shownSize = if (script) size * DeedLayout.SCRIPT_SCALE else size
      // Point sizes are scaled by 96 / Render.INCH_PT to get screen pixels.
      val font = Render.font(f.font ?: "Calibri", f.bold == true,
        shownSize * (96f / Render.INCH_PT))
      val src = if (f.caps == true) text.uppercase(Locale.ROOT) else text
      // Caps are applied before truncation, and only the first 60 characters are drawn.
      val t = src.take(60)
      val fm = g.getFontMetrics(font)
      // Centre the baseline by half the ascent about the band centre,
      // then lift for super / drop for sub.
      val ascent = fm.ascent.toFloat()
      // For height 64 and ascent 20: 32 + 10 - 2 = 40.
      var baseline = height / 2f + ascent / 2f - 2f
      // The rise uses the unscaled size, so it follows the run's own size rather than the smaller
      // script glyphs.
      val rise = when (f.vertAlign) {
        "superscript" -> -size * 0.33f * (96f / Render.INCH_PT)
        "subscript" -> size * 0.14f * (96f / Render.INCH_PT)
        else -> 0f
      }
      baseline += rise
      val w = fm.stringWidth(t).toFloat()
      // For width 420 and w 300, x is 60. Text wider than the band starts at 8 and runs off to the
      // right.
      val x = maxOf(8f, (width - w) / 2f)
      g.color = Color.BLACK; g.font = font
      if (f.italic == true) {
        val at = g.transform
        g.translate(x.toDouble(), baseline.toDouble())
        // With shx -0.2, a point 10 px above the baseline moves 2 px right, so the text leans
        // right about its start on the baseline.
        g.shear(-0.2, 0.0)
        g.drawString(t, 0f, 0f)
        g.transform = at
      } else g.drawString(t, x, baseline)
      // The line width is a fraction of the pixel size, but never under 1 px.
      g.stroke = BasicStroke(maxOf(shownSize * (96f / Render.INCH_PT) / 18f, 1f))
      if (f.underline == true)
        g.draw(Line2D.Float(x, baseline + shownSize * (96f / Render.INCH_PT) * 0.12f,
          x + w, baseline + shownSize * (96f / Render.INCH_PT) * 0.12f))
      if (f.strike == true)
        g.draw(Line2D.Float(x, baseline - shownSize * (96f / Render.INCH_PT) * 0.27f,
          x + w, baseline - shownSize * (96f / Render.INCH_PT) * 0.27f))
      g.color = Color(201, 208, 218); g.drawRect(0, 0, width - 1, height - 1)
      g.dispose()
    }
  }
}
