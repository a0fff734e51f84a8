package com.calmeza.deedwriter.pc

/** Answers no footer question. */
internal val IgnoreFooterAsk: (DeedWindow.FooterAsk) -> Nothing? = { null }
