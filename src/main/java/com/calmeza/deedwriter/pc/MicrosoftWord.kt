/*
 * Finds Word's executable through registry lookups on Windows, or launches it with open -a on
 * macOS, and starts it on a document with its output discarded.
 */
package com.calmeza.deedwriter.pc

import java.io.File
import java.io.IOException

/** Finds and opens Microsoft Word on Windows and macOS. */
object MicrosoftWord {
  private val WINDOWS_KEYS =
    listOf(
      """HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\App Paths\Winword.exe""",
      """HKLM\SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\App Paths\Winword.exe""",
      """HKCU\Software\Microsoft\Windows\CurrentVersion\App Paths\Winword.exe""",
      """HKCR\Word.Document.12\shell\Open\command""")

  /**
   * Captures the path up to winword.exe after the value type, skipping an opening quote, so
   * command values with trailing arguments still give the bare path.
   */
  private val EXE = Regex("""REG_\w+\s+"?([^"]*?winword\.exe)""", RegexOption.IGNORE_CASE)

  private const val NOT_INSTALLED = "Microsoft Word was not found on this computer."

  /**
   * Tries the keys in order and returns the first path that names an existing file, or null.
   */
  fun find(): File? = WINDOWS_KEYS.asSequence()
    .mapNotNull { Registration.query(it, null) }
    .mapNotNull { EXE.find(it)?.groupValues?.get(1) }
    .map { File(it) }
    .firstOrNull { it.isFile }

  fun open(doc: File) {
    if (Platform.isMac) {
      val p = discardOutput(ProcessBuilder("open", "-a", "Microsoft Word", doc.absolutePath)).start()
      if (p.waitFor() != 0) throw IOException(NOT_INSTALLED)
      return
    }

    val exe = find() ?: throw IOException(NOT_INSTALLED)
    discardOutput(ProcessBuilder(exe.path, doc.absolutePath).directory(exe.parentFile)).start()
  }

  private fun discardOutput(builder: ProcessBuilder) = builder
    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
    .redirectError(ProcessBuilder.Redirect.DISCARD)
}
