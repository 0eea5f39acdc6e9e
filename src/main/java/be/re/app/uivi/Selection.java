/*
 * Contract for a view whose selected URLs application actions work on. Through it callers enable
 * or disable actions against the selection, install accelerators and a mouse adapter, and show or
 * hide folders, previews and properties where supported. URLSelection implements it over a
 * URLSelector.
 */
package be.re.app.uivi;

import java.awt.event.MouseAdapter;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public interface Selection
{

  public void disable(Action action);
  public boolean enableConditionally(Action action, EnableOrDisable eod);
  public boolean folders();
  public String[] get();
  public JFrame getFrame();
  public URL getHelp();
  public URL getPageUrl();
  public boolean previews();
  public boolean properties();
  public void refresh();
  public void removeAccelerator(String name, KeyStroke stroke);
  public void select(URL url);
  public void selectAll();
  public void setAccelerator(String name, Action action, KeyStroke stroke);
  public void setMouseAdapter(MouseAdapter adapter);
  public void showFolders(boolean enable);
  public void showPreviews(boolean enable);
  public void showProperties(boolean enable);
  public boolean supportsFolders();
  public boolean supportsPreviews();
  public boolean supportsProperties();

}
