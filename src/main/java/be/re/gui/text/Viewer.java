package be.re.gui.text;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Read-only pager over a Model in a wrapping JTextArea. It shows one screen of lines at a time and
 * fills unused rows with "~".
 */
public class Viewer
extends JComponent
{
    private int displayedLines;
    private int firstLine;
    private boolean firstSeen = false;
    private Model model = null;
    /**
     * Only appends are acted on, and only to show the first page once.
     */
    private ModelListener modelListener = new ModelAdapter()
    {
        public void appended(ModelEvent event)
        {
            initialize();
        }
    };
    private JTextArea text = new JTextArea()
    {
        // All key events go to handleKeyEvent instead of the text area, so typing and caret keys
        // never edit or scroll it.
        protected void processKeyEvent(KeyEvent event)
        {
            handleKeyEvent(event);
        }
    };

    public Viewer(Model model,
                  int rows,
                  int columns)
    {
        text.setLineWrap(true);
        text.setWrapStyleWord(false);
        text.setRows(rows);
        text.setColumns(columns);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        setLayout(new BorderLayout());
        add(text, BorderLayout.CENTER);
        setModel(model);
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent event)
            {
                adjustTextRoom();
            }
        });
    }

    /**
     * Graphics is null until the area is displayable, and is disposed once measured. Character
     * width uses 'm', which is valid because setFont only allows monospaced fonts. For example, 400
     * pixels wide at 8 pixels per character gives 50 columns.
     */
    private void adjustTextRoom()
    {
        Graphics graphics = text.getGraphics();

        if (graphics != null)
        {
            text.setColumns(text.getWidth()/graphics.getFontMetrics().charWidth('m'));
            text.setRows(text.getHeight()/graphics.getFontMetrics().getHeight());
            graphics.dispose();
            goToLine(firstLine);
        }
    }

    public Model getModel()
    {
        return model;
    }

    /**
     * Fills rows from line onward, or from line 0 when line is -1, the last line of an empty
     * model. The last line may wrap past the bottom row, because the check comes before each line
     * is added.
     */
    private void goToLine(int line)
    {
        String buffer = "";
        String lineSeparator = System.getProperty("line.separator");
        int occupiedRows = 0;
        int i = Math.max(line, 0);

        firstLine = i;
        displayedLines = 0;
        for (; occupiedRows < text.getRows() && i < model.lines(); i++)
        {
            // get(i, i) returns exactly one line.
            String plainText = model.get(i, i)[0];

            buffer += plainText + lineSeparator;
            occupiedRows += rowsForLine(plainText);
            displayedLines++;
        }
        for (int j = occupiedRows; j < text.getRows(); j++)
        {
            buffer += "~" + lineSeparator;
        }
        text.setText(buffer);
    }

    /**
     * Ctrl+PageDown puts the last line at the top and Ctrl+PageUp returns to line 0. Ctrl+C copies
     * the selection.
     */
    private void handleKeyEvent(KeyEvent event)
    {
        if (event.getID() != KeyEvent.KEY_PRESSED)
        {
            return;
        }
        switch (event.getKeyCode())
        {
            case KeyEvent.VK_PAGE_DOWN:

                if ((event.getModifiers() & InputEvent.CTRL_MASK) > 0)
                {
                    goToLine(model.lines() - 1);
                }
                else
                {
                    pageDown();
                }

                break;

            case KeyEvent.VK_PAGE_UP:

                if ((event.getModifiers() & InputEvent.CTRL_MASK) > 0)
                {
                    goToLine(0);
                }
                else
                {
                    pageUp();
                }

                break;

            case KeyEvent.VK_C:

                if ((event.getModifiers() & InputEvent.CTRL_MASK) > 0)
                {
                    text.copy();
                }

                break;
        }
    }

    /**
     * Appends may run off the event thread (Application loads on its own thread), so the first
     * page is drawn on the event thread. Later appends do not redraw.
     */
    private void initialize()
    {
        if (!firstSeen)
        {
            firstSeen = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    goToLine(0);
                }
            });
        }
    }

    /**
     * The last displayed line becomes the new first line, so one line overlaps between pages. When
     * one line fills the screen, the next line becomes the first.
     */
    private void pageDown()
    {
        goToLine(Math.min(firstLine + Math.max(displayedLines - 1, 1), model.lines() - 1));
    }

    /**
     * Walks back from firstLine until a screen's worth of rows is counted or line 0 is passed.
     * After the loop, i is one below the earliest line counted. An empty model counts no line.
     */
    private void pageUp()
    {
        int i = Math.min(firstLine, model.lines() - 1);

        for (int occupiedRows = 0;
             occupiedRows < text.getRows() && i >= 0;
             i--)
        {
            occupiedRows += rowsForLine(model.get(i, i)[0]);
        }
        // If firstLine alone filled the screen, this still moves up one line. Reaching the top (i
        // = -1) lands on line 0.
        goToLine((i == firstLine - 1 && i >= 0) ? i : i + 1);
    }

    /**
     * Wrapped rows for a line. With 80 columns: 170 chars give 3 rows, 160 give 2, and empty gives
     * 1. Zero columns give 0.
     */
    private int rowsForLine(String line)
    {
        return text.getColumns() == 0 ? 0 : (line.length() == 0 ? 1 : line.length()/text.getColumns() + Math.min(line.length()%text.getColumns(), 1));
    }

    public void setFont(Font font)
    {
        if (!"monospaced".equalsIgnoreCase(font.getName()))
        {
            throw new RuntimeException(new Exception("Viewer supports only monospaced fonts"));
        }
        // text is still null when this runs before the field initializers, as from a superclass
        // constructor.
        if (text != null)
        {
            text.setFont(font);
            adjustTextRoom();
        }
    }

    /**
     * value must be non-null. A model that already has lines is shown at once; an empty one waits
     * for its first append.
     */
    public void setModel(Model value)
    {
        if (model != null)
        {
            model.removeModelListener(modelListener);
        }
        model = value;
        if (model.lines() > 0)
        {
            firstSeen = true;
            goToLine(0);
        }
        else
        {
            firstSeen = false;
        }
        model.addModelListener(modelListener);
    }
}
