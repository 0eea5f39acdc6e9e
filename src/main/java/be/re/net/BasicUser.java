/*
 * Holds a username and an optional password for a login, and returns them unchanged through the
 * User getters.
 */
package be.re.net;

public class BasicUser implements User
 {
  private String       password;
  private String       username;

  /**
   * The password may be null.
   */
  public BasicUser(String username, String password)
   {
    this.username = username;
    this.password = password;
   }

  public String getPassword()
   {
    return password;
   }

  public String getUsername()
   {
    return username;
   }
 }
