package com.calmeza.deedwriter.pc

import java.io.File

/**
 * The document templates: each name maps to a bundled `.docx` resource under
 * `/templates/`, which the user may override with an own copy in the data folder.
 */
object Templates {

    // The template names, sorted case-insensitively.
    val NAMES = listOf(
        "Acknowledgment Receipt",
        "Affidavit (OATH)",
        "Affidavit DAR (Buyer/Donee)",
        "Affidavit DAR (Heir)",
        "Affidavit DAR (Seller/Donor)",
        "Contract of Lease",
        "Contract of Sale",
        "Deed of Partition",
        "Deed of Sale",
        "Extrajudicial Settlement of Estate",
        "Letter Head",
        "Petition",
        "PRA Contract",
        "Request for Payment",
        "Service Quotation",
        "Special Power of Attorney",
        "Special Power of Attorney (Process)",
    ).sortedWith(String.CASE_INSENSITIVE_ORDER)

    /** The file name for a template: characters not allowed in file names become `-`. */
    fun fileName(name: String) = name.replace(Regex("[/\\\\:*?\"<>|]"), "-")

    /** Where the user's own template copies live. */
    val folder: File get() = File(AppDirs.data, "templates")

    /** The user's own copy of a template, if they have one. */
    fun ownFile(name: String): File = File(folder, "${fileName(name)}.docx")
    /**
     * True only for a regular file; a folder of the same name doesn't count.
     */
    fun hasOwn(name: String): Boolean = ownFile(name).isFile

    /** The bundled bytes themselves, `null` for a name with no bundled file. */
    fun builtIn(name: String): ByteArray? =
        Templates::class.java.getResourceAsStream("/templates/${fileName(name)}.docx")?.use { it.readBytes() }

    /** The bytes to use: the user's own copy where one exists, else the bundled original. */
    fun bytes(name: String): ByteArray? {
        // Read on every call, so a copy saved while the app runs is picked up at once. Both
        // lookups go through fileName, e.g. "Affidavit DAR (Buyer/Donee)" maps to "Affidavit DAR
        // (Buyer-Donee).docx". With no own copy and no bundled resource, the result is null.
        val own = ownFile(name)
        return if (own.isFile) own.readBytes() else builtIn(name)
    }
}
