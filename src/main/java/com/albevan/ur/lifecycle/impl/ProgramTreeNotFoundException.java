/*
 * Checked exception thrown when a Swing container search finds no program tree.
 */
package com.albevan.ur.lifecycle.impl;

class ProgramTreeNotFoundException extends Exception {
}
