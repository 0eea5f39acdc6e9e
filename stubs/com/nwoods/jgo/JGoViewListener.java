// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.EventListener;

public interface JGoViewListener extends EventListener
 {
  public void viewChanged(JGoViewEvent e);
 }
