// Stand-in for the commercial JGo diagram library (com.nwoods.jgo.layout), which no registry
// serves: only what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo.layout;

public class JGoNetworkLink
 {
  JGoNetworkNode        from;
  JGoNetworkNode        to;

  public JGoNetworkNode getFromNode()
   {
    return from;
   }

  public JGoNetworkNode getToNode()
   {
    return to;
   }
 }
