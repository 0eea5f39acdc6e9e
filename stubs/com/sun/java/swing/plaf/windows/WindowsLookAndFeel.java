/*
 * Compile-only stand-in for the Windows look and feel, which only Windows JDKs ship. The
 * project selects it on Windows alone, where the JDK's own class is found first.
 */

package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel
 {
 }
