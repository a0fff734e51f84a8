/*
 * Callable that hands a chosen file to the window's openRecent.
 */
package com.calmeza.deedwriter.pc

import java.io.File

class OpenRecentReference(private val window: ExcelWindow) : (File) -> Unit {
    override fun invoke(f: File) { window.openRecent(f) }
}
