package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.TextFace
import java.io.File
import kotlin.jvm.internal.Ref

object TemplateCheck {

    private var fails = 0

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
        val pages=Ref.IntRef(); edt{ pages.element=sp.sheet.pages.size }
        val tables=blocksOf(w).blocks.count{it is DeedDoc.Table}
        // Page Down needs at least two pages to have anywhere to go.
        expect("(the document has $pages pages, page numbers on, $tables tables)", pages.element>=2)

        // --- Page Down from page one to the end --------------------------------
        moveToStart(sp,w)
        val downSteps=walk(sp,w,"Page Down",{sp.testPageKey(1)},true,400)
        val endPage=Ref.IntRef(-1); val lastLine=Ref.BooleanRef()
        edt{ readEndPage(endPage,sp,lastLine,w) }
        expect("Page Down: ${downSteps.size-1} presses, each one further on, to the last page",
            endPage.element==pages.element-1,"stopped on page ${endPage.element+1} of $pages")
        expect("…and the last line", lastLine.element)

        // --- Page Up all the way back ------------------------------------------
        val upSteps=walk(sp,w,"Page Up",{sp.testPageKey(-1)},false,400)
        // A null caret page becomes -1, which fails the check.
        val startPage=Ref.IntRef(-1); edt{ startPage.element=sp.caretPageIndex()?.toInt()?:-1 }
        expect("Page Up: ${upSteps.size-1} presses back, each one further, to the first page",
            startPage.element==0,"stopped on page ${startPage.element+1}")

        // --- Page Down working from INSIDE each table --------------------------
        val allTables=blocksOf(w).blocks.filterIsInstance<DeedDoc.Table>()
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
            if (b.element>=a.element && blocksOf(w).blocks.indexOf(t)>0){ stuck++; println("        table ${i+1}: Page Up stayed")}
        }
        expect("Page Down / Up from inside each of the ${allTables.size} tables moves on",
            stuck==0,"${stuck} stuck")

        // --- The arrow keys do the same by LINE ---------------------------------
        moveToStart(sp,w)
        val lines=walk(sp,w,"Down",{sp.testLineKey(1)},true,20_000)
        edt{ endPage.element=sp.caretPageIndex()?.toInt()?:-1 }
        expect("Down: ${lines.size-1} lines, every one further on, to the last page — past every page number",
            endPage.element==pages.element-1,"stopped on page ${endPage.element+1} of $pages")
        val upLines=walk(sp,w,"Up",{sp.testLineKey(-1)},false,20_000)
        edt{ startPage.element=sp.caretPageIndex()?.toInt()?:-1 }
        expect("Up: ${upLines.size-1} lines back to the first page",
            startPage.element==0,"stopped on page ${startPage.element+1}")

        // Font window: the mnemonics.
        edt{
            val f=FontDialog(w,TextFace("Calibri",12,false,false,false,false,false,""),listOf("Calibri"),"Sample")
            val boxes=f.testBoxes
            val got=boxes.associate{ it.text to it.mnemonic }
            // The mnemonics are key codes: 0x41 is A, 0x4B is K, 0x50 is P and 0x42 is B.
            val ok = got["All caps"]== 0x41 && got["Strikethrough"]== 0x4B
                && got["Superscript"]== 0x50 && got["Subscript"]== 0x42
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
}
