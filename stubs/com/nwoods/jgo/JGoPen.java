// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Color;
import java.io.Serializable;

public class JGoPen implements Serializable
 {
  Color                 color;
  int                   width;

  private JGoPen(int width, Color color)
   {
    this.width = width;
    this.color = color;
   }

  public static JGoPen make(int style, int width, Color color)
   {
    return new JGoPen(width, color);
   }

  public static JGoPen makeStockPen(Color color)
   {
    return new JGoPen(1, color);
   }
 }
