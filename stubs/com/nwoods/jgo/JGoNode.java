// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

/**
 * An area that carries a user object.
 */
public class JGoNode extends JGoArea
 {
  private Object        userObject;

  public Object getUserObject()
   {
    return userObject;
   }

  public void setUserObject(Object userObject)
   {
    this.userObject = userObject;
   }
 }
