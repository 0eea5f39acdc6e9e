// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.List;

/**
 * A position in a list of objects.
 */
public class JGoListPosition
 {
  private int           index;
  private List          list;

  private JGoListPosition(List list, int index)
   {
    this.list = list;
    this.index = index;
   }

  static JGoListPosition first(List list)
   {
    return list.isEmpty() ? null : new JGoListPosition(list, 0);
   }

  JGoObject get()
   {
    return index < list.size() ? (JGoObject) list.get(index) : null;
   }

  JGoListPosition next()
   {
    return index + 1 < list.size() ? new JGoListPosition(list, index + 1) : null;
   }
 }
