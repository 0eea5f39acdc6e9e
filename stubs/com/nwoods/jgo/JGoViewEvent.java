// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.EventObject;

public class JGoViewEvent extends EventObject
 {
  public static final int       SELECTION_GAINED = 20;
  public static final int       SELECTION_LOST = 21;

  private int                   hint;

  public JGoViewEvent(JGoView view, int hint)
   {
    super(view);
    this.hint = hint;
   }

  public int getHint()
   {
    return hint;
   }
 }
