/*
 * Tracks local copies downloaded from WebDAV URLs and, on a daemon thread started by the
 * constructor, polls them every two seconds. A copy whose modification time changed is uploaded
 * with PUT under its stored lock token, and a record marked for removal is released. The records
 * list is shared between callers and the watcher thread and guarded by synchronizing on it.
 * Listeners are told after each add and each release. Releasing uploads one last time, unlocks
 * when allowed and deletes the local copy unless its last upload was refused.
 */
package be.re.app.uivi;

import be.re.webdav.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Watches the local copies of WebDAV documents that are opened for editing. A changed copy is
 * uploaded under its lock. Records that are set to be removed are released by the watching
 * thread; a copy whose last upload was refused is then kept.
 */
class WebDAVMonitor
{
  /**
   * Notified after each add and each release, on whichever thread did it, the watcher thread
   * included.
   */
  private List          listeners = new ArrayList();
  private List          records = new ArrayList();



  /**
   * The uivi owns the monitor, which reports its failures itself.
   */

  WebDAVMonitor(Uivi uivi)
  {
    // The watcher runs for the life of the process; as a daemon it doesn't keep the JVM alive.
    Thread      thread =
      new Thread
      (
        new Runnable()
        {
          public void run()
          {
            watch();
          }
        }
      );

    thread.setDaemon(true);
    thread.start();
  }



  void addChangedListener(ChangedListener listener)
  {
    listeners.add(listener);
  }



  void add(URL url, File tmpFile, String mimeType, String language,
    String lockToken)
  {
    // modified starts at the copy's current time, so an upload happens only after the file changes
    // later.
    Record      record = new Record();

    record.url = url;
    record.file = tmpFile;
    record.mimeType = mimeType;
    record.lockToken = lockToken;
    record.modified = tmpFile.lastModified();
    record.timestamp = System.currentTimeMillis();

    synchronized (records)
    {
      records.add(record);
    }

    fireChanged();
  }



  /**
   * Linear search by URL under the records lock; when one URL was added twice, the first record
   * wins.
   */
  private Record find(URL url)
  {
    synchronized (records)
    {
      for (int i = 0; i < records.size(); ++i)
      {
        if (((Record) records.get(i)).url.equals(url))
        {
          return (Record) records.get(i);
        }
      }
    }

    return null;
  }



  private void fireChanged()
  {
    // Iterating over a copied array means a listener that adds listeners doesn't disturb the loop;
    // each listener gets its own event object.
    ChangedListener[]   changedListeners =
      (ChangedListener[]) listeners.toArray(new ChangedListener[0]);

    for (int i = 0; i < changedListeners.length; ++i)
    {
      changedListeners[i].changed(new ChangedEvent(this));
    }
  }



  Record[] getRecords()
  {
    synchronized (records)
    {
      // Returns a snapshot, so callers and the watcher can iterate without holding the lock while
      // uploading.
      return (Record[]) records.toArray(new Record[0]);
    }
  }



  boolean isMonitored(URL url)
  {
    return find(url) != null;
  }



  boolean hasOpenDocuments()
  {
    return getRecords().length > 0;
  }



  /**
   * Releases on the calling thread right away and does nothing for a URL that isn't monitored.
   */
  void remove(URL url, boolean isWriteLockEndAllowed)
  {
    Record      record = find(url);

    if (record != null)
    {
      release(record, isWriteLockEndAllowed);
    }
  }



  /**
   * The record leaves the list first, so later watcher snapshots no longer contain it. A failure
   * in the final upload skips the unlock and the delete, and every failure here is only printed.
   */
  private void release(Record record, boolean isWriteLockEndAllowed)
  {
    synchronized (records)
    {
      records.remove(record);
    }

    try
    {
      upload(record);

      if (isWriteLockEndAllowed && record.lockToken != null)
      {
        new Client().unlock(record.url, record.lockToken);
      }

      // A copy whose last upload was refused stays on disk, because its path was given in the
      // error report.
      if (!record.unsaved)
      {
        record.file.delete();
      }
    }

    catch (Exception e)
    {
      be.re.util.Util.printStackTrace(e);
    }

    fireChanged();
  }



  /**
   * Only sets the flag; the watcher releases the record on its next pass and ends the lock.
   */
  void setToRemove(Record record, boolean toRemove)
  {
    record.toRemove = toRemove;
  }



  private void upload(Record record) throws Exception
  {
    // Modification times are compared, not contents: an unchanged time means nothing is sent.
    if (record.file.lastModified() == record.modified)
    {
      return;
    }

    // The new time is stored before sending, so a failed or refused upload is not tried again
    // until the file changes once more.
    record.modified = record.file.lastModified();

    InputStream in = new FileInputStream(record.file);

    try
    {
      Client.Response response =
        new Client().put(record.url, in, record.mimeType, record.lockToken);

      // A refused upload is reported with the path of the copy, which is kept until a later
      // change is stored.
      record.unsaved = response.getStatusCode() / 100 != 2;

      if (record.unsaved)
      {
        be.re.webdav.cmd.Util.report(record.url, response);
        be.re.webdav.cmd.Util.report(record.url,
          MessageFormat.format(Util.getResource("err_save_remote"),
          new Object[] { record.file.getAbsolutePath() }), false);
      }

      response.close();
    }

    finally
    {
      // The file stream is closed whether put returns or throws.
      in.close();
    }
  }



  private void watch()
  {
    while (true)
    {
      // Each pass works on a snapshot, so records added during a pass are first seen on the next
      // one, two seconds later.
      Record[]  current = getRecords();

      for (int i = 0; i < current.length; ++i)
      {
        if (current[i].toRemove)
        {
          release(current[i], true);
        }
        else
        {
          try
          {
            upload(current[i]);
          }

          catch (Exception e)
          {
            be.re.util.Util.printStackTrace(e);
          }
        }
      }

      try
      {
        Thread.sleep(2000);
      }

      catch (InterruptedException e)
      {
        // An interrupt ends the watcher for good; nothing starts another.
        return;
      }
    }
  }



  static class ChangedEvent extends EventObject
  {
    ChangedEvent(Object source)
    {
      super(source);
    }
  }



  interface ChangedListener
  {
    void changed(ChangedEvent event);
  }



  /**
   * One opened document, with fields the monitor reads and writes directly. The removal and
   * refused-upload flags drive release.
   */
  static class Record
  {
    private File        file;
    private String      lockToken;
    private String      mimeType;
    private long        modified;
    /**
     * add sets this to the current time; nothing in the monitor reads it back.
     */
    public long         timestamp;
    private boolean     toRemove;
    private boolean     unsaved;
    private URL         url;



    /**
     * Shows the document URL, so a record appears as its address.
     */
    public String toString()
    {
      return url.toString();
    }
  }
}
