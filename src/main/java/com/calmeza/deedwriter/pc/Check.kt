package com.calmeza.deedwriter.pc

import java.io.File
import kotlin.system.exitProcess

/**
 * `--check`: the program's own checks of its windows, run against a scratch data folder
 * (-Dwordeditor.data=DIR). Each prints its PASS or FAIL line and exits 0 or 1.
 */
object Check {
    private const val USAGE = """usage: --check templates OUT
       --check keys DOCX OUT           (a document of two pages or more, with tables)
       --check linespacing OUT
       --check paste TARGET.docx OUT SAMPLE-FOLDER...   (each with "Embed Source.bin" and "#13.bin",
                                                         or p.docx and plain.txt)
       --check paste-live              (what Word left on the clipboard)"""

    fun main(args: List<String>) {
        val a = args.map { File(it) }
        when {
            args.size == 2 && args[0] == "templates" -> TemplateCheck.run(a[1])
            args.size == 3 && args[0] == "keys" -> TemplateCheck.keys(a[1], a[2])
            args.size == 2 && args[0] == "linespacing" -> TemplateCheck.lineSpacing(a[1])
            args.size >= 4 && args[0] == "paste" -> WordPasteCheck.run(a[1], a[2], a.drop(3))
            args.size == 1 && args[0] == "paste-live" -> WordPasteCheck.live()
            else -> {
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
    }
}
