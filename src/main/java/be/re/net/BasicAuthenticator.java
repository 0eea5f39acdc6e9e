/*
 * Keeps one table of credentials in a static array shared by every instance; it is loaded from the
 * encrypted store by the first constructor or by getAuthentications. getUser and getPassword look
 * in the table through find and ask the delegate for what is missing, and save writes the table
 * back with writeStore. A store file holds a random 16-byte salt and then the cipher text of a
 * DataOutputStream record: the row count, then for each row its field count and, for each field, a
 * presence flag and a UTF string. The salt also serves as the IV.
 */
package be.re.net;

import be.re.util.PBEException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Answers from a table of (resource, protocol, user) entries and asks the
 * delegate for what the table doesn't have. The table is stored in the
 * package storage of the user, encrypted with a password based cipher.
 */
public class BasicAuthenticator implements Authenticate
 {
  /**
   * One row of the table; find matches resource exactly and protocol ignoring case.
   */
  public static class Entry
   {
    private String       protocol;
    private String       resource;
    private User         user;

    public Entry(String resource, String protocol, User user)
     {
      this.resource = resource;
      this.protocol = protocol;
      this.user = user;
     }

    public String getProtocol()
     {
      return protocol;
     }

    public String getResource()
     {
      return resource;
     }

    public User getUser()
     {
      return user;
     }
   }

  private static final String   ALGORITHM = "PBEWithHmacSHA256AndAES_128";
  private static final String   STORE = "authentications";

  /**
   * Shared by all instances and replaced through setAuthentications; it is read and written under
   * the class lock.
   */
  private static Entry[]        authentications;
  private Authenticate          delegate;

  public BasicAuthenticator(Authenticate delegate) throws PBEException
   {
    this.delegate = delegate;

    // Locking on the class uses the same monitor as the static synchronized methods, so concurrent
    // constructors load the table only once.
    synchronized (BasicAuthenticator.class)
     {
      if (authentications == null)
       {
        try
         {
          authentications = load();
         }
        catch (IOException e)
         {
          // Only IOException is wrapped; a PBEException from load leaves the constructor as it is.
          throw new RuntimeException(e);
         }
       }
     }
   }

  /**
   * The user of the table for the resource, or null.
   */
  User find(String resource, String protocol, String username)
   {
    // The first matching entry wins, so an earlier duplicate hides a later one. A null username
    // matches any user.
    Entry[]        entries = getAuthentications();

    for (int i = 0; i < entries.length; ++i)
     {
      if
       (
        entries[i].getResource().equals(resource)               &&
        entries[i].getProtocol().equalsIgnoreCase(protocol)    &&
        (
          username == null                                     ||
          username.equals(entries[i].getUser().getUsername())
        )
       )
       {
        return entries[i].getUser();
       }
     }

    return null;
   }

  public static synchronized Entry[] getAuthentications()
   {
    if (authentications == null)
     {
      try
       {
        authentications = load();
       }
      catch (Exception e)
       {
        throw new RuntimeException(e);
       }
     }

    return authentications;
   }

  private static Cipher getCipher(int mode, byte[] salt)
    throws PBEException
   {
    Cipher         cipher;

    // The key comes from the user name: the store is not kept as plain text,
    // but anyone who runs as the same user can read it.
    try
     {
      cipher = Cipher.getInstance(ALGORITHM);
      // Encryption and decryption must be given the same 16 bytes, because they are both the salt
      // and the IV; readStore takes them from the head of the file.
      cipher.init
       (
        mode,
        SecretKeyFactory.getInstance(ALGORITHM).generateSecret
         (
          new PBEKeySpec(System.getProperty("user.name").toCharArray())
         ),
        new PBEParameterSpec(salt, 1000, new IvParameterSpec(salt))
       );

      return cipher;
     }
    catch (GeneralSecurityException e)
     {
      throw new PBEException(e);
     }
   }

  public String getPassword(String resource, String protocol, String username)
    throws PBEException
   {
    User           user = find(resource, protocol, username);

    // The table's password comes first, then the delegate's, and the result is null when there is
    // no delegate.
    return
      user != null && user.getPassword() != null ?
        user.getPassword() :
        (
          delegate != null ?
            delegate.getPassword(resource, protocol, username) : null
        );
   }

  /**
   * The file of a store in the package storage of the user.
   */
  static File getStore(String name)
   {
    return new File(be.re.util.Util.getPackageStorage(BasicAuthenticator.class), name);
   }

  public User getUser(String resource, String protocol, String username)
    throws PBEException
   {
    User           user = find(resource, protocol, username);

    if (user == null)
     {
      return
        delegate != null ?
          delegate.getUser(resource, protocol, username) : null;
     }

    // An entry without a password keeps its user name, and the password from the delegate goes
    // into a new BasicUser; the entry itself is not changed.
    return
      user.getPassword() != null || delegate == null ?
        user :
        new BasicUser
         (
          user.getUsername(),
          delegate.getPassword(resource, protocol, user.getUsername())
         );
   }

  private static Entry[] load() throws IOException, PBEException
   {
    List<Entry>    result = new ArrayList<Entry>();
    // Each row gives resource, protocol, user name and password in that order; any of them may be
    // null.
    String[][]     rows = readStore(STORE);

    for (int i = 0; i < rows.length; ++i)
     {
      result.add
       (
        new Entry
         (
          rows[i][0],
          rows[i][1],
          new BasicUser(rows[i][2], rows[i][3])
         )
       );
     }

    return result.toArray(new Entry[0]);
   }

  /**
   * Reads the rows of an encrypted store. A store that doesn't exist has no
   * rows.
   */
  static String[][] readStore(String name) throws IOException, PBEException
   {
    byte[]         bytes;
    File           file = getStore(name);
    DataInputStream
                   in;
    String[][]     rows;

    // With no file yet, the table starts empty, so lookups work before the first save.
    if (!file.exists())
     {
      return new String[0][];
     }

    bytes = Files.readAllBytes(file.toPath());

    // Example: a 48-byte file is 16 bytes of salt and 32 of cipher text. A wrong key or a damaged
    // file makes doFinal fail, which becomes a PBEException.
    try
     {
      in =
        new DataInputStream
         (
          new ByteArrayInputStream
           (
            getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 16)).
              doFinal(bytes, 16, bytes.length - 16)
           )
         );
     }
    catch (GeneralSecurityException e)
     {
      throw new PBEException(e);
     }

    // Reads back in exactly the order writeStore writes.
    rows = new String[in.readInt()][];

    for (int i = 0; i < rows.length; ++i)
     {
      rows[i] = new String[in.readInt()];

      for (int j = 0; j < rows[i].length; ++j)
       {
        rows[i][j] = in.readBoolean() ? in.readUTF() : null;
       }
     }

    return rows;
   }

  public static void save() throws IOException, PBEException
   {
    // Writes the table held in memory, four fields per row, over the previous store.
    Entry[]        entries = getAuthentications();
    String[][]     rows = new String[entries.length][];

    for (int i = 0; i < entries.length; ++i)
     {
      rows[i] =
        new String[]
         {
          entries[i].getResource(), entries[i].getProtocol(),
          entries[i].getUser().getUsername(), entries[i].getUser().getPassword()
         };
     }

    writeStore(STORE, rows);
   }

  /**
   * The new table holds for all instances at once, but it reaches the file only when save runs.
   */
  public static synchronized void setAuthentications(Entry[] entries)
   {
    authentications = entries;
   }

  static void writeStore(String name, String[][] rows)
    throws IOException, PBEException
   {
    ByteArrayOutputStream
                   bytes = new ByteArrayOutputStream();
    DataOutputStream
                   data = new DataOutputStream(bytes);
    OutputStream   out;
    byte[]         salt = new byte[16];

    data.writeInt(rows.length);

    for (int i = 0; i < rows.length; ++i)
     {
      data.writeInt(rows[i].length);

      for (int j = 0; j < rows[i].length; ++j)
       {
        data.writeBoolean(rows[i][j] != null);

        if (rows[i][j] != null)
         {
          data.writeUTF(rows[i][j]);
         }
       }
     }

    // Each write draws a new salt, so the same table gives different file bytes every time.
    new SecureRandom().nextBytes(salt);
    // The existing file is truncated; its directory must already exist, or FileOutputStream
    // throws.
    out = new FileOutputStream(getStore(name));

    try
     {
      // The salt is written unencrypted first, where readStore expects it.
      out.write(salt);
      out.write(getCipher(Cipher.ENCRYPT_MODE, salt).doFinal(bytes.toByteArray()));
     }
    catch (GeneralSecurityException e)
     {
      throw new PBEException(e);
     }
    finally
     {
      out.close();
     }
   }
 }
