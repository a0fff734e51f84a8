package com.calmeza.deedwriter.pc

import java.io.File
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/**
 * The files last opened, kept in [AppDirs] — the path of each,
 * most recently used first, at most ten of them.
 *
 * What sits in the list is where to look, and nothing more. Whether a
 * file is still there is asked only when it is chosen from the menu.
 */
object RecentFiles {

    const val MAX = 10

    private const val KEY = "recent"

    /**
     * Most recently used first. The files are not checked to exist.
     */
    fun list(): List<File> =
        AppDirs.get(KEY)?.split('\n')?.filter { it.isNotBlank() }?.map(::File) ?: emptyList()

    /** Put [f] at the top, once only, and cut the list back to [MAX]. */
    fun add(f: File) {
        val path = f.absoluteFile
        // Stored absolute. The old entry is dropped by a case-insensitive match, so the file
        // appears only once.
        save(listOf(path) + list().filterNot { same(it, path) })
    }

    /** Take [f] off the list. */
    fun remove(f: File) = save(list().filterNot { same(it, f) })

    fun clear() = AppDirs.put(KEY, null)

    private fun save(files: List<File>) {
        val s = files.take(MAX).joinToString("\n") { it.path }
        // An empty list is put as null, the same as clear.
        AppDirs.put(KEY, s.ifEmpty { null })
    }

    /** Whether the two absolute paths are the same, ignoring case. */
    fun same(a: File, b: File) = a.absolutePath.equals(b.absolutePath, ignoreCase = true)

    // — the menu — //

    /**
     * The "Open recent" menu.
     *
     * The list is read again each time the menu opens.
     */
    fun menu(open: (File) -> Unit, tell: (String) -> Unit): JMenu {
        val menu = JMenu("Open recent")
        menu.setMnemonic('R')
        menu.addMenuListener(object : MenuListener {
            // Refilled on each opening, so additions and removals since the last opening show up.
            override fun menuSelected(e: MenuEvent) = fill(menu, open, tell)
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
        fill(menu, open, tell)
        return menu
    }

    private fun fill(m: JMenu, open: (File) -> Unit, tell: (String) -> Unit) {
        m.removeAll()
        val files = list()
        if (files.isEmpty()) {
            m.add(JMenuItem("(nothing opened yet)").apply { isEnabled = false })
            return
        }
        // A name that occurs more than once in the list gets its folder shown.
        val names = files.groupingBy { it.name.lowercase() }.eachCount()
        // Mnemonics 1..9, and 0 for the tenth.
        files.forEachIndexed { i, f ->
            val key = when {
                // Entries past the tenth get no number and no mnemonic.
                i < 9 -> ('1' + i)
                i == 9 -> '0'
                else -> null
            }
            // A root folder has an empty name, so the whole parent is shown instead, as "C:\" for
            // C:\a.deed.
            val folder = if ((names[f.name.lowercase()] ?: 0) > 1) "   (${f.parentFile?.name?.ifEmpty { f.parent }.orEmpty()})" else ""
            val item = JMenuItem((if (key != null) "$key  " else "") + f.name + folder)
            if (key != null) item.setMnemonic(key)
            item.toolTipText = f.absolutePath
            // Whether the file is there is checked when the item is chosen.
            item.addActionListener {
                when {
                    Reach.isFile(f) -> open(f)
                    // The file did not answer as there. Only when its folder answers that it is
                    // there is the entry dropped. A folder that is gone or silent keeps the entry,
                    // and this second probe can add another full deadline.
                    Reach.isDirectory(f.parentFile) -> {
                        remove(f)
                        tell("${f.name} is no longer in ${f.parent}.\nIt was moved, renamed or deleted, so it is taken off the list.")
                    }
                    else -> tell("${f.parent ?: f.path} cannot be reached — a drive not connected?\n${f.name} stays on the list for when it is back.")
                }
            }
            m.add(item)
        }
        m.addSeparator()
        m.add(JMenuItem("Clear the list").apply { addActionListener { clear() } })
    }
}
