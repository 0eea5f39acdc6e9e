package be.re.net;

import be.re.util.PBEException;

/**
 * Supplies credentials for a resource (a host or a URL) and a protocol such
 * as "pop3", "ftp" or "http".
 */
public interface Authenticate
 {
  /**
   * The password of the given user, or null if there is none.
   */
  public String getPassword(String resource, String protocol, String username)
    throws PBEException;

  /**
   * The credentials for the resource. When username is not null it restricts
   * the answer to that user. Returns null if there are none.
   */
  public User getUser(String resource, String protocol, String username)
    throws PBEException;
 }
