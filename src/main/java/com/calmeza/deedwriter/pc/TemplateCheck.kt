package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.RichClip
import com.calmeza.grafics.doc.TextFace
import java.awt.Component
import java.awt.Frame
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.system.exitProcess

/**
 * Headless checks that drive real windows through real Swing dispatch. Run it against a scratch
 * data folder (-Dwordeditor.data=...), since it writes settings and templates there.
 */
object TemplateCheck {
    /**
     * Every check's outcome ends up in this count, which decides the exit code.
     */
    private var fails = 0
    private fun expect(what: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        println((if (ok) "  ok    " else "  FAIL  ") + what + (if (!ok && detail.isNotEmpty()) "   [$detail]" else ""))
    }

    /**
     * invokeAndWait blocks until the block finishes on the event thread; calling it from that
     * thread throws.
     */
    private fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    private fun scratchData(): Boolean {
        if (System.getProperty("wordeditor.data").isNullOrBlank()) {
            println("FAIL  run it with -Dwordeditor.data=<a scratch folder>: it writes settings and templates there")
            // Exits before any window can write settings, so this never returns false.
            exitProcess(2)
        }
        return true
    }

    private var themed = false

    /** A window parked off screen. */
    private fun window(input: File?, w: Int = 1180, h: Int = 900): DeedWindow {
        // Assigned inside invokeAndWait, which returns only after the block has run, so win is set
        // before it is returned.
        lateinit var win: DeedWindow
        edt {
            // The theme is installed once for the whole run.
            if (!themed) {
                Theme.install()
                themed = true
            }
            win = DeedWindow()
            // A non-focusable window cannot take keyboard focus.
            win.focusableWindowState = false
            win.setSize(w, h)
            win.setLocation(-30000, -30000)
            win.start(input)
            win.setLocation(-30000, -30000)   // park it off screen again after start()
        }
        Thread.sleep(300)
        return win
    }

    /** The document's text, one line per block. */
    private fun text(d: DeedDoc.Doc): String = d.blocks.joinToString("\n") { blockText(it) }

    /** The built-in form's text, one line per part; with [trailing], a closing table adds a final "\n". */
    private fun formText(name: String, trailing: Boolean = true): String {
        val clip = RichClip.document(Templates.bytes(name)!!)!!
        // Parts "A", "B" and a closing table give "A\nB\nT\n"; without a closing table, "A\nB".
        return clip.parts.joinToString("\n", postfix = if (trailing && clip.parts.last().table != null) "\n" else "") { partText(it) }
    }

