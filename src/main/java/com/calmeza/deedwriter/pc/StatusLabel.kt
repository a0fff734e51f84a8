/*
 * Status label, initially a blank space, coloured live from Theme.statusText.
 */
package com.calmeza.deedwriter.pc

import javax.swing.JLabel

class StatusLabel : JLabel(" ") { override fun getForeground() = Theme.statusText }
