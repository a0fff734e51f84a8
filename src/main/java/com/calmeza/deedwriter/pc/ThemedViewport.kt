package com.calmeza.deedwriter.pc

import javax.swing.JViewport

// viewport painted in the theme's desk colour
class ThemedViewport : JViewport() {
    /**
     * Read on each paint so a theme change shows on the next repaint.
     */
    override fun getBackground() = Theme.desk
}
