package com.calmeza.grafics.doc

import java.io.File
import morfologik.speller.Speller
import morfologik.stemming.Dictionary

/**
 * Offline spell-check. Backed by morfologik's speller reading the bundled dictionary at /spelling/en_US.dict,
 * plus the bundled word lists, a small deed/legal word list and a user's personal dictionary. Loaded by [load].
 */
class SpellCheck(private val userFile: File?) {
    @Volatile private var speller: Speller? = null
    private val cache = HashMap<String, Boolean>()              // word → misspelled
    private val accepted = HashSet<String>()                   // lower-cased bundled list + deed words (always accepted)
    private val user = HashSet<String>()                       // persisted user dictionary
    private val ignored = HashSet<String>()                    // session-only, never persisted

    val ready: Boolean get() = speller != null

    /** Load the dictionary + word lists. Idempotent. Returns false (and logs) if the dictionary couldn't be loaded. */
    fun load(): Boolean {
        if (speller != null) return true
        try {
            val dict = (javaClass.getResource("/spelling/en_US.dict") ?: return false)
            val sp = Speller(Dictionary.read(dict), 2)   // edit distance 2 for suggestions
            // The bundled word lists: one word per line, each loaded here as an accepted word.
            listOf("spelling.txt", "spelling_en-US.txt", "ignore.txt").forEach { file ->
                javaClass.getResourceAsStream("/spelling/$file")?.bufferedReader()?.useLines { lines -> lines.forEach {
                    val w = it.substringBefore('#').substringBefore('/').trim()   // tolerate comments / flag suffixes
                    if (w.isNotEmpty() && ' ' !in w) accepted.add(w.lowercase())
                } }
            }
            accepted.addAll(DEED_WORDS.map { it.lowercase() })
            // A missing or unreadable user file leaves the user set empty without failing the
            // load.
            try { userFile?.takeIf { it.isFile }?.readLines(Charsets.UTF_8)?.forEach { w -> w.trim().lowercase().takeIf { it.isNotEmpty() }?.let(user::add) } } catch (_: Exception) {}
            // Cached verdicts from before the load are dropped, and the speller is published last,
            // so ready is true only after every word list is in place.
            synchronized(cache) { cache.clear() }; speller = sp; return true
        } catch (t: Throwable) { System.err.println("spelling dictionary not loaded: $t"); return false }
    }

    /** True if [word] looks misspelled. Words with digits, single characters and words without lowercase letters are never flagged. Results are cached. */
    fun isMisspelled(word: String): Boolean {
        val sp = speller ?: return false           // not loaded → flag nothing
        if (word.length < 2) return false
        if (word.any { it.isDigit() }) return false
        // For example, "NOTARY" or "TCT" is never flagged.
        if (word.none { it.isLowerCase() }) return false // acronyms / ALL-CAPS / no lowercase
        // The check runs under the lock. Past 50,000 entries the whole cache is emptied, which
        // keeps memory bounded.
        synchronized(cache) { cache[word]?.let { return it }; val bad = check(sp, word); if (cache.size > 50_000) cache.clear(); cache[word] = bad; return bad }
    }

    private fun check(sp: Speller, word: String): Boolean {
        // Typographic apostrophes become straight ones, so "vendor’s" matches the listed
        // "vendor's".
        val w = word.replace('\u2019', '\'')
        if (known(sp, w)) return false
        // Strips the suffix before lookup. For example, "Siquijor's" is checked as "Siquijor".
        if ((w.endsWith("'s", true)) && known(sp, w.dropLast(2))) return false          // possessive
        // Parts of three letters or fewer pass without lookup. For example, "co-owner" passes if
        // "owner" is known. Empty parts are dropped, so "--" has no parts and is flagged.
        if ('-' in w) { val parts = w.split('-').filter { it.isNotEmpty() }; if (parts.isNotEmpty() && parts.all { it.length <= 3 || known(sp, it) }) return false } // hyphenated compound
        return true
    }
    /**
     * The word lists hold lower-cased words, but the speller sees the original case.
     */
    private fun known(sp: Speller, w: String): Boolean = w.lowercase().let { it in accepted || it in user || it in ignored } || !sp.isMisspelled(w)

    /** Correction suggestions for [word], capitalisation-matched to the input, excluding the word itself, max [max]. */
    fun suggestions(word: String, max: Int = 6): List<String> {
        val sp = speller ?: return emptyList()
        val w = word.replace('\u2019', '\'')
        val raw = try { sp.findReplacements(w) } catch (_: Exception) { emptyList() }
        // Only the first letter is matched. For example, for input "Dumagete" a lowercase
        // suggestion gets an uppercase first letter.
        val cap = w.firstOrNull()?.isUpperCase() == true
        return raw.asSequence()
            .map { s -> if (cap && s.isNotEmpty()) s.replaceFirstChar(Char::uppercaseChar) else s }
            .distinct()
            .filter { !it.equals(w) }
            .take(max)
            .toList()
    }

    /** Session-only "Ignore all": the word is accepted for the rest of this session. Never written to disk. */
    fun ignoreAll(word: String) {
        ignored.add(word.replace('\u2019', '\'').lowercase())
        synchronized(cache) { cache.clear() }
    }

    /** Add [word] to the persisted user dictionary (appends to [userFile]). Returns true on success. */
    fun addToDictionary(word: String): Boolean {
        val w = word.replace('\u2019', '\'').lowercase()
        user.add(w)
        synchronized(cache) { cache.clear() }
        val f = userFile ?: return false
        // The word stays accepted for this session even when the append fails.
        return try { f.parentFile?.mkdirs(); f.appendText(w + "\n", Charsets.UTF_8); true } catch (_: Exception) { false }
    }

    companion object {
        // Common deed / real-estate / Philippine-legal terms and place names a stock dictionary doesn't know.
        val DEED_WORDS = listOf(
            "vendee","vendees","vendor","vendors","vendor's","vendee's","witnesseth","hereinafter","hereinabove","hereinbelow",
            "hereunto","heretofore","hereof","thereof","thereon","thereto","therein","thereunder","whereof","aforementioned",
            "aforesaid","abovementioned","encumbrance","encumbrances","unencumbered","assigns","affiant","affiants","notarial",
            "notarized","acknowledgment","acknowledgement","cadastre","cadastral","lot","lots","conveyee","donee","donees",
            "donor","mortgagee","mortgagor","lessee","lessor","payee","subdivided","metes","bounds","co-owner","co-owners",
            "co-ownership","pro-indiviso","attorney-in-fact","attorneys-in-fact","extrajudicial","extra-judicial","intestate",
            "testate","decedent","heirs","usufruct","easement","easements","pre-emptive","barangay","barangays","barrio",
            "sitio","poblacion","purok","municipality","Filipino","Filipinos","Filipina","Philippines","Philippine",
            "Dumaguete","Negros","Oriental","Occidental","Siquijor","Cebu","Bohol","Manila","Mindanao","Visayas","Luzon",
            "Valencia","Sibulan","Bacong","Dauin","Zamboanguita","Siaton","Bais","Tanjay","Bayawan","Guihulngan","Canlaon",
            "Amlan","Pamplona","Tayasan","Manjuyod","Jimalalud","Mabinay","Basay","Bindoy","Ayungon","Vallehermoso",
            "Piapi","Daro","Bajumpandan","Banilad","Batinguel","Bunao","Calindagan","Camanjac","Candau-ay","Cantil-e","Junob",
            "Looc","Mangnao","Motong","Pulantubig","Talay","Taclobo","Tabuc-tubig","Lo-oc","centavos","pesos","peso"
        )
    }
}
