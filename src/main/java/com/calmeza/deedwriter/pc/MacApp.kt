package com.calmeza.deedwriter.pc

import java.awt.Desktop
import java.awt.Window
import java.io.File
import javax.swing.SwingUtilities

/**
 * macOS application integration: opened files, Quit and About go through the OS handlers.
 */
internal object MacApp {
    fun connect(first: DeedWindow) {
        // Without a usable Desktop, no OS integration is attempted.
        val desktop = try { Desktop.getDesktop() } catch (e: Exception) { return }
        fun can(a: Desktop.Action) = try { desktop.isSupported(a) } catch (e: Exception) { false }
        if (can(Desktop.Action.APP_OPEN_FILE)) {
            // OS handlers are not called on the event thread, so window work is posted to it.
            desktop.setOpenFileHandler { e ->
                SwingUtilities.invokeLater { e.files.forEach(::open) }
            }
        }
        if (can(Desktop.Action.APP_QUIT_HANDLER)) {
            // Each quit request ends in exactly one performQuit or cancelQuit, given after every
            // window has answered.
            desktop.setQuitHandler { _, response ->
                SwingUtilities.invokeLater {
                    // Quit only if every open window agrees to close.
                    val ok = Window.getWindows().filter(Window::isDisplayable).all { window ->
                        when (window) {
                            is DeedWindow -> window.mayQuit()
                            is ExcelWindow -> window.mayClose()
                            else -> true
                        }
                    }
                    if (ok) response.performQuit() else response.cancelQuit()
                }
            }
        }
        if (can(Desktop.Action.APP_ABOUT)) {
            // The about box goes to the active document, chosen at click time.
            desktop.setAboutHandler {
                SwingUtilities.invokeLater {
                    (documents().firstOrNull { it.isActive }
                        ?: documents().firstOrNull()
                        ?: first).showAbout()
                }
            }
        }
    }

    /**
     * Disposed windows are left out, so a closed document is never reused or asked.
     */
    private fun documents() = Window.getWindows().filterIsInstance<DeedWindow>().filter { it.isDisplayable }

    /** A handed-over file goes into an empty document window when one exists, else a fresh window. */
    private fun open(f: File) {
        if (ExcelWindow.isSpreadsheet(f)) {
            ExcelWindow.open(f)
            return
        }
        // A window with no document is reused before a new one is opened.
        val blank = documents().firstOrNull { !it.holdsDocument }
        if (blank != null) blank.openFromSystem(f) else DeedWindow().start(f)
    }
}
