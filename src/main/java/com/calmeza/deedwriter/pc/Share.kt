package com.calmeza.deedwriter.pc

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The places a document can be shared to, and the folders the shared
 * files are kept in.
 */
object Share {
    const val MESSENGER = "https://www.facebook.com/messages/"
    const val WHATSAPP = "https://web.whatsapp.com/"

    /** The file types a document can be shared as. */
    enum class Kind(val ext: String, val label: String, val icon: String, val setting: String) {
        PDF(".pdf", "PDF", "pdf", "pdf"),
        DOCX(".docx", "Word document (.docx)", "word", "docx"),
    }

    /**
     * One destination. [open] receives the file and its name, and is null
     * where there is nothing to open; [after] says what to do next.
     */
    class Place(val name: String, val tip: String, val after: String, val open: ((File, String) -> Unit)?)

    /* The plumbing, swappable from inside the module. */

    internal var browse: (URI) -> Unit = { Desktop.getDesktop().browse(it) }
    /**
     * Output and errors are discarded so the started program cannot block on a full pipe that
     * nobody reads.
     */
    internal var start: (File) -> Unit = {
        ProcessBuilder(it.path).directory(it.parentFile)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
    internal var clipboard: () -> Clipboard = { Toolkit.getDefaultToolkit().systemClipboard }

    /** Where each share lives until [tidy] comes round. */
    internal var root: File = File(System.getProperty("java.io.tmpdir"), "Word Editor share")

    /** Viber.exe under `%LOCALAPPDATA%\Viber`, or null when it is not there or on a Mac. */
    internal var viber: () -> File? = {
        val dir = System.getenv("LOCALAPPDATA")?.takeUnless { Platform.isMac }
        dir?.let { File(it, "Viber\\Viber.exe") }?.takeIf { it.isFile }
    }

    internal var offScreen = false

    /** How many days a share folder is kept before [tidy] removes it. */
    const val KEEP_DAYS = 3

    /** The destinations on offer; Viber only where it is installed. */
    fun places(): List<Place> {
        // Ending shared by the follow-up texts below.
        val drag = "or drag the file in from here."
        val list = ArrayList<Place>()
        list.add(Place("Messenger", "Facebook's Messenger, in the browser",
            "Messenger is opening in the browser. Open the chat, click in the message box and press Ctrl+V, $drag"
        ) { _, _ -> browse(URI(MESSENGER)) })
        list.add(Place("WhatsApp", "WhatsApp Web, in the browser",
            "WhatsApp is opening in the browser. Open the chat, click in the message box and press Ctrl+V, $drag"
        ) { _, _ -> browse(URI(WHATSAPP)) })
        // Offered only when the viber lookup finds the program.
        viber()?.let { exe ->
            list.add(Place("Viber", "The Viber program on this PC",
                "Viber is opening. Open the chat, click in the message box and press Ctrl+V, $drag"
            ) { _, _ -> start(exe) })
        }
        list.add(Place("Gmail", "A new email in Gmail, in the browser",
            "A new email is opening in Gmail. Click in it and press Ctrl+V, or drag the file onto it."
        ) { _, name -> browse(URI(gmail(name))) })
        // A null open means nothing is launched for this place.
        list.add(Place("Copy the file", "For anywhere else: another chat, an email, a USB stick",
            "Press Ctrl+V wherever it should go (a chat, an email, a folder), or drag it there from here.", null))
        return list
    }

    /**
     * A new, empty folder for one share, named by a time stamp to the
     * millisecond. Old shares are tidied away first.
     */
    @Throws(IOException::class)
    fun newFolder(): File {
        // Old shares are cleared out first so the root does not keep growing.
        tidy()
        // This pattern matches the one tidy looks for, 8-6-3 digits.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
        var dir = File(root, stamp)
        var n = 2
        // Two shares in the same millisecond get "-2", "-3" and so on. Tidy's pattern accepts that
        // suffix too.
        while (dir.exists()) dir = File(root, "$stamp-${n++}")
        if (!dir.mkdirs()) throw IOException("Could not make the folder ${dir.path}")
        return dir
    }

    /** Drops every share folder older than [KEEP_DAYS]. Only folders named
     *  like a share's stamp are touched. */
    fun tidy() {
        // 3 days come to 259,200,000 ms. The Long keeps a larger KEEP_DAYS from overflowing.
        val cutOff = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60 * 1000L
        // listFiles is null when root does not exist yet, which leaves nothing to remove. Other
        // names in root are never touched.
        root.listFiles().orEmpty()
            .filter { it.isDirectory && it.name.matches(Regex("\\d{8}-\\d{6}-\\d{3}(-\\d+)?")) && it.lastModified() < cutOff }
            .forEach { it.deleteRecursively() }
    }

    /**
     * The files go onto the clipboard as files rather than as their paths
     * in text.
     */
    class Files(private val files: List<File>) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)

        /**
         * Only a file list is offered; any other flavour is refused.
         */
        override fun isDataFlavorSupported(f: DataFlavor): Boolean = f == DataFlavor.javaFileListFlavor

        override fun getTransferData(f: DataFlavor): Any {
            if (f == DataFlavor.javaFileListFlavor) return files
            throw UnsupportedFlavorException(f)
        }
    }

    /** Gmail's compose form with [subject] filled in. */
    fun gmail(subject: String) =
        "https://mail.google.com/mail/?view=cm&fs=1&su=" + URLEncoder.encode(subject, "UTF-8").replace("+", "%20")

}
