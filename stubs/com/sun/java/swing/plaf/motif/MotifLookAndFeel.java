/*
 * Compile-only stand-in for the JDK's Motif look and feel, whose package the JDK does not
 * export. It is left out of the jar; at run time the JDK's own class is used, exported to the
 * program by the jar's manifest.
 */

package com.sun.java.swing.plaf.motif;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class MotifLookAndFeel extends MetalLookAndFeel
 {
 }
