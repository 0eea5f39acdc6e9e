/*
 * Serves one PUT request given as arguments (method, file path, byte count): it copies standard
 * input into the file through a LimitedLengthInputStream sized by the count, then prints an
 * HTTP/1.0 status line.
 */
package be.re.util;

import be.re.io.LimitedLengthInputStream;
import be.re.io.StreamConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ApachePut {

  /**
   * SecurityException gives 403, FileNotFoundException gives 404, and anything else gives 500.
   */
  private static int getCode(Throwable e) {
    return e instanceof SecurityException
      ? 403
      : e instanceof FileNotFoundException
        ? 404
        : 500;
  }

  public static void main(String[] args) throws Exception {
    // A wrong argument count, a null path or length, or any other method all end in 400.
    if (args.length == 3 && args[2] != null && args[1] != null && "PUT".equalsIgnoreCase(args[0])) {
      int length;
      try {
        length = Integer.parseInt(args[2]);
      }
      catch (Throwable e) {
        reply(400, "Bad Request");
        return;
      }
      File file = new File(args[1]);
      try {
        // This result separates 201 for a new file from 204 for an existing one.
        boolean created = file.createNewFile();
        StreamConnector.copy(new LimitedLengthInputStream(System.in, length), new FileOutputStream(file));
        reply(created ? 201 : 204, created ? "Created" : "No Content");
      }
      catch (Throwable e) {
        reply(getCode(e), e.getMessage());
      }
    }
    else {
      reply(400, "Bad Request");
    }
  }

  private static void reply(int code, String message) {
    System.out.println("HTTP/1.0 " + code + " " + message);
  }
}