    /**
     * Matches by identity, not equality; gives -1 when no page holds the run.
     */
    private fun pageOf(w: DeedWindow, run: DeedDoc.Run) =
        w.testSheet.sheet.pages.indexOfFirst { pg -> pg.pieces.any { it.run === run } }

// Checks the built-in templates: their menus, adding them to documents, and making one's own.
    fun run(out: File) {
        scratchData()
        out.mkdirs()
        // With no kept templates left from an earlier run, Petition starts with none of its own,
        // and the make and undo checks below begin from the built-ins.
        Templates.folder.deleteRecursively()
        println("Template check")

        val all = Templates.NAMES
        // The order ignores case, so "Petition" comes before "PRA Contract" ('e' before 'r'). A
        // case-sensitive sort would put "PRA" first, because 'R' sorts before 'e'.
        expect("17 forms, alphabetical: " + all.joinToString(" · "),
            all.size == 17 &&
                all == all.sortedWith(String.CASE_INSENSITIVE_ORDER) &&
                all.first() == "Acknowledgment Receipt" &&
                all.indexOf("Affidavit (OATH)") < all.indexOf("Affidavit DAR (Buyer/Donee)") &&
                all.indexOf("Deed of Partition") + 1 == all.indexOf("Deed of Sale") &&
                all.indexOf("Extrajudicial Settlement of Estate") + 1 == all.indexOf("Letter Head") &&
                all.indexOf("Letter Head") + 1 == all.indexOf("Petition") &&
                all.indexOf("Petition") + 1 == all.indexOf("PRA Contract") &&
                all.indexOf("PRA Contract") + 1 == all.indexOf("Request for Payment") &&
                all.indexOf("Request for Payment") + 1 == all.indexOf("Service Quotation") &&
                all.indexOf("Service Quotation") + 1 == all.indexOf("Special Power of Attorney") &&
                all.indexOf("Special Power of Attorney") < all.indexOf("Special Power of Attorney (Process)"))
        for (n in all) {
            // A missing built-in form gives null, and the check fails instead of throwing.
            val f = Templates.builtIn(n)?.let { RichClip.document(it) }
            expect(
                "$n: in the app, and reads as a form (${f?.parts?.size} parts, " +
                    "starts \"${formText(n).take(30).trim()}\")",
                f != null,
            )
        }

        // The Template icon's menu lists them.
        val w = window(null)
        Thread.sleep(2200)
        val items = popupItems(w)
        val t = all.size
        // The cast throws if one of the first t entries is not a menu item, which ends the run
        // instead of counting a failure.
        val fms = items.take(t).map { (it as JMenuItem).text }
        val menuOk = fms == all && items.getOrNull(t) is JPopupMenu.Separator &&
            (items.getOrNull(t + 1) as? JMenu)?.text == "Make this document the template for" &&
            items.size == t + 2
        expect("the Template icon's menu: the ${all.size} forms, then a line, then " +
                "Make this document the template for", menuOk, items.joinToString(" | ") { menuItemLabel(it) })
        run {
            val subs = (items.getOrNull(t + 1) as? JMenu)
                ?.let { m -> (0 until m.itemCount).map { i -> m.getItem(i).text } }
            expect("…its submenu lists the ${all.size}", subs == all)
        }
        // The Templates menu is on the menu bar, too, right after File, and its listener
        // builds its list; check both without popping the popup up.
        edt {
            val mb = w.jMenuBar
            val fileOk = mb.getMenu(0)?.text == "File" && mb.getMenu(1) === w.testTemplatesMenu &&
                w.testTemplatesMenu.text == "Templates"
            expect("Templates on the menu bar, right after File", fileOk,
                (0 until mb.menuCount).joinToString { i -> "${mb.getMenu(i)?.text}" })
            // Calling the listener directly builds the menu's items, which otherwise only appear
            // when the menu is opened on screen.
            w.testTemplatesMenu.menuListeners.forEach { it.menuSelected(MenuEvent(w.testTemplatesMenu)) }
            expect("…the same ${all.size}", (0 until all.size).map { w.testTemplatesMenu.getItem(it)?.text } == all)
            // The T sits right after the Word button.
            val bar = w.testToolbar
            val buttons = bar.components.filterIsInstance<JButton>()
            val tIdx = bar.components.indexOf(w.testTemplateT)
            // This gives -1 when no button carries that action name.
            val wIdx = bar.components.indexOfFirst {
                (it as? JButton)?.action?.getValue(Action.NAME) == "Open in Microsoft Word"
            }
            expect("the T icon is right after the Word icon", tIdx >= 0 && tIdx == wIdx + 1,
                "T at $tIdx, W at $wIdx")
            // At 1180 wide, nothing may fall off the bar's right edge.
            w.extendedState = Frame.NORMAL
            w.setSize(1180, 860)
            w.validate()
        }
        // The resize is measured in a later EDT call, after this pause, so the bar has been laid
        // out at 1180 wide.
        Thread.sleep(300)
        edt {
            val bar = w.testToolbar
            val last = bar.components.last()
            expect("1180 wide: nothing falls off the bar (${last.x + last.width} of ${bar.width})",
                last.x + last.width <= bar.width, "${last.x + last.width} of ${bar.width}")
            // Only the top 120 pixels of the window are captured, where the menu bar and toolbar
            // sit.
            val bi = BufferedImage(w.rootPane.width, 120, BufferedImage.TYPE_INT_RGB)
            val g = bi.createGraphics()
            w.rootPane.paint(g)
            g.dispose()
            ImageIO.write(bi, "png", File(out, "bar-1180.png"))
            // A shot of the menu itself.
            val pm = w.templatePopup()
            // The popup is never shown, so it has no size until set by hand, and a zero width or
            // height would make the BufferedImage constructor throw.
            pm.setSize(pm.preferredSize); pm.doLayout()
            val mi = BufferedImage(pm.width, pm.height, BufferedImage.TYPE_INT_RGB)
            val g2 = mi.createGraphics()
            // printAll paints the popup even though it is not on screen.
            pm.printAll(g2)
            g2.dispose()
            ImageIO.write(mi, "png", File(out, "template-menu.png"))
        }

        // First in an empty document: title page top, text exact, styling intact.
        val deedText = formText("Deed of Sale")
        edt { w.addTemplate("Deed of Sale") }
        Thread.sleep(200)
        edt {
            val d = w.testDoc!!
            expect("Deed of Sale into a blank document: on its first page, no page break",
                !d.blocks.any { it is DeedDoc.PageBreak } &&
                    text(d).startsWith("DEED OF ABSOLUTE SALE"), text(d).take(40))
            expect("…the form's text, all of it",
                text(d) == deedText,
                "${text(d).length} vs ${deedText.length} chars")
            val title = d.blocks.first() as DeedDoc.Para
            expect("…its title centred and bold, as the form has it",
                title.align == "center" && title.runs.filter { it.text.isNotBlank() }
                    .all { it.bold })
            val form = DocFiles.open(Templates.bytes("Deed of Sale")!!)!!.doc
            val formTables = form.blocks.count { it is DeedDoc.Table }
            expect("…its tables ($formTables)",
                d.blocks.count { it is DeedDoc.Table } == formTables)
            expect("…the window takes its name, so Save offers \"Deed of Sale.docx\"",
                w.testDocName == "Deed of Sale" && w.testDirty, w.testDocName)
            expect("…the caret on its first line",
                w.testSheet.caretRun?.let { d.paraOf(it) } === title)
            expect("…and the status line says so",
                w.testStatus.startsWith("Added the template Deed of Sale"), w.testStatus)
        }
        // Page indices are zero-based, so the next form should start at index deedPages. For
        // example, a deed on three pages (0 to 2) puts the next title at index 3, shown as page 4.
        var deedPages = 0
        edt { deedPages = w.testSheet.sheet.pages.size }

        // A second whose first line has Word's page break before it: it starts the page
        // after the deed's last, with no page break of its own.
        edt { w.addTemplate("Special Power of Attorney (Process)") }
        Thread.sleep(200)
        edt {
            val d = w.testDoc!!
            val spa = d.blocks.filterIsInstance<DeedDoc.Para>()
                .first { it.plainText().startsWith("SPECIAL POWER OF ATTORNEY") }
            expect("SPA (Process) after it: its first line starts a page (Word's page break " +
                    "before), no page break of its own",
                spa.pageBreakBefore && !d.blocks.any { it is DeedDoc.PageBreak } &&
                    d.blocks.count { it is DeedDoc.Para && it.pageBreakBefore } == 1)
            val spaPage = pageOf(w, spa.runs.first { it.text.isNotBlank() })
            expect("…its title at the top of the page after the deed's last ($deedPages)",
                spaPage == deedPages, "page ${spaPage + 1}")
            expect("…the caret there, the status line saying which page",
                w.testSheet.caretRun?.let { d.paraOf(it) } === spa &&
                    w.testStatus.contains("from page ${deedPages + 1}"), w.testStatus)
            val acts = d.blocks.filterIsInstance<DeedDoc.Para>()
                .filter { it.plainText().startsWith("To ") }
            expect("…its acts still a numbered list (${acts.size})",
                acts.isNotEmpty() && acts.all { it.numId != null } &&
                    acts.map { it.numId }.toSet().size == 1,
                acts.joinToString { actLabel(it) })
            expect("…and the deed before it untouched",
                text(d).startsWith(formText("Deed of Sale", false) + "\nSPECIAL POWER OF ATTORNEY"))
        }
        // That was one undoable edit: one Undo takes it out, page break and all.
        edt { w.testUndo() }
        edt {
            expect("one Undo takes the SPA out, page break and all", text(w.testDoc!!) == deedText,
                "${text(w.testDoc!!).length}")
        }

        // After the deed: Request for Payment starts on the next page, and its banner,
        // at the top margin, opens it.
        edt { w.addTemplate("Request for Payment") }
        Thread.sleep(200)
        edt {
            val d = w.testDoc!!
            // This gives -1 when there is no picture. Then getOrNull returns null and the check
            // fails instead of throwing.
            val bi = d.blocks.indexOfFirst { it is DeedDoc.Picture }
            // Word's page break before, on an empty 1-point line just above the banner.
            val spacer = d.blocks.getOrNull(bi - 1) as? DeedDoc.Para
            val sh = w.testSheet.sheet
            val pic = sh.pages.getOrNull(deedPages)?.pictures?.firstOrNull()
            expect("Request for Payment after the deed: its page starts on an empty 1-pt " +
                    "line (Word's page break before), then the banner",
                spacer != null && spacer.pageBreakBefore &&
                    spacer.runs.all { it.text.isEmpty() && it.sizeHalfPt == 2 } &&
                    d.blocks.none { it is DeedDoc.PageBreak },
                "${spacer?.pageBreakBefore} ${spacer?.runs?.map { it.sizeHalfPt }}")
            expect("…the banner at the top of page ${deedPages + 1}, the form on that one page",
                pic != null && pic.top <= sh.marginsPt[1] + 2f &&
                    sh.pages.size == deedPages + 1,
                "banner at ${pic?.top} pt, ${sh.pages.size} pages")
            expect("…the caret on the line after the banner",
                w.testSheet.caretRun?.let { d.paraOf(it) } === d.blocks.getOrNull(bi + 1))
            expect("…and the deed before it untouched",
                text(d).startsWith(formText("Deed of Sale", false) + "\n\n\n\nREQUEST FOR PAYMENT"),
                text(d).substring(formText("Deed of Sale", false).length).take(40))
        }
        edt { w.testUndo() }
        edt { expect("…one Undo takes it out, banner and all",
            text(w.testDoc!!) == deedText && w.testDoc!!.blocks.none { it is DeedDoc.Picture }) }

        // The letterhead forms start with their banner: into an empty document it is the first thing
        // on the first page (top margin, no line above it), the caret on the line after, on a page
        // of its own.
        for (lh in listOf("Letter Head", "Request for Payment", "Service Quotation")) {
            // A new window for each form, so its banner is the document's first block.
            val wl = window(null)
            edt { wl.addTemplate(lh) }
            Thread.sleep(200)
            edt {
                val d = wl.testDoc!!
                val sh = wl.testSheet.sheet
                val pic = sh.pages.firstOrNull()?.pictures?.firstOrNull()
                expect("$lh into a blank document: the banner first, at the top margin, no line above it",
                    d.blocks.first() is DeedDoc.Picture &&
                        pic != null && pic.top <= sh.marginsPt[1] + 0.5f,
                    "${d.blocks.first()::class.simpleName}, banner at ${pic?.top} pt, margin ${sh.marginsPt[1]}")
                expect("…one page, the banner across the text (${pic?.width} pt)",
                    sh.pages.size == 1 && (pic?.width ?: 0f) > 400f, "${sh.pages.size} pages")
                expect("…the caret on the line after the banner",
                    wl.testSheet.caretRun?.let { d.paraOf(it) } === d.blocks.getOrNull(1))
                expect("…the window takes its name", wl.testDocName == lh && wl.testDirty, wl.testDocName)
                expect("…signed by the engineer", d.blocks.any {
                    it is DeedDoc.Para && it.plainText().startsWith("ARNEL P. MARQUEZ") && it.runs.first().bold })
            }
            edt { wl.dispose() }
        }

        // Every form into one: each at the top of a page of its own, in the
        // menu's order, with its tables and its banner; then saved and opened again.
        val allForms = window(null)
        // Each form is added in its own EDT call.
        all.forEach { n -> edt { allForms.addTemplate(n) } }
        Thread.sleep(300)
        edt {
            val d = allForms.testDoc!!
            // The paragraphs that start a page (Word's page break before), and the page breaks
            // the forms bring of their own.
            val starts = d.blocks.withIndex()
                .filter { (it.value as? DeedDoc.Para)?.pageBreakBefore == true }.map { it.index - 1 }
            val ownBreaks = all.sumOf { n ->
                RichClip.document(Templates.bytes(n)!!)!!.parts.count { it.block is DeedDoc.PageBreak } }
            val breaks = d.blocks.count { it is DeedDoc.PageBreak }
            // Only one page-starting paragraph is allowed per form after the first. Any more from
            // inside a form would break this count.
            expect("all ${all.size} in one document: the ${all.size - 1} after the first each " +
                "start a page; the forms' own page breaks ($ownBreaks) kept, no more",
                starts.size == all.size - 1 && breaks == ownBreaks, "${starts.size} starts, $breaks page breaks")
            // Where each form starts, and on what page, against the pages the forms before it reach.
            var lastPage = -1
            var inOrder = true
            val starting = listOf(0) + starts.map { it + 1 }
            for ((k, s) in starting.withIndex()) {
                // A form with no non-blank run gets -1, and -1 is never greater than lastPage, so
                // such a form counts as out of order.
                val pageOfForm = d.blocks.drop(s).firstNotNullOfOrNull { b ->
                    (b as? DeedDoc.Para)?.runs?.firstOrNull { it.text.isNotBlank() } }
                    ?.let { pageOf(allForms, it) } ?: -1
                // A form must start strictly after every page the forms before it reach. Starting
                // on a page they end on counts as out of order.
                if (pageOfForm <= lastPage) {
                    inOrder = false
                    println("        ${all[k]} starts on page ${pageOfForm + 1}, after page ${lastPage + 1}")
                }
                lastPage = maxOf(lastPage, pageOfForm)
                // The deepest page its paragraphs reach, so the next form is judged against where
                // this one ends.
                val end = if (k < starts.size) starts[k] else d.blocks.size
                for (b in d.blocks.subList(s, end)) {
                    (b as? DeedDoc.Para)?.runs?.lastOrNull { it.text.isNotBlank() }?.let {
                        lastPage = maxOf(lastPage, pageOf(allForms, it)) }
                }
            }
            expect("…each starts at the top of a page of its own, after the one before", inOrder)
            // The banners: the three letterhead forms open with one.
            val banner = all.filter {
                // first() throws if a form has no parts.
                RichClip.document(Templates.bytes(it)!!)!!.parts.first().block is DeedDoc.Picture }
            expect("…the letterhead forms open with the banner: ${banner.joinToString()}",
                banner == listOf("Letter Head", "Request for Payment", "Service Quotation"))
            // The text itself, in the menu's order.
            val exact = all.withIndex().joinToString("\n") { formEntry(banner, it) } +
                (if (formText(all.last()) != formText(all.last(), false)) "\n" else "")
            expect("…and holds the ${all.size} forms' text, in the menu's order",
                text(d) == exact, "${text(d).length} vs ${exact.length}")
            expect("…the three banners", d.blocks.count { it is DeedDoc.Picture } == 3)
            // The tables: only the quotation's services keep lines of their own.
            val tables = d.blocks.filterIsInstance<DeedDoc.Table>()
            val ruled = tables.filter { it.hasBorders }
            expect("…their tables with no lines: the ones Word's Table Grid boxed (Vendor | " +
                    "Vendor, Affiant | Affiant) too; only the quotation's services ruled",
                ruled.size == 1 && ruled.all { ownLines(it) } && tables.size >= 20,
                ruled.joinToString { tableLabel(it) })
            // No page of the layout is blank.
            val allPages = allForms.testSheet.sheet.pages
            // A page with no pieces at all also counts as blank.
            val blanksOnAll = allPages.indices.filter { i -> allPages[i].pieces.all { it.text.isBlank() } }
            expect("…on ${allPages.size} pages, none of them blank",
                blanksOnAll.isEmpty(), "blank: ${blanksOnAll.map { it + 1 }}")
            // Saved for the reopen check below.
            allForms.testSave(File(out, "all forms.docx"))
        }
        // Again with page numbers on, then undone.
        edt { if (!allForms.testPageNumberItem.isSelected) allForms.testPageNumberItem.doClick() }
        Thread.sleep(200)
        edt {
            val pages = allForms.testSheet.sheet.pages
            val blank = pages.indices.filter { i -> pages[i].pieces.all { it.text.isBlank() } }
            expect("…and with page numbers on: ${pages.size} pages, none blank",
                blank.isEmpty(), "blank: ${blank.map { it + 1 }}")
            // The Undo reverses the page-number change before the text is read for comparison with
            // the reopened file.
            allForms.testUndo()
        }
        val back = DocFiles.open(File(out, "all forms.docx").readBytes())!!.doc
        var shown = ""
        // This is read after that Undo, so it is the same document that was saved.
        edt { shown = text(allForms.testDoc!!) }
        val tables = back.blocks.filterIsInstance<DeedDoc.Table>()
        expect("saved and opened again: the same, its tables still with no lines but the " +
                "quotation's, the three banners",
            text(back) == shown &&
                tables.count { it.hasBorders } == 1 &&
                back.blocks.filterIsInstance<DeedDoc.Picture>().let { p ->
                    p.size == 3 && p.all { back.media[it.key] != null } })

        // Make this document the template for > Petition, the question answered by the check.
        allForms.testAsk = { alwaysTrue(it) }
        edt {
            val make = allForms.templatePopup().components.filterIsInstance<JMenu>()
                .first { it.text == "Make this document the template for" }
            (0 until make.itemCount).map { make.getItem(it) }
                .first { it.text == "Petition" }.doClick()
        }
        expect("Make this document the template for > Petition: kept in ${Templates.folder}",
            Templates.hasOwn("Petition"))
        val after = popupItems(allForms)
        val yoursOffered = after.filterIsInstance<JMenuItem>().any { it.text == "Petition   (yours)" } &&
            after.filterIsInstance<JMenu>().any { it.text == "Use Word Editor's own template again for" &&
                it.itemCount == 1 && it.getItem(0).text == "Petition" }
        expect("…the menu marks it yours, and offers Word Editor's own again", yoursOffered, after.joinToString(" | ") { menuItemLabel(it) })
        // Another document: Template > Petition now adds yours.
        val other = window(null)
        edt { other.addTemplate("Petition") }
        edt {
            // Either result passes: the kept template's text without its trailing newlines, or a
            // document that starts with the first form.
            val ok = text(other.testDoc!!) == shown.trimEnd('\n') ||
                text(other.testDoc!!).startsWith(formText("Acknowledgment Receipt"))
            expect("…and Template > Petition adds yours (here, all the forms)", ok,
                text(other.testDoc!!).take(40))
        }
        // …and Word Editor's own again: yours is moved aside, into old.
        other.testAsk = { alwaysTrue(it) }
        edt {
            val again = other.templatePopup().components.filterIsInstance<JMenu>()
                .first { it.text == "Use Word Editor's own template again for" }
            again.getItem(0).doClick()
        }
        // The replaced template goes into the "old" subfolder under a name starting "Petition ",
        // and is not deleted.
        val movedAside = !Templates.hasOwn("Petition") &&
            File(Templates.folder, "old").listFiles()?.any { it.name.startsWith("Petition ") } == true
        expect("Use Word Editor's own template again: yours is moved aside, not deleted", movedAside)
        // Insert table: a new table, with no lines.
        edt {
            val d = other.testDoc!!
            // These are the tables present before the insert, so the new one is the table not in
            // this set.
            val tablesBefore = d.blocks.filterIsInstance<DeedDoc.Table>().toHashSet()
            other.testInsertTable(2, 3)
            val added = d.blocks.filterIsInstance<DeedDoc.Table>().firstOrNull { !tablesBefore.contains(it) }
            expect("Insert table: a 2 x 3 table with no lines",
                added.let { it != null && !it.hasBorders &&
                    it.rows.size == 2 && it.colWidths.size == 3 })
            expect("…the status line says how to rule it", other.testStatus.contains("Borders"), other.testStatus)
        }
        edt { listOf(w, allForms, other).forEach { it.dispose() } }

        // The exit code is 0 only when this count is zero, and 1 otherwise.
        val passed = fails == 0
        println(if (passed) "PASS  templates" else "FAIL  templates: $fails")
        exitProcess(if (passed) 0 else 1)
    }

