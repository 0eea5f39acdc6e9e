/*
 * Computes a preferred size from the frame's current font. The width is that of a line of
 * charactersPerLine letters, and the height is the rounded line height times the line count. The
 * shorter constructor asks for 55 lines of 84 characters.
 */
package be.re.gui.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Arrays;

/**
* A frame sized for a number of text lines and characters per line.
*/
public class TextFrame
    extends Frame
{
    private int    charactersPerLine;
    private int    lines;
    
    public TextFrame(String title, boolean exit)
    {
        this(title, 55, 84, exit);
    }
    
    public TextFrame(String title, int lines, int charactersPerLine, boolean exit)
    {
        super(title, exit);
        this.lines = lines;
        this.charactersPerLine = charactersPerLine;
    }
    
    public Dimension getPreferredSize()
    {
        char[]    line = new char[charactersPerLine];
        Graphics  graphics = getGraphics();
        
        Arrays.fill(line, 'a');
        try {
            return new Dimension(
                        graphics.getFontMetrics().stringWidth(new String(line)),
                        (int)(graphics.getFontMetrics().getLineMetrics(line, 0, line.length, graphics).getHeight() + 0.5) * lines);
        }
        finally {
            // The graphics context from getGraphics is released here, even when measuring throws.
            graphics.dispose();
        }
    }
}
