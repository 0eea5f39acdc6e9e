/*
 * Appends each report message as a line to a file. setDispatcher subscribes it to a Dispatcher,
 * and setFilename closes the current stream and opens a new one for the given name; report writes
 * only while a stream is held. I/O errors are dropped without notice, and both setters announce
 * their change to property change listeners.
 */
package be.re.gui.reporter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogReporter implements ReportListener
{
  //----------------------------------------------------------------------------
  
  private DataOutputStream file = null;
  private String filename = "";
  private Dispatcher dispatcher = null;
  private PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);
  
  //----------------------------------------------------------------------------
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChange.addPropertyChangeListener(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void addPropertyChangeListener(String name,
                                        PropertyChangeListener listener)
  {
    propertyChange.addPropertyChangeListener(name, listener);
  }
  
  //----------------------------------------------------------------------------
  
  public Dispatcher getDispatcher()
  {
    return dispatcher;
  }
  
  //----------------------------------------------------------------------------
  
  public String getFilename()
  {
    return filename;
  }
  
  //----------------------------------------------------------------------------
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChange.removePropertyChangeListener(listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void removePropertyChangeListener(String name,
                                           PropertyChangeListener listener)
  {
    propertyChange.removePropertyChangeListener(name, listener);
  }
  
  //----------------------------------------------------------------------------
  
  public void report(ReportEvent e)
  {
    if (file != null)
    {
      try
      {
        // writeBytes keeps only the low eight bits of each character; a failed write is dropped
        // without notice.
        file.writeBytes(e.toString());
        file.writeByte('\n');
      }
      catch (IOException e0) {}
    }
  }
  
  //----------------------------------------------------------------------------
  
  public void setDispatcher(Dispatcher value)
  {
    // No identity check: setting the same dispatcher removes and re-adds this listener, and
    // PropertyChangeSupport fires nothing when old and new are equal and non-null.
    if (dispatcher != null)
      dispatcher.removeReportListener(this);
    Dispatcher old = dispatcher;
    dispatcher = value;
    if (dispatcher != null)
      dispatcher.addReportListener(this);
    propertyChange.firePropertyChange("dispatcher", old, dispatcher);
  }
  
  //----------------------------------------------------------------------------
  
  public void setFilename(String value)
  {
    // Equal names, including two nulls, return at once, so the open file is not reopened.
    if (filename == null ? value == null : filename.equals(value))
      return;
    if (file != null)
    {
      try
      {
        file.close();
      }
      catch (IOException e) {}
    }
    String old = filename;
    filename = value;
    if (value != null && !value.equals(""))
    {
      try
      {
        // FileOutputStream truncates an existing file; an empty or null name opens no new stream,
        // and an open failure is swallowed.
        file = new DataOutputStream(new FileOutputStream(filename));
      }
      catch (IOException e) {}
    }
    propertyChange.firePropertyChange("filename", old, filename);
  }

  //----------------------------------------------------------------------------
}
