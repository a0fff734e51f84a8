package com.calmeza.deedwriter.pc

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

// Everything the app writes lives in the data folder:
//   data/settings.properties   settings
//   data/tmp/                  temp files and caches
object AppDirs {

    /**
     * Set only when started from a jpackage launcher and the path names an existing file.
     */
    val exe: File? = System.getProperty("jpackage.app-path")
        ?.let { File(it).takeIf { f -> f.isFile } }

    /**
     * Any failure resolving the code source location leaves jarDir null, so home falls back to the
     * working directory.
     */
    val jarDir: File? = try {
        File(AppDirs::class.java.protectionDomain.codeSource.location.toURI()).parentFile
    } catch (e: Exception) {
        null
    }

    // folder holding the exe, else the folder above the jar's folder, else the working directory
    val home: File = exe?.parentFile
        ?: jarDir?.parentFile
        ?: File(".").absoluteFile

    // optional fonts folder beside the jar
    val fonts: File? = jarDir?.let { File(it, "fonts") }?.takeIf { it.isDirectory }

    // -Dwordeditor.data overrides; Mac uses the per-user Application Support folder,
    // elsewhere data/ sits under home
    val data: File = System.getProperty("wordeditor.data")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        ?: if (Platform.isMac) File(System.getProperty("user.home"), "Library/Application Support/Word Editor")
        else File(home, "data")
    val tmp = File(data, "tmp")
    private val file = File(data, "settings.properties")

    private val props = Properties()
    /**
     * Modified time and length of the settings file at the last load. Null means never loaded, so
     * the first get always reads.
     */
    private var readStamp: Pair<Long, Long>? = null

    /**
     * A missing file stamps as 0 to 0, so deleting the file triggers a reload to empty.
     */
    private fun stamp(): Pair<Long, Long> =
        if (file.isFile) file.lastModified() to file.length() else 0L to 0L

    @Synchronized
    private fun fresh() {
        val now = stamp()
        // An unchanged stamp skips the parse. An edit by another instance changes the time or
        // length and forces a reload.
        if (now == readStamp) return
        val p = Properties()
        try {
            if (file.isFile) file.inputStream().use { p.load(it) }
        } catch (e: Exception) {
            // keep the current values on a failed read
            return
        }
        // Swap in the new values only after a complete load, so a read error never leaves a
        // partial set.
        props.clear()
        props.putAll(p)
        readStamp = now
    }

    // Send JVM temp + PDFBox font cache into our data folder
    fun init() {
        tmp.mkdirs()
        // Must run before anything reads java.io.tmpdir. Code that already read it keeps the old
        // folder.
        System.setProperty("java.io.tmpdir", tmp.absolutePath)
        System.setProperty("pdfbox.fontcache", tmp.absolutePath)
    }

    @Synchronized fun get(key: String): String? { fresh(); return props.getProperty(key) }
    fun get(key: String, def: String): String = get(key) ?: def

    // read–modify–write as one unit, so two windows saving at once
    // cannot lose each other's keys
    @Synchronized
    fun put(key: String, value: String?) {
        // Reload first so keys another instance wrote since our last read are kept in what we
        // store.
        fresh()
        if (value == null) props.remove(key) else props.setProperty(key, value)
        try {
            data.mkdirs()
            // pid-tagged so two app instances never share a temp name
            val tmp = File(data, "settings.properties.${ProcessHandle.current().pid()}.tmp")
            tmp.outputStream().use { props.store(it, "Word Editor") }
            try {
                Files.move(
                    tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: Exception) {
                // atomic move failed; fall back to a plain overwrite
                tmp.delete()
                file.outputStream().use { props.store(it, "Word Editor") }
            }
            // Record our own write so the next get does not reparse the file just written.
            readStamp = stamp()
        } catch (e: Exception) {
            // settings are best-effort; never crash the editor over them
        }
    }
}
