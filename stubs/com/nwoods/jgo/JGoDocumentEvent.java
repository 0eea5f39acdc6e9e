// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.EventObject;

public class JGoDocumentEvent extends EventObject
 {
  public static final int       CHANGED = 201;
  public static final int       INSERTED = 202;
  public static final int       REMOVED = 203;

  private int                   hint;
  private JGoObject             object;

  public JGoDocumentEvent(JGoDocument document, int hint, JGoObject object)
   {
    super(document);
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

  public Object getObject()
   {
    return object;
   }
 }
