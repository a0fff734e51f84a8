package com.calmeza.deedwriter.pc

import com.formdev.flatlaf.FlatDarkLaf
import java.awt.Color
import java.awt.Window
import java.io.File
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Light or dark. The mode is kept in the app's preference store. Dark mode uses
 * FlatLaf's dark look; light mode uses the system look and feel. The page itself
 * stays white with black ink unless blackPaper is on in dark mode.
 */
object Theme {

    /**
     * With no saved preference, the default "1" starts the app in dark mode.
     */
    var dark: Boolean = AppDirs.get("darkMode", "1") == "1"
        private set

    /**
     * Whether the page is drawn black with white ink while dark mode is on.
     * Saved as a preference; changing it repaints every window.
     */
    var blackPaper: Boolean = AppDirs.get("blackPaper", "1") == "1"
        set(on) {
            // Only page colors depend on this, so a repaint is enough and the look and feel stays
            // as it is.
            field = on
            AppDirs.put("blackPaper", if (on) "1" else "0")
            for (w in Window.getWindows()) w.repaint()
        }

    fun install() = apply(dark)

    /**
     * Record the mode first, since pick() and the other colors read dark each time they're
     * accessed.
     */
    fun set(on: Boolean) {
        dark = on
        AppDirs.put("darkMode", if (on) "1" else "0")
        apply(on)
        // Open windows keep their old UI delegates until updateComponentTreeUI runs, so apply()
        // must come before it.
        for (w in Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(w)
            w.repaint()
        }
    }

    // Dark chrome + black ink sheet when blackPaper is on.
    private val darkPage: Boolean get() = dark && blackPaper
    /**
     * Black paper needs both dark and blackPaper. In light mode blackPaper is ignored but stays
     * saved.
     */
    val paper: Color get() = if (darkPage) Color.BLACK else Color.WHITE
    val pageInk: Color get() = if (darkPage) Color.WHITE else Color.BLACK
    val caret: Color get() = if (darkPage) Color(0x8AB4F8) else Color(0x1A73E8)

    private fun apply(on: Boolean) {
        // Any failure leaves the previous look and feel in place, while dark still holds the
        // requested mode.
        try {
            if (on) {
                // The native FlatLaf library may sit next to the jar — point
                // flatlaf at it before the new LAF inits.
                val lib = AppDirs.jarDir
                // The property is set only when the library file exists; otherwise FlatLaf's own
                // lookup is left alone.
                if (lib != null) {
                    val dll = File(lib, "flatlaf-windows-x86_64.dll")
                    if (dll.isFile) System.setProperty("flatlaf.nativeLibraryPath", lib.absolutePath)
                }
                // Keep the menu bar out of the title pane.
                UIManager.put("TitlePane.menuBarEmbedded", false)
                UIManager.setLookAndFeel(FlatDarkLaf())
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            }
        } catch (_: Exception) { /* ui colors are cosmetic */ }
    }

    // COLORS, by place. Each one has a light and a dark value.
    private fun pick(light: Int, darkHex: Int): Color = Color(if (dark) darkHex else light)

    /**
     * Each getter builds a new Color from the current mode, so a Color kept by a caller won't
     * follow a later set().
     */
    val desk: Color get() = pick(0xDFE2E7, 0x1E1F22)            // the work surface behind the sheet
    val pageEdge: Color get() = pick(0xB9C2CE, 0x4A4E54)        // the sheet's hairline
    /**
     * Translucent, so it can't go through pick(), which makes opaque colors.
     */
    val pageShadow: Color get() = if (dark) Color(0, 0, 0, 110) else Color(0, 0, 0, 34)
    val barLine: Color get() = pick(0xC9D0DA, 0x3C3F44)         // a bar's bottom edge
    val statusBack: Color get() = pick(0xE4E7EC, 0x2B2D30)      // the status strip
    val statusText: Color get() = pick(0x2D3748, 0xDFE1E5)
    val statusSubtle: Color get() = pick(0x4A5568, 0xA9B1BC)
    val noteText: Color get() = pick(0x4A5568, 0xA9B1BC)
    val rulerBack: Color get() = pick(0xE8EBF0, 0x2B2D30)
    val rulerMargin: Color get() = pick(0xC9D0DA, 0x3A3D42)     // the non-print band
    val rulerText: Color get() = pick(0xFFFFFF, 0x55595F)       // the page as the ruler sees it
    val rulerInk: Color get() = pick(0x5A6676, 0xC9CDD3)        // ticks and the letters on them
    val rulerTab: Color get() = pick(0x1F2937, 0xF0F2F5)        // an established stop
    val rulerDefaultTab: Color get() = pick(0x9AA4B2, 0x8A9099) // a default tab
    val iconInk: Color get() = pick(0x263245, 0xD5DAE1)         // icon ink
    val iconDisabled: Color get() = pick(0xB0B7C2, 0x5C626B)
}
