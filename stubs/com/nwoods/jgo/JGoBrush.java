// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Color;
import java.io.Serializable;

public class JGoBrush implements Serializable
 {
  public static final int       SOLID = 65535;

  Color                         color;

  public JGoBrush(int style, Color color)
   {
    this.color = color;
   }

  public static JGoBrush make(int style, Color color)
   {
    return new JGoBrush(style, color);
   }
 }
