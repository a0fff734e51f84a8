package com.calmeza.deedwriter.pc

import java.awt.Font
import java.io.File
import java.util.HashMap

/**
 * Resolves a font face name to its font file in the OS font folders (system and
 * per-user) and the app's own fonts folder. Filenames need not match the face name,
 * so a match compares the font's internal name.
 */
object FontFiles {
    private val found = HashMap<String, File?>()
    private var index: Map<String, File>? = null

    private fun dirs(): List<File> {
        val platformDirs = if (Platform.isMac) {
            val home = System.getProperty("user.home")
            listOf(
                File("/System/Library/Fonts"),
                File("/System/Library/Fonts/Supplemental"),
                File("/Library/Fonts"),
                File(home, "Library/Fonts"))
        } else {
            val windir = System.getenv("WINDIR")
            val fonts = if (windir != null) File(windir, "Fonts") else File("C:\\Windows\\Fonts")
            val localAppData = System.getenv("LOCALAPPDATA")
            val userFonts = if (localAppData != null) File(localAppData, "Microsoft\\Windows\\Fonts") else null
            listOfNotNull(fonts, userFonts)
        }
        // Folders that don't exist are dropped; the app's own fonts folder is searched last.
        return (platformDirs + listOfNotNull(AppDirs.fonts)).filter { it.isDirectory }
    }

    /** ttf/otf only. */
    private fun candidates(): List<File> =
        dirs().flatMap { d ->
            d.listFiles { f: File ->
                f.isFile && (f.name.endsWith(".ttf", true) || f.name.endsWith(".otf", true))
            }?.toList() ?: emptyList()
        }

    /**
     * Unreadable or non-TrueType files give null and are skipped.
     */
    private fun nameOf(f: File): String? = runCatching {
        Font.createFont(Font.TRUETYPE_FONT, f).fontName
    }.getOrNull()

    /** Font name → file: same-stem files match quickly; anything else falls back to a full internal-name scan (cached). */
    @Synchronized
    fun find(faceName: String): File? {
        // A miss is cached as null too, so presence is tested with `in` rather than by a null
        // lookup.
        if (faceName in found) return found[faceName]
        // For example "Times New Roman" gives "time"; only files named with that prefix are parsed
        // in the quick pass.
        val stem = faceName.lowercase().replace(" ", "").take(4)
        val all = candidates()
        val quick = all.filter { it.name.lowercase().startsWith(stem) }
            .firstOrNull { nameOf(it) == faceName }
        // The full name index is built once, on the first quick-pass miss, and reused for every
        // later lookup; with duplicate internal names the last file wins.
        val hit = quick ?: (index ?: all.mapNotNull { f -> nameOf(f)?.let { it to f } }
            .toMap().also { index = it })[faceName]
        found[faceName] = hit
        return hit
    }
}
