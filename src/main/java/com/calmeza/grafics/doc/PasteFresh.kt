package com.calmeza.grafics.doc

/** Maps a pasted run through [RichClip.pasteFresh]; [sameDoc] tells whether the copy came from the same document. */
internal class PasteFresh(private val sameDoc: Boolean) : (DeedDoc.Run) -> DeedDoc.Run {
    /**
     * Captures sameDoc once so every run of one paste is mapped with the same flag.
     */
    override fun invoke(seg: DeedDoc.Run) = RichClip.pasteFresh(sameDoc, seg)
}
