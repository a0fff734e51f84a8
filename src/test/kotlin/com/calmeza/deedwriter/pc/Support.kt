package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.Docx
import java.awt.Window
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** Runs [block] on the event thread and hands back what it gives. */
fun <T> edt(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var out: Result<T>? = null
    SwingUtilities.invokeAndWait { out = runCatching(block) }
    return out!!.getOrThrow()
}

/** A .docx of one paragraph per text, written the way the program writes one. */
fun docx(f: File, vararg texts: String): File {
    val opened = DocFiles.open(Docx.minimal())!!
    opened.doc.blocks.clear()
    for (t in texts) opened.doc.blocks += DeedDoc.Para().also { it.runs += DeedDoc.Run(t) }
    f.writeBytes(DocFiles.bytes(opened.doc, opened.pkg))
    return f
}

/** A document window with [f] open, kept off the screen's middle. */
fun window(f: File?): DeedWindow = edt { DeedWindow().also { it.start(f); it.setLocation(-3000, -3000) } }

/** The document's text, a line per block. */
fun text(w: DeedWindow): String = edt { w.testDoc!!.blocks.joinToString("\n") { b ->
    when (b) {
        is DeedDoc.Para -> b.plainText()
        is DeedDoc.Table -> b.rows.joinToString("\n") { r -> r.cells.joinToString("\t") { c -> c.runs.joinToString("") { it.text } } }
        is DeedDoc.PageBreak -> "\u000C"
        else -> ""
    }
} }

/** Keys as the keyboard sends them to the sheet: a key press, or the characters of [typed]. */
fun keys(w: DeedWindow, code: Int = 0, mods: Int = 0, typed: String = "") = edt {
    val s = w.testSheet
    if (code != 0) s.dispatchEvent(KeyEvent(s, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED))
    for (c in typed) s.dispatchEvent(KeyEvent(s, KeyEvent.KEY_TYPED, 0, mods, KeyEvent.VK_UNDEFINED, c))
}

/** The menu item at [path] on the window's menu bar: a menu's text, then submenus', then the item's. */
fun menu(w: DeedWindow, vararg path: String): javax.swing.JMenuItem = edt {
    var m: javax.swing.JMenu = (0 until w.jMenuBar.menuCount).map { w.jMenuBar.getMenu(it) }.first { it.text == path[0] }
    for (p in path.drop(1).dropLast(1)) m = (0 until m.itemCount).mapNotNull { m.getItem(it) }.first { it.text == p } as javax.swing.JMenu
    (0 until m.itemCount).mapNotNull { m.getItem(it) }.first { it.text == path.last() }
}

/** Every window still open. */
fun openWindows(): List<Window> = Window.getWindows().filter { it.isDisplayable }

/** A test of windows: a scratch folder, and every window closed after each test. */
abstract class WindowTest {
    @TempDir
    lateinit var dir: File

    @AfterEach
    fun closeAll() = edt { openWindows().forEach { it.dispose() } }
}
