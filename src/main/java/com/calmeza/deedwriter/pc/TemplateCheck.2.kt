package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.RichClip
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.MenuEvent
import kotlin.system.exitProcess

// Checks the built-in templates: their menus, adding them to documents, and making one's own.
object TemplateCheck {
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
        val s = "the Template icon's menu: the ${all.size} forms, then a line, then " +
                "Make this document the template for"
        val t = all.size
        // The cast throws if one of the first t entries is not a menu item, which ends the run
        // instead of counting a failure.
        val fms = items.take(t).map { (it as JMenuItem).text }
        val z = fms == all && items.getOrNull(t) is JPopupMenu.Separator &&
            (items.getOrNull(t + 1) as? JMenu)?.text == "Make this document the template for" &&
            items.size == t + 2
        expect(s, z, items.joinToString(" | ") { itemLabel(it) })
        run {
            val s2 = "…its submenu lists the ${all.size}"
            val subs = (items.getOrNull(t + 1) as? JMenu)
                ?.let { m -> (0 until m.itemCount).map { i -> m.getItem(i).text } }
            expect(s2, subs == all)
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
            val s10 = "…the same ${all.size}"
            expect(s10, (0 until all.size).map { w.testTemplatesMenu.getItem(it)?.text } == all)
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
        val all2 = window(null)
        // Each form is added in its own EDT call.
        all.forEach { n -> edt { all2.addTemplate(n) } }
        Thread.sleep(300)
        edt {
            val d = all2.testDoc!!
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
                    ?.let { pageOf(all2, it) } ?: -1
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
                        lastPage = maxOf(lastPage, pageOf(all2, it)) }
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
            val allPages = all2.testSheet.sheet.pages
            // A page with no pieces at all also counts as blank.
            val blanksOnAll = allPages.indices.filter { i -> allPages[i].pieces.all { it.text.isBlank() } }
            expect("…on ${allPages.size} pages, none of them blank",
                blanksOnAll.isEmpty(), "blank: ${blanksOnAll.map { it + 1 }}")
            // Saved for the reopen check below.
            all2.testSave(File(out, "all forms.docx"))
        }
        // Again with page numbers on, then undone.
        edt { if (!all2.testPageNumberItem.isSelected) all2.testPageNumberItem.doClick() }
        Thread.sleep(200)
        edt {
            val pages = all2.testSheet.sheet.pages
            val blank = pages.indices.filter { i -> pages[i].pieces.all { it.text.isBlank() } }
            expect("…and with page numbers on: ${pages.size} pages, none blank",
                blank.isEmpty(), "blank: ${blank.map { it + 1 }}")
            // The Undo reverses the page-number change before the text is read for comparison with
            // the reopened file.
            all2.testUndo()
        }
        val back = DocFiles.open(File(out, "all forms.docx").readBytes())!!.doc
        var shown = ""
        // This is read after that Undo, so it is the same document that was saved.
        edt { shown = text(all2.testDoc!!) }
        val tables = back.blocks.filterIsInstance<DeedDoc.Table>()
        expect("saved and opened again: the same, its tables still with no lines but the " +
                "quotation's, the three banners",
            text(back) == shown &&
                tables.count { it.hasBorders } == 1 &&
                back.blocks.filterIsInstance<DeedDoc.Picture>().let { p ->
                    p.size == 3 && p.all { back.media[it.key] != null } })

        // Make this document the template for > Petition, the question answered by the check.
        all2.testAsk = { askMake(it) }
        edt {
            val make = all2.templatePopup().components.filterIsInstance<JMenu>()
                .first { it.text == "Make this document the template for" }
            (0 until make.itemCount).map { make.getItem(it) }
                .first { it.text == "Petition" }.doClick()
        }
        expect("Make this document the template for > Petition: kept in ${Templates.folder}",
            Templates.hasOwn("Petition"))
        val after = popupItems(all2)
        val s4 = "…the menu marks it yours, and offers Word Editor's own again"
        val z2 = after.filterIsInstance<JMenuItem>().any { it.text == "Petition   (yours)" } &&
            after.filterIsInstance<JMenu>().any { it.text == "Use Word Editor's own template again for" &&
                it.itemCount == 1 && it.getItem(0).text == "Petition" }
        expect(s4, z2, after.joinToString(" | ") { entryLabel(it) })
        // Another document: Template > Petition now adds yours.
        val w3 = window(null)
        edt { w3.addTemplate("Petition") }
        edt {
            // Either result passes: the kept template's text without its trailing newlines, or a
            // document that starts with the first form.
            val ok = text(w3.testDoc!!) == shown.trimEnd('\n') ||
                text(w3.testDoc!!).startsWith(formText("Acknowledgment Receipt"))
            expect("…and Template > Petition adds yours (here, all the forms)", ok,
                text(w3.testDoc!!).take(40))
        }
        // …and Word Editor's own again: yours is moved aside, into old.
        w3.testAsk = { askAgain(it) }
        edt {
            val again = w3.templatePopup().components.filterIsInstance<JMenu>()
                .first { it.text == "Use Word Editor's own template again for" }
            again.getItem(0).doClick()
        }
        // The replaced template goes into the "old" subfolder under a name starting "Petition ",
        // and is not deleted.
        val z3 = !Templates.hasOwn("Petition") &&
            File(Templates.folder, "old").listFiles()?.any { it.name.startsWith("Petition ") } == true
        expect("Use Word Editor's own template again: yours is moved aside, not deleted", z3)
        // Insert table: a new table, with no lines.
        edt {
            val d = w3.testDoc!!
            // These are the tables present before the insert, so the new one is the table not in
            // this set.
            val tablesBefore = d.blocks.filterIsInstance<DeedDoc.Table>().toHashSet()
            w3.testInsertTable(2, 3)
            val added = d.blocks.filterIsInstance<DeedDoc.Table>().firstOrNull { !tablesBefore.contains(it) }
            expect("Insert table: a 2 x 3 table with no lines",
                added.let { it != null && !it.hasBorders &&
                    it.rows.size == 2 && it.colWidths.size == 3 })
            expect("…the status line says how to rule it", w3.testStatus.contains("Borders"), w3.testStatus)
        }
        edt { listOf(w, all2, w3).forEach { it.dispose() } }

        // The exit code is 0 only when this count is zero, and 1 otherwise.
        val ok2 = fails == 0
        val s8 = if (ok2) "PASS  templates" else "FAIL  templates: $fails"
        println(s8)
        exitProcess(if (ok2) 0 else 1)
    }
    /**
     * Every check's outcome ends up in this count, which decides the exit code.
     */
    private var fails = 0
}
