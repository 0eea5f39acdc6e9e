/*
 * Exercises URLManager on the local file system and on zip archives reached through jar: URLs, all
 * inside a JUnit temporary folder. A shared resume callback records failures instead of aborting,
 * and the tests read its count at set points to tell which operations were refused. The last test
 * checks that an interrupt already pending on the calling thread makes copy and move leave the
 * target untouched.
 */
package be.re.net;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class URLManagerFileTest
 {
  @Rule
  public TemporaryFolder        folder = new TemporaryFolder();

  /**
   * JUnit creates a fresh instance for each test method, so this list starts empty in every test.
   */
  private final List            failures = new ArrayList();
  private final URLManager.Resume resume = (url, e) -> failures.add(e);

  /**
   * Create, list, copy, move, delete and the trash bin on file: URLs.
   */
  @Test
  public void files() throws Exception
   {
    URLManager  manager = new URLManager();
    URL         root = Util.fileToUrl(folder.getRoot());
    URL         dir = manager.create(new URL(root, "a%20dir"), true);
    URL         file = manager.create(new URL(dir, "f.txt"), false);
    URL         bin = manager.create(new URL(root, "bin"), true);
    URL         other = manager.create(new URL(root, "other"), true);

    // The space in the name is kept percent-encoded, and create adds the trailing slash for a
    // container.
    assertEquals(root + "a%20dir/", dir.toString());
    assertTrue(new File(folder.getRoot(), "a dir/f.txt").isFile());
    assertTrue(manager.isContainer(dir));
    assertEquals(1, manager.getContained(dir).length);
    assertEquals("f.txt", manager.getContainedProperties(dir)[0][0].value);

    manager.copy(new URL[] {dir}, other, resume, false);
    assertTrue(new File(folder.getRoot(), "other/a dir/f.txt").isFile());
    // Copying onto an existing copy without the overwrite flag reports one failure through resume
    // instead of throwing; the next call passes true and adds none.
    manager.copy(new URL[] {dir}, other, resume, false);
    assertEquals(1, failures.size());
    manager.copy(new URL[] {dir}, other, resume, true);
    assertEquals(1, failures.size());

    // file still names f.txt inside the first folder, so after the move it no longer exists there.
    manager.move(new URL[] {file}, other, resume);
    assertTrue(new File(folder.getRoot(), "other/f.txt").isFile());
    assertFalse(manager.exists(file));

    // useTrashBin answers true for a file: folder; the move that follows puts the folder into bin
    // with a plain move.
    assertTrue(manager.useTrashBin(dir));
    manager.move(new URL[] {dir}, bin, resume);
    assertTrue(new File(folder.getRoot(), "bin/a dir").isDirectory());

    // Destroying removes the folder together with the copies inside it; the failure count stays at
    // the one from the refused copy.
    manager.destroy(new URL[] {other}, resume);
    assertFalse(new File(folder.getRoot(), "other").exists());
    assertEquals(1, failures.size());
   }

  /**
   * An archive is a container; its entries are listed, created, copied out,
   * moved and deleted through jar: URLs.
   */
  @Test
  public void archives() throws Exception
   {
    File                archive = folder.newFile("x.zip");
    URLManager          manager = new URLManager();
    ZipOutputStream     out = new ZipOutputStream(new FileOutputStream(archive));
    URL                 url = Util.fileToUrl(archive);
    URL                 jar = new URL("jar:" + url + "!/");
    ZipFile             zip;

    // One directory entry and one file inside it. The stream is closed before any reading, because
    // a zip file is complete only once its central directory is written.
    out.putNextEntry(new ZipEntry("d/"));
    out.putNextEntry(new ZipEntry("d/e.txt"));
    out.write("hello".getBytes());
    out.close();

    assertTrue(Util.isArchive(url));
    assertTrue(manager.isContainer(url));
    // Listing the archive's file: URL returns jar: URLs made of the archive URL, !/ and the entry
    // name.
    assertEquals(jar + "d/", manager.getContained(url)[0].toString());
    assertEquals(jar + "d/e.txt", manager.getContained(new URL(jar, "d/"))[0].toString());

    manager.create(new URL(jar + "n/"), true);
    manager.copy(new URL[] {new URL(jar + "d/e.txt")}, Util.fileToUrl(folder.getRoot()), resume, false);
    assertEquals("hello", new String(Files.readAllBytes(new File(folder.getRoot(), "e.txt").toPath())));
    // Moving a file: URL onto the archive's file: URL stores it at the archive root as entry
    // e.txt.
    manager.move(new URL[] {Util.fileToUrl(new File(folder.getRoot(), "e.txt"))}, url, resume);
    manager.move(new URL(jar + "d/e.txt"), new URL(jar + "n/e.txt"));
    // d/ is destroyed after its only file has moved out; the archive must end without that entry
    // while n/e.txt and e.txt remain.
    manager.destroy(new URL[] {new URL(jar + "d/")}, resume);
    assertEquals(0, failures.size());

    zip = new ZipFile(archive);
    assertNotNull(zip.getEntry("e.txt"));
    assertNotNull(zip.getEntry("n/e.txt"));
    assertEquals(null, zip.getEntry("d/"));
    zip.close();
   }

  /**
   * Stopping a task interrupts its thread, which ends the copy or the move.
   */
  @Test
  public void interrupted() throws Exception
   {
    URLManager  manager = new URLManager();
    URL         dir = Util.fileToUrl(folder.newFolder("d"));
    URL         other = Util.fileToUrl(folder.newFolder("other"));

    // The flag is set before both calls. Neither creates other/d. Thread.interrupted then both
    // checks the flag and clears it, so the runner thread isn't left interrupted.
    Thread.currentThread().interrupt();
    manager.copy(new URL[] {dir}, other, resume, false);
    manager.move(new URL[] {dir}, other, resume);
    assertTrue(Thread.interrupted());
    assertFalse(new File(folder.getRoot(), "other/d").exists());
   }
 }
