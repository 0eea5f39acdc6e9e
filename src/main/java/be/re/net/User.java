/*
 * Supplies a username and a password through two plain getters.
 */
package be.re.net;

public interface User
 {
  public String getPassword();
  public String getUsername();
 }
