// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.EventObject;

public class JGoViewEvent extends EventObject
 {
  public static final int       SELECTION_GAINED = 20;
  public static final int       SELECTION_LOST = 21;

  private int                   hint;
  private JGoObject             object;

  public JGoViewEvent(JGoView view, int hint, JGoObject object)
   {
    super(view);
    this.hint = hint;
    this.object = object;
   }

  public int getHint()
   {
    return hint;
   }

  public JGoObject getJGoObject()
   {
    return object;
   }
 }
