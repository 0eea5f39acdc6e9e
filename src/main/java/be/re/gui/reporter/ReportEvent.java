/*
 * Carries a report message and an error flag from a sender to ReportListener objects; dispatch
 * calls report on the listener it is handed, and toString returns the message.
 */
package be.re.gui.reporter;

import be.re.util.DispatchableEvent;

import java.util.EventListener;

public class ReportEvent extends DispatchableEvent
{
  //----------------------------------------------------------------------------
  
  private boolean error;
  private String message;

  //----------------------------------------------------------------------------

  public ReportEvent(Object source, String message)
  {
    // Reports made with this constructor are not errors.
    this(source, message, false);
  }
  
  //----------------------------------------------------------------------------

  public ReportEvent(Object source, String message, boolean error)
  {
    super(source);
    // A null message is stored as empty text, so toString never returns null.
    this.message = message == null ? "" : message;
    this.error = error;
  }

  //----------------------------------------------------------------------------
  
  public void dispatch(EventListener listener)
  {
    ((ReportListener)listener).report(this);
  }

  //----------------------------------------------------------------------------
  
  public boolean isError()
  {
    return error;
  }
  
  //----------------------------------------------------------------------------
    
  public String toString()
  {
    return message;
  }

  //----------------------------------------------------------------------------
}
