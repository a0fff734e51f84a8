package com.calmeza.deedwriter.pc

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DragSource
import java.io.File
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.KeyStroke
import javax.swing.UIManager

/**
 * The Share window: one small box — pick the format, then a row of buttons for
 * where to send it. One click on a place:
 *  1. makes the file and puts it on the clipboard,
 *  2. shows the file below so you can drag it in, and
 *  3. opens that place, if it can be opened.
 *
 * A modeless dialog owned by the given window.
 */
class ShareWindow(
    owner: Window,
    /** the document's name — the file gets <name> plus the kind's extension */
    private val docName: String,
    /** build the file. Called with the kind and the exact file to write. */
    private val make: (Share.Kind, File) -> Unit,
) : JDialog(owner, "Share", Dialog.ModalityType.MODELESS) {

    /** The format to send — remembered as a setting. */
    var kind = if (AppDirs.get("share.as") == Share.Kind.DOCX.setting) Share.Kind.DOCX else Share.Kind.PDF
        private set

    /** the file made and put on the clipboard, once a place has been picked */
    var made: File? = null
        private set
    /** the place whose button was clicked (null until one is) */
    var place: Share.Place? = null
        private set

    // one radio button per kind
    internal val testRadios = Share.Kind.entries.associateWith { k ->
        JRadioButton(k.label).apply { isSelected = k == kind; isFocusable = true
            // Clicking a radio that is already selected still fires this, so the k != kind check
            // keeps it from making the file again in the same format.
            addActionListener { if (isSelected && k != kind) switchTo(k) } }
    }

    /** the places you can send it, in the order they are offered */
    val places: List<Share.Place> = Share.places()
    /** one button per place */
    internal val buttons = places.associate { p ->
        p.name to JButton(p.name).apply { toolTipText = p.tip; addActionListener { go(p) } }
    }

    private val fileName = JLabel()
    private val fileIcon = JLabel()
    private val chip = JPanel(BorderLayout(10, 0))
    private val note = JLabel()
    private val folderBtn = JButton("Show in folder").apply { isEnabled = false }

    /** instead of a dialog box, report through this — so the tests never wait on one */
    internal var testTell: ((String) -> Unit)? = null

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        val body = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createEmptyBorder(14, 16, 12, 16) }

        body.add(left(JLabel("Send  “$docName”  as").apply { font = font.deriveFont(Font.BOLD) }))
        body.add(Box.createVerticalStrut(4))
        val group = ButtonGroup(); val kinds = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        testRadios.values.forEach { group.add(it); kinds.add(it); kinds.add(Box.createHorizontalStrut(14)) }
        body.add(left(kinds))

        body.add(Box.createVerticalStrut(12))
        body.add(left(JLabel("Share to")).apply { font = font.deriveFont(Font.BOLD) })
        body.add(Box.createVerticalStrut(4))
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        buttons.values.forEach { row.add(it); row.add(Box.createHorizontalStrut(6)) }
        body.add(left(row))

        // the file to grab — shown here so it can be dragged into the chat or the email
        body.add(Box.createVerticalStrut(12))
        chip.isOpaque = true
        UIManager.getColor("TextField.background")?.let { chip.background = it }
        // a thin box in the page's edge colour
        chip.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Theme.pageEdge),
            BorderFactory.createEmptyBorder(8, 10, 8, 10))
        chip.add(fileIcon, BorderLayout.WEST)
        chip.add(fileName, BorderLayout.CENTER)
        chip.maximumSize = Dimension(Int.MAX_VALUE, 56)   // full width, a fixed height to match the rows above/below
        chip.preferredSize = Dimension(460, 48)
        // drag the file straight out
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(chip, DnDConstants.ACTION_COPY) { e ->
            val f = made
            // The file may have been deleted since it was made, so a drag only starts while it
            // still exists.
            if (f != null && f.isFile) e.startDrag(DragSource.DefaultCopyDrop, Share.Files(listOf(f)))
        }
        body.add(left(chip))

        body.add(Box.createVerticalStrut(8))
        note.foreground = Theme.noteText
        body.add(left(note))

        showFile()

        val close = JButton("Close").apply { addActionListener { dispose() } }
        folderBtn.addActionListener { showInFolder() }
        val foot = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            border = BorderFactory.createEmptyBorder(0, 16, 12, 10)
            add(folderBtn); add(close)
        }

        contentPane.layout = BorderLayout()
        contentPane.add(body, BorderLayout.CENTER); contentPane.add(foot, BorderLayout.SOUTH)
        rootPane.registerKeyboardAction({ dispose() },
            KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)

        // The packed size becomes the floor, so the window can't be shrunk until the rows are cut
        // off.
        pack(); minimumSize = size
        setLocationRelativeTo(owner)
        if (Share.offScreen) { // the automated test: no visible box, and no
            // stealing the keyboard from the window a person is working in
            focusableWindowState = false; setLocation(-30000, -30000)
        }
    }

    private fun showFile() {
        val f = made
        fileIcon.icon = Icons.Vector(kind.icon, 28)
        if (f == null) {
            fileName.text = "<html><b>${esc(docName + kind.ext)}</b><br>Pick where to share it.</html>"
            chip.cursor = Cursor.getDefaultCursor()
            chip.toolTipText = null
            note.text = html("It is made from the document as it is on the screen now, changes not saved yet included.")
        } else {
            fileName.text = "<html><b>${esc(f.name)}</b><br>${size(f)} — drag this into the chat or the email</html>"
            chip.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            chip.toolTipText = f.path
            note.text = html(place?.after ?: "")
        }
        folderBtn.isEnabled = f != null
    }

    private fun size(f: File): String {
        // Rounds up to whole kilobytes, so 1 byte shows as 1 KB and 1025 bytes as 2 KB. 1,572,864
        // bytes is 1536 KB, which shows as "1.5 MB". Locale.US keeps the decimal point a dot.
        val kb = (f.length() + 1023) / 1024
        return if (kb < 1024) "$kb KB" else String.format(Locale.US, "%.1f MB", kb / 1024.0)
    }

    /**
     * The & must be replaced first, or the &lt; and &gt; made after it would be escaped again. The
     * labels render HTML, so a "<" in a name would otherwise break the markup.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun html(s: String) = "<html><div style='width:430px'>${esc(s)}</div></html>"

    /** Make the file, put it on the clipboard as a file, and remember it.
     *  @return true when a file now exists to go with a button. */
    private fun makeFile(): Boolean {
        // The file is made on the event thread, so the wait cursor covers the pause. The finally
        // block restores the cursor even when making the file fails.
        cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
        return try {
            val f = File(Share.newFolder(), "$docName${kind.ext}")
            make(kind, f)
            // The clipboard is set before made, so a throw here leaves made as it was.
            Share.clipboard().setContents(Share.Files(listOf(f)), null)
            made = f; true
        } catch (e: Exception) { tell("Could not make the file to share", e.message ?: "$e"); false }
        finally { cursor = Cursor.getDefaultCursor() }
    }

    /** Go: make the file, then open the place it was asked to go to. */
    fun go(p: Share.Place) {
        if (!makeFile()) return
        place = p; showFile()
        // open the place with the file already on the clipboard
        val f = made ?: return
        // A place with no open action gives null here too, just like a place that opened fine.
        // Only a thrown exception turns into a reason.
        val why = try { p.open?.invoke(f, docName); null } catch (e: Exception) { e.message ?: "$e" }
        if (why != null) {
            // the place would not open
            note.text = html("${p.name} could not be opened ($why). The file is on the clipboard: " +
                    "open ${p.name} yourself and press Ctrl+V there, or drag the file in from here.")
            // The note is a fixed 430px wide, so a longer text needs more height, and the window
            // is packed again.
            pack(); return
        }
        pack()
        // The window is only pinned on top when something was actually opened.
        if (p.open != null) keepAbove()   // stay above the place just opened
    }

    /** Switch format: remember it and, once a place has been picked, make the file
     *  again in the new format and put it on the clipboard. */
    private fun switchTo(k: Share.Kind) {
        kind = k; AppDirs.put("share.as", k.setting)
        // This is cleared first, so if the new format fails to make, the drag and "Show in folder"
        // no longer offer the file in the old format.
        made = null
        val p = place
        // Before any place is picked, nothing is made; the chip just shows the new extension.
        if (p != null && makeFile()) {
            showFile()
            note.text = html("Now the ${if (k == Share.Kind.PDF) "PDF" else "Word document"} is on the " +
                    "clipboard. ${p.after}")
        } else showFile()
        pack()
    }

    private fun keepAbove() {
        // In the test the window is only pinned, and stays at its off-screen spot.
        if (Share.offScreen) { isAlwaysOnTop = true; return }
        val work = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        isAlwaysOnTop = true
        // This puts it at the top right of the usable screen area, 24 px in from the right edge
        // and 150 px down.
        setLocation(work.x + work.width - width - 24, work.y + 150)
        toFront()
    }

    private fun showInFolder() {
        val f = made ?: return
        try {
            if (Platform.isMac) ProcessBuilder("open", "-R", f.path).start()
            else ProcessBuilder("explorer.exe", "/select,", f.path).start()
        } catch (e: Exception) { tell("Could not show the folder", e.message ?: "$e") }
    }

    /**
     * When testTell is set, invoke returns Unit, which is not null, so the dialog box is never
     * shown.
     */
    private fun tell(title: String, message: String) =
        testTell?.invoke(message) ?: JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE)

    // ----- for the automated test -----
    /** what a drag out of the chip would carry */
    internal fun testDragged(): Transferable? = made?.takeIf { it.isFile }?.let { Share.Files(listOf(it)) }
    internal val testNote get() = note.text
    internal val testFileText get() = fileName.text
    internal val testFolderEnabled get() = folderBtn.isEnabled
    private fun left(c: JComponent): JComponent { c.alignmentX = 0f; return c }
}
