package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.SpellCheck

import java.io.File

import javax.swing.SwingUtilities

/** Spell-check for the PC app — a thin holder for the shared [SpellCheck] core. */
object Spelling {
    private val core = SpellCheck(File(AppDirs.data, "dictionary.txt"))

    /** on by default; the setting remembers the choice between runs */
    var enabled: Boolean = AppDirs.get("spelling", "1") == "1"
        set(v) { field = v; AppDirs.put("spelling", if (v) "1" else "0") }

    val ready get() = core.ready

    /** Load the dictionary on a background thread, then run [then] on the Swing
     *  thread once it has loaded. */
    fun load(then: () -> Unit) {
        // then runs only if load() returns true, so a failed load never calls it. A daemon thread
        // doesn't keep the app from exiting, and priority 4 is just below normal.
        Thread({ if (core.load()) SwingUtilities.invokeLater { then() } }, "spelling").apply {
            isDaemon = true; priority = 4; start() }
    }

    /**
     * When spelling is off, no word counts as misspelled and the core is not asked.
     */
    fun isMisspelled(word: String): Boolean = enabled && core.isMisspelled(word)

    fun suggestions(word: String, max: Int = 6): List<String> = core.suggestions(word, max)

    fun ignoreAll(word: String) = core.ignoreAll(word)
    fun addToDictionary(word: String): Boolean = core.addToDictionary(word)
}
