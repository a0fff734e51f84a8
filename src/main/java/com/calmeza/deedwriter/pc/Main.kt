@file:JvmName("MainKt")

package com.calmeza.deedwriter.pc

import java.awt.Window
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import kotlin.system.exitProcess

/**
 * Quits the application if no document or Excel window is left open.
 */
fun exitIfNoWindowsLeft() {
    // Only document and Excel windows count; dialogs or hidden frames don't keep the process
    // alive.
    if (Window.getWindows().none { it.isDisplayable && (it is DeedWindow || it is ExcelWindow) }) exitProcess(0)
}

fun main(args: Array<String>) {
    AppDirs.init()
    // Utility modes return before the error handler and UI are set up; they expect a path in
    // args[1].
    when (args.firstOrNull()) {
        "--check" -> return Check.main(args.drop(1))
        // Writes the macOS icon bundle.
        "--make-icns" -> return Icons.writeIcns(File(args[1]))
        // Writes the Windows icon.
        "--make-icon" -> return Icons.writeIco(File(args[1]))
    }
    // Uncaught errors are appended to error.log and reported in a dialog.
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
        // A failure to write the log is ignored so the dialog still appears.
        try {
            File(AppDirs.data, "error.log").appendText("${LocalDateTime.now()}\n$stack\n")
        } catch (e1: Exception) {
        }
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(null,
                "Something went wrong:\n$e\n\nDetails are in ${File(AppDirs.data, "error.log")}",
                "Word Editor", JOptionPane.ERROR_MESSAGE)
        }
    }
    // These properties take effect only if set before AWT starts.
    if (Platform.isMac) {
        // Screen menu bar and app name on macOS.
        System.setProperty("apple.laf.useScreenMenuBar", "true")
        System.setProperty("apple.awt.application.name", "Word Editor")
    }
    // Register the bundled fonts.
    Render.registerBundled()
    // The first argument that isn't a flag is taken as the file to open.
    val path = args.firstOrNull { !it.startsWith("--") }
    SwingUtilities.invokeLater {
        // Look-and-feel before any component exists.
        Theme.install()
        // Shorter tooltip delay.
        ToolTipManager.sharedInstance().initialDelay = 400
        if (path != null && ExcelWindow.isSpreadsheet(File(path))) {
            // A spreadsheet launch opens no document window; exit code 1 if it fails to open.
            if (ExcelWindow.open(File(path)) == null) exitProcess(1)
            return@invokeLater
        }
        val window = DeedWindow()
        if (Platform.isMac) MacApp.connect(window)
        window.start(path?.let(::File))
        if (Platform.isWindows) Registration.ensureInBackground()
    }
}
