package com.calmeza.deedwriter.pc

import kotlin.system.exitProcess

/**
 * `--check`: the program's own checks of its windows, run against a scratch data folder.
 */
object Check {
    private const val USAGE = """usage: --check templates OUT
       --check keys DOCX OUT
       --check linespacing OUT
       --check paste TARGET.docx OUT SAMPLE-FOLDER...
       --check paste-live"""

    fun main(args: List<String>) {
        System.err.println(USAGE)
        exitProcess(2)
    }
}