    /**
     * Presses Page Down, Page Up, Down and Up in the test sheet and checks where the caret
     * ends up, then checks the font window's check-box mnemonics.
     */
    fun keys(input: File, out:File) {
        scratchData(); out.mkdirs()
        println("Keys check: ${input.name}")
        val w=window(input); val sp=w.testSheet
        // doClick toggles the item, so it is clicked only when page numbers are off. Clicking
        // while on would turn them off.
        edt{ if(!w.testPageNumberItem.isSelected) w.testPageNumberItem.doClick() }
        // Gives the sheet time to lay out again with page numbers before the pages are counted.
        Thread.sleep(200)
        var pages=0; edt{ pages=sp.sheet.pages.size }
        val tables=docOf(w).blocks.count{it is DeedDoc.Table}
        // Page Down needs at least two pages to have anywhere to go.
        expect("(the document has $pages pages, page numbers on, $tables tables)", pages>=2)

        // --- Page Down from page one to the end --------------------------------
        moveToStart(sp,w)
        val downSteps=walk(sp,w,"Page Down",{sp.testPageKey(1)},true,400)
        var endPage=-1; var lastLine=false
        edt{ lastLineState(sp,w).let{ endPage=it.endPage; lastLine=it.lastLine } }
        expect("Page Down: ${downSteps.size-1} presses, each one further on, to the last page",
            endPage==pages-1,"stopped on page ${endPage+1} of $pages")
        expect("…and the last line", lastLine)

        // --- Page Up all the way back ------------------------------------------
        val upSteps=walk(sp,w,"Page Up",{sp.testPageKey(-1)},false,400)
        // A null caret page becomes -1, which fails the check.
        var startPage=-1; edt{ startPage=sp.caretPageIndex()?:-1 }
        expect("Page Up: ${upSteps.size-1} presses back, each one further, to the first page",
            startPage==0,"stopped on page ${startPage+1}")

        // --- Page Down working from INSIDE each table --------------------------
        val allTables=docOf(w).blocks.filterIsInstance<DeedDoc.Table>()
        var stuck=0
        allTables.forEachIndexed { i,t ->
            val r=t.rows.first().cells.first().runs.firstOrNull() ?: return@forEachIndexed
            val a=Ref.LongRef(); val b=Ref.LongRef()
            edt{ measurePageDown(sp,r,a,b,w) }
            // The position after the key (b) must be beyond the position before it (a). Otherwise
            // the key counts as stuck.
            if (b.element<=a.element){ stuck++; println("        table ${i+1}: Page Down stayed")}
            edt{ measurePageUp(sp,t,r,a,b,w) }
            // Page Up will not go from a table that is the first block,
            // because there is nowhere before it to go.
            if (b.element>=a.element && docOf(w).blocks.indexOf(t)>0){ stuck++; println("        table ${i+1}: Page Up stayed")}
        }
        expect("Page Down / Up from inside each of the ${allTables.size} tables moves on",
            stuck==0,"${stuck} stuck")

        // --- The arrow keys do the same by LINE ---------------------------------
        moveToStart(sp,w)
        val lines=walk(sp,w,"Down",{sp.testLineKey(1)},true,20_000)
        edt{ endPage=sp.caretPageIndex()?:-1 }
        expect("Down: ${lines.size-1} lines, every one further on, to the last page — past every page number",
            endPage==pages-1,"stopped on page ${endPage+1} of $pages")
        val upLines=walk(sp,w,"Up",{sp.testLineKey(-1)},false,20_000)
        edt{ startPage=sp.caretPageIndex()?:-1 }
        expect("Up: ${upLines.size-1} lines back to the first page",
            startPage==0,"stopped on page ${startPage+1}")

        // Font window: the mnemonics.
        edt{
            val f=FontDialog(w,TextFace("Calibri",12,false,false,false,false,false,""),listOf("Calibri"),"Sample")
            val boxes=f.testBoxes
            val got=boxes.associate{ it.text to it.mnemonic }
            val ok = got["All caps"]== KeyEvent.VK_A && got["Strikethrough"]== KeyEvent.VK_K
                && got["Superscript"]== KeyEvent.VK_P && got["Subscript"]== KeyEvent.VK_B
            expect("Font window: All caps Alt+A, Strikethrough Alt+K, Superscript Alt+P, Subscript Alt+B",
                   ok, got.toString())
            // This throws if no box is labelled "All caps".
            val caps=boxes.first{it.text=="All caps"}
            caps.doClick(); expect("…pressing it ticks the box", caps.isSelected)
            f.dispose()
        }
        edt{ w.dispose() }
        // The exit status is 0 only when no check failed, and 1 otherwise.
        println(if(fails==0) "PASS  keys" else "FAIL  keys: $fails"); System.exit(if(fails==0)0 else 1) }

// The line spacing check: it builds a two-line title from the built-in deed form,
// runs the spacing cases through a deed window and checks the saved result.
    fun lineSpacing(out: File) {
        scratchData()
        out.mkdirs()
        println("Line spacing check")
        val form = Templates.builtIn("Deed of Partition") ?: error("no Deed of Partition form")
        val input = File(out, "two-line title.docx")
        ZipInputStream(form.inputStream()).use { zin ->
            ZipOutputStream(input.outputStream()).use { zout ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    var bytes = zin.readBytes()
                    if (e.name == "word/document.xml") {
                        var x = String(bytes)
                        // The tag may come with or without attributes; matching "<w:p " with the
                        // space keeps "<w:pPr>" out, and the earliest match is the first
                        // paragraph.
                        val start = listOf(x.indexOf("<w:p "), x.indexOf("<w:p>"))
                            .filter { it >= 0 }.minOrNull() ?: error("no paragraph")
                        val end = x.indexOf("</w:p>", start) + "</w:p>".length
                        val s = x.substring(start, end)
                        // 276 becomes 240 so both title lines start at Single: with the auto rule
                        // w:line counts 240ths of a line, so 240 is one line and 360 is 1.5 lines.
                        val title = s.replace("""w:line="276"""", """w:line="240"""")
                        val one = title.replace("DEED OF PARTITION WITH PETITION FOR ISSUANCE OF NEW TITLES",
                            "DEED OF CONSOLIDATION, PARTITION")
                        val two = title.replace("DEED OF PARTITION WITH PETITION FOR ISSUANCE OF NEW TITLES",
                            "AND PETITION FOR ISSUANCE OF NEW TITLES")
                        // The first paragraph is swapped for two copies, so blocks[0] and
                        // blocks[1] hold the two title lines.
                        x = x.substring(0, start) + one + two + x.substring(end)
                        bytes = x.toByteArray()
                    }
                    // Only the name is carried over, so the size and CRC come from the bytes
                    // written, which differ for the edited document.xml.
                    zout.putNextEntry(ZipEntry(e.name))
                    zout.write(bytes)
                    zout.closeEntry()
                }
            }
        }
        val w = window(input)
        // lateinit because both are set inside edt blocks.
        lateinit var t1: DeedDoc.Para
        lateinit var t2: DeedDoc.Para
        var gapWas = 0f
        // The fixture: two centred paragraphs, Single, 10 pt After.
        edt {
            val d = w.testDoc!!
            t1 = d.blocks[0] as DeedDoc.Para
            t2 = d.blocks[1] as DeedDoc.Para
            expect("the title: two centred paragraphs, Single, 10 pt After " +
                "(\"${t1.plainText()}\" / \"${t2.plainText()}\")",
                t1.plainText().startsWith("DEED OF CONSOLIDATION") && t2.plainText().startsWith("AND PETITION")
                    && t1.line == 240 && t1.lineRule == "auto" && t1.spaceAfter == 200 && t2.spaceAfter == 200,
                "line ${t1.line} after ${t1.spaceAfter}/${t2.spaceAfter}")
            // Taken before any change, this baseline gap is what the later steps compare against.
            gapWas = lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1)
            lineSpacingSelectBoth(t1, t2, w)
        }

        // Single on both selected titles, the values not touched.
        edt { w.testParagraph(lineSpacingSettings(t1, 240, "auto", touched = false)) }
        edt { lineSpacingExpectUnchanged(t1, t2, gapWas, w) }

        // Undo, then the same with the values touched.
        edt { w.testUndo() }
        edt {
            val d = w.testDoc!!
            // Both paragraphs are fetched again after the undo and reselected before the dialog is
            // applied.
            t1 = d.blocks[0] as DeedDoc.Para
            t2 = d.blocks[1] as DeedDoc.Para
            lineSpacingSelectBoth(t1, t2, w)
            w.testParagraph(lineSpacingSettings(t1, 240, "auto", touched = true))
        }
        var single = 0f
        edt { single = lineSpacingExpectSingle(t2, t1, gapWas, w) }
        edt { lineSpacingApplyDouble(w, t1, t2) }

        edt { lineSpacingExpectDouble(t2, t1, single, w) }
        edt { lineSpacingApplySingleAfter6pt(w, t1, t2) }
        edt {
            expect("Single with After 6 pt typed in the window: After 6 pt on both, as typed",
                t1.spaceAfter == 120 && t2.spaceAfter == 120 && t1.line == 240,
                "${t1.spaceAfter}/${t2.spaceAfter}")
        }
        // One paragraph at 1.5 lines keeps its own After.
        edt {
            val r = t2.runs.first { it.text.isNotBlank() }
            // A caret in a single paragraph makes the 1.5 lines setting apply to t2 alone.
            w.testSheet.setCaret(r, 2, t2)
            // The current After is passed on, so only the line spacing changes.
            w.testParagraph(lineSpacingSettings(t2, 360, "auto", touched = true, after = t2.spaceAfter))
        }
        edt {
            expect("one paragraph, 1.5 lines: its own After stays",
                t2.line == 360 && t2.spaceAfter == 120, "${t2.spaceAfter}")
        }

        // Save, reopen: the values hold.
        edt { w.testSave(File(out, "after.docx")) }
        // Read straight from the saved bytes, so the check sees the file and not the window's
        // document.
        val back = DocFiles.open(File(out, "after.docx").readBytes())!!.doc
        val b1 = back.blocks[0] as DeedDoc.Para
        val b2 = back.blocks[1] as DeedDoc.Para
        expect("saved and opened again: the same spacing",
            b1.line == 240 && b1.spaceAfter == 120 && b2.line == 360 && b2.spaceAfter == 120,
            "${b1.line}/${b1.spaceAfter} ${b2.line}/${b2.spaceAfter}")
        edt { w.dispose() }
        println(if (fails == 0) "PASS  linespacing" else "FAIL  linespacing: $fails")
        // A nonzero exit code reports the failures to whatever ran the check.
        exitProcess(if (fails == 0) 0 else 1)
    }

    private fun textOfRun(r: DeedDoc.Run): CharSequence = r.text
    private fun textOfCell(c: DeedDoc.Cell): CharSequence = c.runs.joinToString("") { textOfRun(it) }
    private fun textOfRow(r: DeedDoc.Row): CharSequence = r.cells.joinToString("\t") { textOfCell(it) }
    private fun blockText(b: DeedDoc.Block): CharSequence = when (b) {
        is DeedDoc.Para -> b.plainText()
        is DeedDoc.Table -> b.rows.joinToString("\n") { textOfRow(it) }
        is DeedDoc.PageBreak -> "\u000C"
        else -> ""
    }

    private fun partText(p: RichClip.Part): CharSequence = when {
        // A table part wins over any block. A block other than a page break contributes no text.
        p.table != null -> p.table!!.rows.joinToString("\n") { textOfRow(it) }
        p.block is DeedDoc.PageBreak -> "\u000C"
        p.block != null -> ""
        else -> p.runs.joinToString("") { textOfRun(it) }
    }
    private fun menuItemLabel(c: Component): CharSequence = (c as? JMenuItem)?.text ?: "—"
    private fun menuLabel(bar: JMenuBar, index: Int): CharSequence = bar.getMenu(index)?.text ?: "—"
    private fun actLabel(para: DeedDoc.Para): CharSequence = para.numId.toString()

    /** Form text of a line, preceded by a blank line when it is a banner entry other than the first line. */
    private fun formEntry(banner: List<String>, indexed: IndexedValue<String>): CharSequence {
        val (k, f) = indexed
        return (if (k > 0 && f in banner) "\n" else "") + formText(f, false)
    }

    /**
     * Throws on a table with no rows.
     */
    private fun ownLines(t: DeedDoc.Table): Boolean =
        t.rows.first().cells.firstOrNull()
            ?.let { cl -> cl.runs.joinToString("") { textOfRun(it) } } == "No."

    private fun shortCellText(c: DeedDoc.Cell): CharSequence = c.runs.joinToString("") { textOfRun(it) }.take(12)
    private fun tableLabel(t: DeedDoc.Table): CharSequence =
        t.rows.first().cells.joinToString("|") { shortCellText(it) }

    private fun alwaysTrue(s: String): Boolean = true

    private fun popupItems(win: DeedWindow): List<Component> {
        var got: List<Component> = emptyList()
        // The popup's components are read on the event thread and handed back through the captured
        // variable.
        edt { got = win.templatePopup().components.toList() }
        return got
    }

    private fun docOf(w: DeedWindow): DeedDoc.Doc = w.testDoc!!

    // Caret position as run index * 100000 + offset within that run.
    private fun caretPos(sp: SheetPanel, w: DeedWindow): Long {
        val ri = docOf(w).runs().indexOfFirst { it === sp.caretRun }
        // Orders positions by run, then offset: run 3, offset 7 gives 300007. Ordering holds only
        // while offsets stay under 100000. A caret run not found in the document gives index -1
        // and a negative value.
        return ri.toLong() * 100000L + sp.caretOffset
    }

    /** Puts the caret at the start of the first run. */
    private fun moveToStart(sp: SheetPanel, w: DeedWindow) {
        edt { sp.setCaret(docOf(w).runs().first(), 0, null) }
    }

    private fun walk(
        sp: SheetPanel, w: DeedWindow, what: String, step: () -> Unit, forward: Boolean, max: Int,
    ): List<Long> {
        val seen = mutableListOf<Long>()
        var p = -1L
        edt { p = caretPos(sp, w) }
        seen += p
        for (k in 0 until max) {
            edt { step() }
            var q = -1L
            edt { q = caretPos(sp, w) }
            // A press that leaves the caret in place ends the walk. Max only limits presses that
            // keep moving it.
            if (q == p) break
            // A move against the walk's direction is reported and ends the walk, and that position
            // is not added to the result.
            if ((forward && q < p) || (!forward && q > p)) {
                expect("$what: press ${k + 1} went the wrong way", false, "$p → $q"); break
            }
            seen += q; p = q
        }
        return seen
    }

    /** Page of the caret, and whether it is in the last paragraph or on one of the last two runs. */
    private fun lastLineState(sp: SheetPanel, w: DeedWindow): CaretEnd {
        // -1 stands for a caret with no page.
        val endPage = sp.caretPageIndex() ?: -1
        val all = docOf(w).runs()
        val para = sp.caretRun?.let { docOf(w).paraOf(it) }
        val lastLine = para === docOf(w).blocks.lastOrNull { it is DeedDoc.Para } ||
            all.indexOfFirst { it === sp.caretRun } >= all.size - 2
        return CaretEnd(endPage = endPage, lastLine = lastLine)
    }

// Keyboard paging and line-spacing checks of the template self-test.
    /** Page Down and Page Up move the caret by a page. */
    private fun keys(w: DeedWindow) {
        val doc = w.testDoc ?: return
        val sp = w.testSheet
        // Without a run or a table in the template the check is skipped rather than failed.
        val r = doc.runs().firstOrNull() ?: return
        val t = doc.blocks.firstOrNull { it is DeedDoc.Table } as? DeedDoc.Table ?: return

        val a = Ref.LongRef()
        val b = Ref.LongRef()
        edt { measurePageDown(sp, r, a, b, w) }
        expect("Page Down jumps the caret with the page", b.element > a.element, "$a->$b")
        // Page Up from the last cell of the table; a cell without runs falls back to the first run.
        edt { measurePageUp(sp, t, r, a, b, w) }
        expect("Page Up carries the reading position back up", b.element < a.element, "$a->$b")
    }

    private fun pos(sp: SheetPanel, w: DeedWindow): Long =
        (sp.testCaretPiece()?.baseline ?: -1f).toLong()

    /** The caret's baseline on the whole sheet before and after Page Down from [r]. */
    private fun measurePageDown(sp: SheetPanel, r: DeedDoc.Run, a: Ref.LongRef, b: Ref.LongRef, w: DeedWindow) {
        sp.setCaret(r, 0, null)
        a.element = pos(sp, w)
        sp.testPageKey(1)   // Page Down
        b.element = pos(sp, w)
    }

    /** The caret's baseline before and after Page Up from the last run of [t]'s last cell. */
    private fun measurePageUp(sp: SheetPanel, t: DeedDoc.Table, r: DeedDoc.Run, a: Ref.LongRef, b: Ref.LongRef, w: DeedWindow) {
        sp.setCaret(t.rows.last().cells.last().runs.lastOrNull() ?: r, 0, null)
        a.element = pos(sp, w)
        sp.testPageKey(-1)  // Page Up
        b.element = pos(sp, w)
    }

    /** Line spacing applied to a selection over two paragraphs, by the button
     *  (testLineSpacing) and by the dialog (testParagraph). */
    private fun lineSpacing(w: DeedWindow) {
        val doc = w.testDoc ?: return
        lateinit var t1: DeedDoc.Para
        lateinit var t2: DeedDoc.Para
        var gapWas = 0f
        var single = 0f

        var p1: DeedDoc.Para? = null
        var p2: DeedDoc.Para? = null
        // Only directly adjacent paragraphs count. With fewer than two blocks the range is empty
        // and the check returns early.
        loop@ for (i in 0 until doc.blocks.size - 1) {
            val a = doc.blocks[i]
            val b = doc.blocks[i + 1]
            if (a is DeedDoc.Para && b is DeedDoc.Para && a.runs.any { it.text.isNotBlank() } &&
                b.runs.any { it.text.isNotBlank() }) { p1 = a; p2 = b; break@loop }
        }
        if (p1 == null || p2 == null) return
        t1 = p1
        t2 = p2
        // Measured before any change. If either paragraph is not laid out the result is NaN, and
        // every later gap comparison fails.
        gapWas = lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1)

        // 1. OK in the dialog with "Line spacing" untouched: nothing changes.
        edt {
            lineSpacingSelectBoth(t1, t2, w)
            // Passes the paragraph's current line and rule with touched false, so OK must leave
            // both paragraphs unchanged.
            w.testParagraph(lineSpacingSettings(t1, t1.line, t1.lineRule, false))
        }
        edt { lineSpacingExpectUnchanged(t1, t2, gapWas, w) }

        // 2. Single on both: the space between the paragraphs goes, and the status
        //    line says what it just did.
        edt {
            lineSpacingSelectBoth(t1, t2, w)
            w.testLineSpacing(240)
        }
        edt { single = lineSpacingExpectSingle(t2, t1, gapWas, w) }

        // 3. Double: lines twice as far apart.
        edt { lineSpacingApplyDouble(w, t1, t2) }
        edt { lineSpacingExpectDouble(t2, t1, single, w) }

        // and via the dialog settings, explicit: Single with a space after.
        edt { lineSpacingApplySingleAfter6pt(w, t1, t2) }
    }

    // Baseline of the paragraph's first non-blank run, as painted; NaN when it is not laid out.
    private fun lineSpacingBaseline(w: DeedWindow, p: DeedDoc.Para): Float {
        // Never throws here, because the scan below only picks paragraphs holding a non-blank
        // run.
        val r = p.runs.first { it.text.isNotBlank() }
        for (pg in w.testSheet.sheet.pages) {
            // Matched by identity, so a run is found only in the pieces painted for that exact
            // object.
            val hit = pg.pieces.firstOrNull { it.run === r }
            if (hit != null) return hit.baseline
        }
        return Float.NaN
    }

    // Selection over both (so in one gesture, like a selection).
    private fun lineSpacingSelectBoth(t1: DeedDoc.Para, t2: DeedDoc.Para, w: DeedWindow) {
        val a = t1.runs.first { it.text.isNotBlank() }
        val b = t2.runs.last { it.text.isNotBlank() }
        w.testSheet.setSelection(a, 0, b, b.text.length)
    }

    private fun lineSpacingSettings(p: DeedDoc.Para, line: Int, rule: String, touched: Boolean,
                                    after: Int = p.spaceAfter): ParagraphDialogs.ParaSettings =
        ParagraphDialogs.ParaSettings(p.align, p.indentLeft, p.indentRight, p.firstLine, p.hanging,
            p.spaceBefore, after, line, rule, touched)

    private fun lineSpacingExpectUnchanged(t1: DeedDoc.Para, t2: DeedDoc.Para, gapWas: Float, w: DeedWindow) {
        expect("OK with Line spacing untouched: nothing moves",
            t1.spaceAfter == 200 && lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1) == gapWas)
    }

    private fun lineSpacingExpectSingle(t2: DeedDoc.Para, t1: DeedDoc.Para, gapWas: Float, w: DeedWindow): Float {
        val gap = lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1)
        expect("Single picked (already showing) on both: the second line comes up by the 10 pt After (" +
            "%.1f".format(gapWas) + " -> " + "%.1f".format(gap) + " pt)",
            abs(gapWas - gap - 10f) < 0.6f,
            (gapWas - gap).toString())
        expect("\u2026the space between them gone, the title's own After kept below it",
            t1.spaceAfter == 0 && t2.spaceAfter == 200 && t2.spaceBefore == 0,
            "${t1.spaceAfter}/${t2.spaceAfter}")
        expect("\u2026the status line says so", w.testStatus.contains("space between the paragraphs taken out"),
            w.testStatus)
        // Kept for the Double step, which expects exactly double this gap.
        return gap
    }

    private fun lineSpacingApplyDouble(w: DeedWindow, t1: DeedDoc.Para, t2: DeedDoc.Para) {
        lineSpacingSelectBoth(t1, t2, w)
        w.testLineSpacing(480)
    }

    private fun lineSpacingExpectDouble(t2: DeedDoc.Para, t1: DeedDoc.Para, single: Float, w: DeedWindow) {
        val gap = lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1)
        expect("the line spacing button, Double: the second line twice as far (" +
            "%.1f".format(single) + " -> " + "%.1f".format(gap) + " pt)",
            t1.line == 480 && t2.line == 480 && abs(gap - 2 * single) < 1f, gap.toString())
    }

    private fun lineSpacingApplySingleAfter6pt(w: DeedWindow, t1: DeedDoc.Para, t2: DeedDoc.Para) {
        lineSpacingSelectBoth(t1, t2, w)
        w.testParagraph(lineSpacingSettings(t1, 240, "auto", true, 120))
    }
}

/** Caret page index and whether the caret is on the last line. */
private data class CaretEnd(val endPage: Int, val lastLine: Boolean)
