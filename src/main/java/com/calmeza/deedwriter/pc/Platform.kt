package com.calmeza.deedwriter.pc

import java.awt.event.InputEvent

/**
 * OS-specific affordances: key/menu modifiers and native-dialog wording branch here.
 */
object Platform {
    /**
     * If os.name is missing, neither flag is set and the non-mac branches apply.
     */
    private val os = System.getProperty("os.name", "").lowercase()
    /**
     * Only isMac changes shortcut and dialog wording. Linux takes the same branches as Windows.
     */
    val isMac: Boolean = os.contains("mac") || os.contains("darwin")
    val isWindows: Boolean = os.contains("windows")

    /** Write a shortcut in the **control-canonical** form Windows/Linux expect
     *  (e.g. "control shift PLUS"); it is rewritten to Command on macOS. */
    fun keys(windowsStyle: String): String =
        if (isMac) windowsStyle.replace("control ", "meta ") else windowsStyle

    /** Is the editing shortcut modifier held (Ctrl on Win/Linux, ⌘ on mac)? */
    fun shortcutDown(e: InputEvent): Boolean =
        if (isMac) e.isMetaDown else e.isControlDown

    /** Is the word-movement modifier held (Option on macOS, Ctrl elsewhere)? */
    fun wordKeyDown(e: InputEvent): Boolean =
        if (isMac) e.isAltDown else e.isControlDown

    /** Label for the native print dialog. */
    val printDialogName: String get() = if (isMac) "System print dialog…" else "Windows print dialog…"
}
