// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Text of one or more lines, sized to fit it.
 */
public class JGoText extends JGoObject
 {
  private static final Graphics2D       MEASURE =
    new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private boolean       betterPainting;
  private Color         bkColor = Color.WHITE;
  private boolean       bold;
  private String        faceName = "SansSerif";
  private int           fontSize = 12;
  private String        text;
  private Color         textColor = Color.BLACK;
  private boolean       transparent = true;

  public JGoText(String text)
   {
    pen = null;
    setText(text);
   }

  private Font getFont()
   {
    return new Font(faceName, bold ? Font.BOLD : Font.PLAIN, fontSize);
   }

  public String getText()
   {
    return text;
   }

  private void measure()
   {
    FontMetrics metrics = MEASURE.getFontMetrics(getFont());
    String[]    lines = text.split("\n", -1);
    int         width = 0;

    for (int i = 0; i < lines.length; i++)
      width = Math.max(width, metrics.stringWidth(lines[i]));

    rect.setSize(width + 2, lines.length * metrics.getHeight());
    changed();
   }

  public void paint(Graphics2D g, JGoView view)
   {
    FontMetrics metrics = g.getFontMetrics(getFont());
    String[]    lines = text.split("\n", -1);

    if (!transparent && bkColor != null)
     {
      g.setColor(bkColor);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
     }

    if (betterPainting)
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    g.setFont(getFont());
    g.setColor(textColor);

    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], rect.x + 1, rect.y + i * metrics.getHeight() + metrics.getAscent());
   }

  public void setBetterPainting(boolean betterPainting)
   {
    this.betterPainting = betterPainting;
   }

  public void setBkColor(Color bkColor)
   {
    this.bkColor = bkColor;
    changed();
   }

  public void setBold(boolean bold)
   {
    this.bold = bold;
    measure();
   }

  public void setFaceName(String faceName)
   {
    this.faceName = faceName;
    measure();
   }

  public void setFontSize(int fontSize)
   {
    this.fontSize = fontSize;
    measure();
   }

  public void setText(String text)
   {
    this.text = text != null ? text : "";
    measure();
   }

  public void setTextColor(Color textColor)
   {
    this.textColor = textColor;
    changed();
   }

  public void setTransparent(boolean transparent)
   {
    this.transparent = transparent;
    changed();
   }
 }
