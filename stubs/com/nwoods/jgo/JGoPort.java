// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.Graphics2D;

/**
 * The invisible part of a node that links attach to and that a user draws links from.
 */
public class JGoPort extends JGoObject
 {
  private boolean       validDestination = true;
  private boolean       validSource = true;

  public boolean isValidDestination()
   {
    return validDestination;
   }

  public boolean isValidSource()
   {
    return validSource;
   }

  public void paint(Graphics2D g, JGoView view)
   {
   }

  public void setValidDestination(boolean validDestination)
   {
    this.validDestination = validDestination;
   }

  public void setValidSource(boolean validSource)
   {
    this.validSource = validSource;
   }
 }
