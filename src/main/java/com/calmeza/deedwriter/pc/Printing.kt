package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedLayout.Page
import com.calmeza.grafics.doc.DeedLayout.Sheet
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.print.Book
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.File
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Chromaticity
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.Destination
import javax.print.attribute.standard.DialogTypeSelection
import javax.print.attribute.standard.JobName
import javax.print.attribute.standard.Media
import javax.print.attribute.standard.MediaSize
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.OrientationRequested
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Printing via `javax.print`: lists the installed print services, sets page
 * size / colour / copies / orientation, optionally runs the OS-native print
 * dialog, and can spool the job to a file.
 */
object Printing {

    fun services(): List<PrintService> =
        PrintServiceLookup.lookupPrintServices(null, null).toList()

    fun defaultService(): PrintService? = PrintServiceLookup.lookupDefaultPrintService()

    fun colourSupported(service: PrintService): Boolean = try {
        val v = service.getSupportedAttributeValues(Chromaticity::class.java, null, null)
        // The supported values may come back as an array or a single value. Any exception from the
        // service counts as no colour.
        if (v is Array<*>) v.contains(Chromaticity.COLOR) else v == Chromaticity.COLOR
    } catch (e: Exception) {
        false
    }

    /** The printer-vocabulary name for a physical size in points ([short, long]
     *  sheet dimensions), so the job carries the exact size rather than "A4". */
    fun mediaFor(service: PrintService, wPt: Float, hPt: Float): MediaSizeName? {
        val supported = try {
            // A non-array result or a failed lookup yields null, and print then adds no media
            // attribute.
            service.getSupportedAttributeValues(Media::class.java, null, null) as? Array<*> ?: return null
        } catch (e: Exception) {
            return null
        }
        // Both sizes are compared short side to short side, so one media name fits either
        // orientation. For example, 595×842 pt is 8.26×11.69 in, within 0.04 in of A4.
        val wIn = min(wPt, hPt) / Render.INCH_PT
        val hIn = max(wPt, hPt) / Render.INCH_PT
        for (m in supported) {
            if (m is MediaSizeName) {
                val ms = MediaSize.getMediaSizeForName(m) ?: continue
                val w = ms.getX(MediaSize.INCH)
                val h = ms.getY(MediaSize.INCH)
                if (abs(w - wIn) < 0.04f && abs(h - hIn) < 0.04f) return m
            }
        }
        return null
    }

    /** Landscape when the sheet is wider than tall. */
    fun isLandscape(sheet: Sheet): Boolean = sheet.widthPt > sheet.heightPt

    private class PagePrintable(private val page: Page) : Printable {
        override fun print(g: Graphics, pf: PageFormat, pageIndex: Int): Int {
            val g2 = g as Graphics2D
            Render.hints(g2, false)
            Render.drawPage(g2, page)
            // The Book gives each appended page its own Printable, so pageIndex needs no check.
            return Printable.PAGE_EXISTS
        }
    }

    private fun orientationOf(sheet: Sheet): OrientationRequested =
        if (isLandscape(sheet)) OrientationRequested.LANDSCAPE else OrientationRequested.PORTRAIT

    private fun book(sheet: Sheet, pages: List<Int>): Book {
        // The paper is always portrait-normalised; the page format carries the orientation.
        val w = min(sheet.widthPt, sheet.heightPt)
        val h = max(sheet.widthPt, sheet.heightPt)
        val paper = Paper().apply {
            setSize(w.toDouble(), h.toDouble())
            // With zero margins, page coordinates map directly onto the paper.
            setImageableArea(0.0, 0.0, w.toDouble(), h.toDouble())
        }
        val pf = PageFormat().apply {
            this.paper = paper
            orientation = if (isLandscape(sheet)) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
        }
        return Book().apply {
            for (i in pages) {
                // Out-of-range indices are skipped, so the book can be shorter than the list.
                // Repeated indices append the page again, and copies rely on that.
                val p = sheet.pages.getOrNull(i) ?: continue
                append(PagePrintable(p), pf)
            }
        }
    }

    private fun job(sheet: Sheet, pages: List<Int>, name: String): PrinterJob =
        PrinterJob.getPrinterJob().apply {
            jobName = name
            setPageable(book(sheet, pages))
        }

    /** Page print order for [copies] and collate: collated (or single-page)
     *  output is the whole sequence repeated; uncollated multi-page sequences
     *  group the copies per page. */
    fun sheetOrder(pages: List<Int>, copies: Int, collate: Boolean): List<Int> {
        // Zero or negative copies still print once, and more than 99 are capped.
        val n = copies.coerceIn(1, 99)
        // For pages [0, 1] and 2 copies, uncollated output is 0,0,1,1 and collated output is
        // 0,1,0,1.
        return if (!collate && pages.size >= 2) pages.flatMap { p -> List(n) { p } }
        else List(n) { pages }.flatten()
    }

    /** Print [pages] of [sheet] to [service] at [copies], spooling to [toFile] when given. */
    fun print(
        service: PrintService, sheet: Sheet, pages: List<Int>, copies: Int,
        name: String, toFile: File? = null,
        colour: Boolean = true, collate: Boolean = true,
    ) {
        val n = copies.coerceIn(1, 99)
        val job = job(sheet, sheetOrder(pages, n, collate), name)
        job.printService = service
        val attrs = HashPrintRequestAttributeSet().apply {
            // Copies are carried in the page order (above), not by the spooler.
            add(Copies(1))
            add(orientationOf(sheet))
            add(JobName(name, null))
            if (service.isAttributeCategorySupported(Chromaticity::class.java)) {
                // Colour is requested only when the caller asks for it and the service reports
                // support; otherwise monochrome.
                add(if (colour && colourSupported(service)) Chromaticity.COLOR else Chromaticity.MONOCHROME)
            }
            mediaFor(service, sheet.widthPt, sheet.heightPt)?.let { add(it) }
            // Destination makes the spooler write the job to this file instead of the printer.
            if (toFile != null) add(Destination(toFile.toURI()))
        }
        job.print(attrs)
    }

    /**
     * Print with the **OS-native** dialog. When the orientation chosen in the
     * dialog differs from the sheet's, [turn] supplies the sheet laid out for
     * the chosen one. Returns false if cancelled.
     */
    fun printWithWindowsDialog(
        service: PrintService?, sheet: Sheet, name: String,
        turn: (landscape: Boolean) -> Sheet,
    ): Boolean {
        val job = job(sheet, sheet.pages.indices.toList(), name)
        if (service != null) {
            try {
                // If the job rejects this service, the dialog opens on the job's current printer
                // instead.
                job.printService = service
            } catch (e: Exception) {
            }
        }
        val attrs = HashPrintRequestAttributeSet().apply {
            add(DialogTypeSelection.NATIVE)
            add(JobName(name, null))
            add(orientationOf(sheet))
        }
        // The dialog writes the user's choices back into attrs, so the orientation is read
        // afterwards.
        if (!job.printDialog(attrs)) return false
        val asked = attrs.get(OrientationRequested::class.java)
        val wide = asked == OrientationRequested.LANDSCAPE || asked == OrientationRequested.REVERSE_LANDSCAPE
        // A null orientation leaves the existing layout in place.
        if (asked != null && wide != isLandscape(sheet)) {
            val turned = turn(wide)
            // The book is rebuilt from all pages of the turned sheet. Other dialog choices stay in
            // attrs.
            job.setPageable(book(turned, turned.pages.indices.toList()))
        }
        job.print(attrs)
        return true
    }

}
