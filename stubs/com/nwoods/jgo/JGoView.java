// Stand-in for the commercial JGo diagram library (com.nwoods.jgo), which no registry serves: only
// what be.re.webdav.cmd.VersionTree uses.

package com.nwoods.jgo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.MouseInputAdapter;

/**
 * Shows a document in a scrolled canvas. A click selects the object under the pointer (an area
 * that grabs the selection of its children is selected instead of them; shift or control extends
 * the selection). Dragging from a valid source port to a valid destination port adds a new link to
 * the document. A double click goes to the object under the pointer and then to its parents until
 * one handles it.
 */
public class JGoView extends JComponent
 {
  private JComponent            canvas;
  private MouseEvent            currentEvent;
  private JGoDocument           document;
  private JGoPort               linkFrom;
  private Point                 linkTo;
  private JScrollPane           scrollPane;
  private JGoSelection          selection = new JGoSelection(this);
  private List                  viewListeners = new ArrayList();

  private JGoDocumentListener   documentListener =
    new JGoDocumentListener()
     {
      public void documentChanged(JGoDocumentEvent e)
       {
        if (e.getHint() == JGoDocumentEvent.REMOVED)
          selection.clearSelection(e.getJGoObject());

        canvas.revalidate();
        canvas.repaint();
       }
     };

  public JGoView()
   {
    MouseInputAdapter   mouse =
      new MouseInputAdapter()
       {
        // In this stub a drag only redraws a pending link that starts at a port. Unlike JGo, whose
        // view moves the selected objects when the user drags them, nothing is moved here.
        public void mouseDragged(MouseEvent e)
         {
          currentEvent = e;
          doMouseMove(e.getModifiers(), e.getPoint(), e.getPoint());
         }

        public void mousePressed(MouseEvent e)
         {
          currentEvent = e;
          requestFocusInWindow();

          if (e.getClickCount() == 2)
            doMouseDblClick(e.getModifiers(), e.getPoint(), e.getPoint());
          else
            doMouseDown(e.getModifiers(), e.getPoint(), e.getPoint());
         }

        public void mouseReleased(MouseEvent e)
         {
          currentEvent = e;
          doMouseUp(e.getModifiers(), e.getPoint(), e.getPoint());
         }
       };

    canvas =
      new JComponent()
       {
        public Dimension getPreferredSize()
         {
          Rectangle     r = document.getBounds();

          return r == null ? new Dimension(100, 100) : new Dimension(r.x + r.width + 20, r.y + r.height + 20);
         }

        public String getToolTipText(MouseEvent e)
         {
          for (JGoObject o = pickDocObject(e.getPoint(), false); o != null; o = o.parent)
            if (o.getToolTipText() != null)
              return o.getToolTipText();

          return null;
         }

        protected void paintComponent(Graphics g)
         {
          paintCanvas((Graphics2D) g);
         }
       };

    canvas.setToolTipText("");
    canvas.addMouseListener(mouse);
    canvas.addMouseMotionListener(mouse);
    scrollPane = new JScrollPane(canvas);
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
    setFocusable(true);
    setDocument(new JGoDocument());
   }

  public void addViewListener(JGoViewListener listener)
   {
    viewListeners.add(listener);
   }

  public boolean doMouseDblClick(int modifiers, Point dc, Point vc)
   {
    for (JGoObject o = pickDocObject(dc, false); o != null; o = o.parent)
      if (o.doMouseDblClick(modifiers, dc, vc, this))
        break;

    return true;
   }

  public boolean doMouseDown(int modifiers, Point dc, Point vc)
   {
    JGoObject   leaf = pickDocObject(dc, false);
    JGoObject   object = pickDocObject(dc, true);

    if (leaf instanceof JGoPort && ((JGoPort) leaf).isValidSource())
     {
      linkFrom = (JGoPort) leaf;
      linkTo = dc;
     }

    if (object == null)
      selection.clearSelection();
    else if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) != 0)
      if (selection.isSelected(object))
        selection.clearSelection(object);
      else
        selection.extendSelection(object);
    else if (!selection.isSelected(object))
      selection.selectObject(object);

    canvas.repaint();

    return true;
   }

  public boolean doMouseMove(int modifiers, Point dc, Point vc)
   {
    if (linkFrom != null)
     {
      linkTo = dc;
      canvas.repaint();
     }

    return true;
   }

  public boolean doMouseUp(int modifiers, Point dc, Point vc)
   {
    if (linkFrom != null)
     {
      JGoPort   from = linkFrom;
      JGoObject leaf = pickDocObject(dc, false);
      JGoPort   to =
        leaf instanceof JGoPort ?
          (JGoPort) leaf : leaf != null && leaf.parent instanceof JGoBasicNode ? ((JGoBasicNode) leaf.parent).getPort() : null;

      linkFrom = null;
      canvas.repaint();

      if (to != null && to != from && to.isValidDestination())
        document.addObjectAtTail(new JGoLink(from, to));
     }

    return true;
   }

  void fireViewEvent(int hint)
   {
    JGoViewEvent        event = new JGoViewEvent(this, hint);

    for (Object listener: new ArrayList(viewListeners))
      ((JGoViewListener) listener).viewChanged(event);

    canvas.repaint();
   }

  public JComponent getCanvas()
   {
    return canvas;
   }

  public MouseEvent getCurrentMouseEvent()
   {
    return currentEvent;
   }

  public JGoDocument getDocument()
   {
    return document;
   }

  public Dimension getDocumentSize()
   {
    return canvas.getPreferredSize();
   }

  public Dimension getExtentSize()
   {
    return scrollPane.getViewport().getExtentSize();
   }

  public JGoSelection getSelection()
   {
    return selection;
   }

  public Point getViewPosition()
   {
    return scrollPane.getViewport().getViewPosition();
   }

  private void paintCanvas(Graphics2D g)
   {
    g.setColor(getBackground() != null ? getBackground() : Color.WHITE);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    for (Object o: new ArrayList(document.objects))
      ((JGoObject) o).paint(g, this);

    g.setColor(Color.BLUE);

    for (Object o: selection.objects())
     {
      Rectangle r = ((JGoObject) o).getBoundingRect();

      g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
     }

    if (linkFrom != null)
     {
      Point     from = linkFrom.getSpotLocation(0);

      g.drawLine(from.x, from.y, linkTo.x, linkTo.y);
     }
   }

  /**
   * The innermost object under the point, or with selectableOnly the object a click there selects.
   * Links are not picked.
   */
  public JGoObject pickDocObject(Point p, boolean selectableOnly)
   {
    JGoObject   result = null;

    for (int i = document.objects.size() - 1; i >= 0 && result == null; i--)
      result = pick((JGoObject) document.objects.get(i), p);

    if (result != null && selectableOnly)
      for (JGoArea a = result.parent; a != null; a = a.parent)
        if (a.isGrabChildSelection())
          result = a;

    return result;
   }

  private static JGoObject pick(JGoObject object, Point p)
   {
    if (object instanceof JGoLink)
      return null;

    if (object instanceof JGoArea)
     {
      List      children = ((JGoArea) object).children;
      JGoObject result = null;

      for (int i = children.size() - 1; i >= 0 && result == null; i--)
        result = pick((JGoObject) children.get(i), p);

      return result;
     }

    return object.getBoundingRect().contains(p) ? object : null;
   }

  public void removeViewListener(JGoViewListener listener)
   {
    viewListeners.remove(listener);
   }

  /**
   * Selects every object, going into the areas that leave the selection to their children.
   */
  public void selectAll()
   {
    List        todo = new ArrayList(document.objects);

    while (!todo.isEmpty())
     {
      JGoObject o = (JGoObject) todo.remove(0);

      if (o instanceof JGoArea && !((JGoArea) o).isGrabChildSelection())
        todo.addAll(((JGoArea) o).children);
      else
        selection.extendSelection(o);
     }
   }

  public void setDocument(JGoDocument document)
   {
    if (this.document != null)
      this.document.removeDocumentListener(documentListener);

    selection.clearSelection();
    this.document = document;
    document.addDocumentListener(documentListener);
    canvas.revalidate();
    canvas.repaint();
   }

  public void setHidingDisabledScrollbars(boolean hide)
   {
    scrollPane.setVerticalScrollBarPolicy
     (
      hide ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
     );
    scrollPane.setHorizontalScrollBarPolicy
     (
      hide ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
     );
   }

  public void setViewPosition(int x, int y)
   {
    scrollPane.getViewport().setViewPosition(new Point(Math.max(0, x), Math.max(0, y)));
   }
 }
