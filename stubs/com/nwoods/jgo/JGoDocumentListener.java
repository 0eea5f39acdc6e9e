// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.util.EventListener;

public interface JGoDocumentListener extends EventListener
 {
  public void documentChanged(JGoDocumentEvent e);
 }
