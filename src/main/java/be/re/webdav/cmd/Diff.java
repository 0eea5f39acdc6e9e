/*
 * Shows the differences between two WebDAV resources in a Swing window, or between one resource
 * and the version before it. main checks the kind of each URL with getType and picks the other
 * side either from the second argument or from a REPORT read by getPrevious. It then sends a GET
 * that carries that other URL. Depending on the reply's content type, the body is shown directly
 * as a diff, diffed locally against a second GET by compare, or saved to a temporary file and
 * opened by another application. showResult turns diff lines into styled text and records runs of
 * changed lines as Block ranges, which the next and previous buttons and the arrow keys step
 * through with gotoNext and gotoPrevious.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.gui.util.ActionSpace;
import be.re.gui.util.TextFrame;
import be.re.io.StreamConnector;
import be.re.util.MimeType;
import be.re.webdav.Client;
import be.re.xml.ExpandedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static methods; the state of one diff window lives in the text pane and the positions
 * list handed between showResult, createButtonPanel and the goto methods.
 */
public class Diff
    {
    /**
     * Kinds returned by getType, which uses -1 beside them for a resource that can't be compared;
     * main refuses a pair where both are VCR.
     */
    private static final int VCR=0, VERSION=1;

    /**
     * Creates the button for the shared next action and sets the label on the action, with the
     * mnemonic marker removed. The right arrow key is bound anywhere in the frame's window to the
     * same action object, so the button and the key stay enabled and disabled together. The button
     * goes in column 1, right of the previous button.
     */
    private static JButton addNextButton(TextFrame frame,
                                         JPanel buttonPanel,
                                         ActionSpace action)
        {
        JButton button;

        button=new JButton();
        action.add(button);
        action.setText(be.re.gui.util.Util.unescapeMnemonic(Util.getResource("label_next")));
        button.setToolTipText("->");
        be.re.gui.util.Util.setMnemonic(button, Util.getResource("label_next"));
        ((JComponent)frame.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next");
        ((JComponent)frame.getContentPane()).getActionMap().put("next", action);
        buttonPanel.add(button, new GridBagConstraints(1, 0, 1, 1, 1, 1,
                                                       GridBagConstraints.CENTER,
                                                       GridBagConstraints.NONE,
                                                       new Insets(5, 1, 5, 1),
                                                       0, 0));
        return button;
        }

    /**
     * Mirrors addNextButton for column 0, with the left arrow key bound under the name previous.
     */
    private static JButton addPreviousButton(TextFrame frame,
                                             JPanel buttonPanel,
                                             ActionSpace action)
        {
        JButton button;

        button=new JButton();
        action.add(button);
        action.setText(be.re.gui.util.Util.unescapeMnemonic(Util.getResource("label_previous")));
        button.setToolTipText("<-");
        be.re.gui.util.Util.setMnemonic(button, Util.getResource("label_previous"));
        ((JComponent)frame.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "previous");
        ((JComponent)frame.getContentPane()).getActionMap().put("previous", action);
        buttonPanel.add(button, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                                       GridBagConstraints.CENTER,
                                                       GridBagConstraints.NONE,
                                                       new Insets(5, 2, 5, 1),
                                                       0, 0));
        return button;
        }

    /**
     * Removes bold from the whole text by treating it as one block from offset 0 to the last
     * character; markBlock's length to-from+1 then equals the document length, which is 0 for an
     * empty document.
     */
    private static void clearSelection(JTextPane textPane)
        {
        Block block;

        block=new Block();
        block.from=0;
        block.to=textPane.getDocument().getLength()-1;
        markBlock(textPane, block, false);
        }

    /**
     * Fetches url and diffs the already open first stream against its body, using the charset in
     * type for both sides. The generated diff is written as UTF-8, so that charset is what
     * showResult gets. A status other than 200 is reported instead and nothing is shown; the
     * finally closes the response on both paths.
     */
    private static void compare(Client client, InputStream first, URL url,
                                String type)
            throws Exception
        {
        Client.Response response;

        response=client.get(url, new String[] {}, new String[] {}, null);
        try
            {
            if (response.getStatusCode()!=HttpURLConnection.HTTP_OK)
                Util.report(url, response);
            else
                showResult(compare(first, response.getBody(),
                                   type), "text/x-be-re-diff; charset=UTF-8");
            }
        finally
            {
            response.close();
            }
        }

    /**
     * Runs the line diff in memory: both streams are decoded with the same charset, and each
     * change is printed on its own line through its toString. The caller gets a stream over the
     * finished bytes, so the whole result is held in memory.
     */
    private static InputStream compare(InputStream first, InputStream second,
                                       String type)
            throws Exception
        {
        String encoding;
        ByteArrayOutputStream out;
        be.re.util.Diff.Change[] changes;
        PrintWriter writer;

        encoding=MimeType.getParameter(type, "charset");
        out=new ByteArrayOutputStream();
        // A content type without a charset parameter falls back to UTF-8 for both inputs.
        if (encoding==null)
            encoding="UTF-8";
        changes=be.re.util.Diff.diff(new InputStreamReader(first, encoding),
                                     new InputStreamReader(second, encoding));
        writer=new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        for (int i=0; i<changes.length; i++)
            writer.println(changes[i]);
        // Closing the writer flushes the encoder into out before its bytes are taken.
        writer.close();
        return new ByteArrayInputStream(out.toByteArray());
        }

    /**
     * Builds the previous/next panel around the positions list from showResult, which holds blocks
     * in document order. Because of that order the caret listener needs only the first and last
     * block: next is enabled while the caret is before the last block's start, and previous while
     * it is after the first block's start. These tests match the strict comparisons in gotoNext
     * and gotoPrevious, so an enabled action finds a block to move to.
     */
    private static JPanel createButtonPanel(TextFrame frame,
                                            final JTextPane textPane,
                                            final List positions)
        {
        JPanel buttonPanel;
        ActionSpace next, previous;

        buttonPanel=new JPanel(new GridBagLayout());
        next=new ActionSpace();
        previous=new ActionSpace();
        next.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent event)
                {
                gotoNext(textPane, positions);
                }
            });
        previous.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent event)
                {
                gotoPrevious(textPane, positions);
                }
            });
        addNextButton(frame, buttonPanel, next);
        addPreviousButton(frame, buttonPanel, previous);
        next.setEnabled(positions.size()>0);
        // Previous starts disabled; the caret listener recomputes both actions whenever the caret
        // moves.
        previous.setEnabled(false);
        textPane.addCaretListener(new CaretListener()
            {
            public void caretUpdate(CaretEvent event)
                {
                next.setEnabled(positions.size()>0 && (event.getDot()<
                                ((Block)positions.get(positions.size()-1)).from));
                previous.setEnabled(positions.size()>0 && (event.getDot()>
                                    ((Block)positions.get(0)).from));
                }
            });
        return buttonPanel;
        }

    /**
     * Chooses among several predecessors of one version. If the version lists no activity href,
     * the predecessor whose activity-set has no href is taken; otherwise it is the predecessor
     * that shares one of its activities. Either helper returns null when it finds no candidate or
     * more than one.
     */
    private static URL findBestMatch(URL url, Element propstat)
            throws MalformedURLException
        {
        Element[] activities;

        activities=be.re.xml.Util.selectElements(propstat, new ExpandedName[]
            {
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "activity-set"),
            new ExpandedName("DAV:", "href")
            });
        return (activities.length==0?
                findPredecessorWithoutActivity(url, propstat):
                findPredecessorWithMatchingActivity(url, activities,
                                                    propstat));
        }

    /**
     * Compares the text of each own activity href with every predecessor activity href. The first
     * hit records that predecessor's href, found as the href before its propstat (href,
     * activity-set, prop, propstat). Any second hit returns null, even one on the same
     * predecessor. Example: own {a}, P1 {a}, P2 {b} gives P1; own {a}, P1 {a}, P2 {a} gives null.
     */
    private static URL findPredecessorWithMatchingActivity(URL url,
                                                           Element[] activities,
                                                           Element propstat)
            throws MalformedURLException
        {
        Element[] predecessorActivities;
        String result;

        predecessorActivities=be.re.xml.Util.selectElements(propstat, new ExpandedName[]
            {
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "predecessor-set"),
            new ExpandedName("DAV:", "response"),
            new ExpandedName("DAV:", "propstat"),
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "activity-set"),
            new ExpandedName("DAV:", "href")
            });
        result=null;
        for (int i=0; i<activities.length; i++)
            for (int j=0; j<predecessorActivities.length; j++)
                if (be.re.xml.Util.getText(activities[i]).equals(be.re.xml.Util.getText(predecessorActivities[j])))
                    if (result==null)
                        result=be.re.xml.Util.getText(be.re.xml.Util.selectPreviousSibling(predecessorActivities[j].getParentNode().getParentNode().getParentNode(), "DAV:", "href"));
                    else
                        return null;
        // Relative hrefs resolve against the requested URL.
        return (result==null?null:new URL(url, result));
        }

    /**
     * Picks the single predecessor whose activity-set element has no href child, taking its href
     * as the sibling before its propstat (activity-set, prop, propstat). A predecessor with no
     * activity-set element is not a candidate, and two or more candidates give null.
     */
    private static URL findPredecessorWithoutActivity(URL url,
                                                      Element propstat)
            throws MalformedURLException
        {
        Element[] predecessorActivitySets;
        String result;

        predecessorActivitySets=be.re.xml.Util.selectElements(propstat, new ExpandedName[]
            {
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "predecessor-set"),
            new ExpandedName("DAV:", "response"),
            new ExpandedName("DAV:", "propstat"),
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "activity-set")
            });
        result=null;
        for (int i=0; i<predecessorActivitySets.length; i++)
            if (be.re.xml.Util.selectFirstChild(predecessorActivitySets[i], "DAV:", "href")==null)
                if (result==null)
                    result=be.re.xml.Util.getText(be.re.xml.Util.selectPreviousSibling(predecessorActivitySets[i].getParentNode().getParentNode(), "DAV:", "href"));
                else
                    return null;
        return (result==null?null:new URL(url, result));
        }

    /**
     * Returns the first DAV:checked-out href found under the responses, resolved against url, or
     * null when there is none.
     */
    private static URL getCheckedOut(URL url, Document document)
            throws MalformedURLException
        {
        Element href;

        href=be.re.xml.Util.selectElement(document.getDocumentElement(),
                                          new ExpandedName[]
            {
            new ExpandedName("DAV:", "response"),
            new ExpandedName("DAV:", "propstat"),
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "checked-out"),
            new ExpandedName("DAV:", "href")
            });
        return (href==null?null:new URL(url, be.re.xml.Util.getText(href)));
        }

    private static String getOperation(String line)
        {
        return (line.startsWith("D|")?"D":
                (line.startsWith("I|")?"I":
                 (line.startsWith("U|")?"U":null)));
        }

    /**
     * Finds the version to compare with, using a depth 0 REPORT whose body is the res/previous.xml
     * resource. A DAV:checked-out href in the answer wins. Otherwise the version propstats are
     * scanned in order, and the first with any predecessor decides: a single predecessor is
     * returned directly, and several are narrowed by findBestMatch. A status other than 207, a
     * null document, or no predecessor at all gives null.
     */
    private static URL getPrevious(Client client, URL url)
            throws Exception
        {
        Client.Response response;

        response=new Client().report(url, Diff.class.getResourceAsStream("res/previous.xml"), null, "0");
        try
            {
            Document document;
            URL result;

            // 207 Multi-Status
            if (response.getStatusCode()!=207)
                {
                Util.report(url, response);
                return null;
                }
            document=response.createDocument();
            if (document==null)
                return null;
            result=getCheckedOut(url, document);
            if (result!=null)
                return result;
            else
                {
                Element[] propstats;

                // Propstats nested under DAV:checked-in are preferred, with the response's own
                // propstats as the fallback.
                propstats=getVersionPropstats(document);
                for (int i=0; i<propstats.length; i++)
                    {
                    Element[] predecessors;

                    predecessors=be.re.xml.Util.selectElements(propstats[i], new ExpandedName[]
                        {
                        new ExpandedName("DAV:", "prop"),
                        new ExpandedName("DAV:", "predecessor-set"),
                        new ExpandedName("DAV:", "response"),
                        new ExpandedName("DAV:", "href")
                        });
                    if (predecessors.length>0)
                        return (predecessors.length==1?
                                new URL(url, be.re.xml.Util.getText(predecessors[0])):
                                findBestMatch(url, propstats[i]));
                    }
                }
            return null;
            }
        finally
            {
            response.close();
            }
        }

    /**
     * Returns VERSION or VCR only when the DAV resourcetype property reads as collection or as the
     * empty string; any other value, null included, yields -1. Between the two kinds,
     * be.re.webdav.Util.isVersion on the URL decides.
     */
    private static int getType(Client client, URL url)
            throws Exception
        {
        String type;

        type=client.getSimpleLiveProperty(url, "resourcetype");
        return (!"collection".equals(type) && !"".equals(type)? -1:
                (be.re.webdav.Util.isVersion(url)? VERSION: VCR));
        }

    /**
     * Looks first at propstats nested inside the DAV:checked-in property and falls back to the
     * top-level response propstats when there are none, so getPrevious can read
     * DAV:predecessor-set from either place.
     */
    private static Element[] getVersionPropstats(Document document)
        {
        Element[] propstats;

        propstats=be.re.xml.Util.selectElements(document.getDocumentElement(),
                                                new ExpandedName[]
            {
            new ExpandedName("DAV:", "response"),
            new ExpandedName("DAV:", "propstat"),
            new ExpandedName("DAV:", "prop"),
            new ExpandedName("DAV:", "checked-in"),
            new ExpandedName("DAV:", "response"),
            new ExpandedName("DAV:", "propstat")
            });
        if (propstats.length==0)
            propstats=be.re.xml.Util.selectElements(document.getDocumentElement(),
                                                    new ExpandedName[]
                {
                new ExpandedName("DAV:", "response"),
                new ExpandedName("DAV:", "propstat")
                });
        return propstats;
        }

    /**
     * Clears the bold marking, then moves the caret to the first block that starts strictly after
     * it, bolds that block and scrolls it into view. Blocks are in document order, so the first
     * match is the nearest. With the caret inside a block, that block's start lies behind it, so
     * the following block is chosen. If no block qualifies, only the marking is cleared.
     */
    private static void gotoNext(JTextPane textPane, List positions)
        {
        clearSelection(textPane);
        for (int i=0; i<positions.size(); i++)
            if (((Block)positions.get(i)).from>textPane.getCaretPosition())
                {
                textPane.setCaretPosition(((Block)positions.get(i)).from);
                markBlock(textPane, (Block)positions.get(i), true);
                break;
                }
        }

    /**
     * Walks the blocks backward to the nearest start strictly before the caret. Each move leaves
     * the caret at a block's start, so the next press moves to an earlier block instead of the
     * same one.
     */
    private static void gotoPrevious(JTextPane textPane, List positions)
        {
        clearSelection(textPane);
        for (int i=positions.size()-1; i>=0; i--)
            if (((Block)positions.get(i)).from<textPane.getCaretPosition())
                {
                textPane.setCaretPosition(((Block)positions.get(i)).from);
                markBlock(textPane, (Block)positions.get(i), true);
                break;
                }
        }

    /**
     * Used for content that is neither a diff nor plain text. The body is written to a temporary
     * file made by Util.createTempFileFromRemote from the URL and media type, and the file's URL
     * goes to Service.launch. mimeType is null when the response had no Content-Type value.
     */
    private static void launchApplication(Client.Response response, URL url,
					  String mimeType)
	    throws Exception
	{
	File tmpFile=Util.createTempFileFromRemote(url.toString(), response, mimeType);
	StreamConnector.copy(response.getBody(),
			     new FileOutputStream(tmpFile));
	Service.launch(be.re.net.Util.fileToUrl(tmpFile), false);
	}

    /**
     * Accepts one URL, compared with its previous version, or two URLs compared with each other;
     * any other count is reported. The first phase, between startBusy and endBusy, resolves both
     * sides and obtains a 200 response; any exception there is printed and reported and ends the
     * run. The second phase consumes that response according to its Content-Type and closes it.
     */
    public static void main(String[] arg)
            throws Exception
        {
        Client client;
        Client.Response response;
        URL url, compareWith;

        if (arg.length!=1 && arg.length!=2)
            Util.report(null, Util.getResource("err_one_or_two_urls"), true);
        else
            {
            client=new Client();
            response=null;
            url=new URL(arg[0]);
            compareWith=null;
            try
                {
                int type, type2;

                Service.startBusy();
                // type2 stays -1 with one argument, which later selects the getPrevious path.
                type2= -1;
                type=getType(client, url);
                if (type==-1)
                    {
                    Util.report(new URL(arg[0]), Util.getResource("err_bad_cmp_resource"), true);
                    return;
                    }
                if (arg.length==2)
                    {
                    type2=getType(client, new URL(arg[1]));
                    // Two VCRs are refused, so at least one side is a version.
                    if (type2==-1 || (type2==VCR && type==VCR))
                        {
                        Util.report(new URL(arg[0]), Util.getResource("err_bad_cmp_resource"), true);
                        return;
                        }
                    }
                if (type2!= -1)
                    {
                    // Swaps the arguments so the VCR is always the one fetched and the version
                    // becomes compareWith.
                    if (type2==VCR)
                        {
                        compareWith=url;
                        url=new URL(arg[1]);
                        }
                    else
                        compareWith=new URL(arg[1]);
                    }
                else if ((compareWith=getPrevious(client, url))==null)
                    {
                    Util.report(new URL(arg[0]), Util.getResource("err_no_previous"), true);
                    return;
                    }
                // compareWith travels with the request. The response may be a ready-made diff or
                // plain text still to be compared.
                response=client.get(url, new String[] {}, new String[] {}, null, compareWith);
                // A failed GET is closed here, because returning from this try skips the later
                // finally that closes the response.
                if (response.getStatusCode()!=HttpURLConnection.HTTP_OK)
                    {
                    try
                        {
                        Util.report(url, response);
                        }
                    finally
                        {
                        response.close();
                        }
                    return;
                    }
                }
            catch (Exception exception)
                {
                be.re.util.Util.printStackTrace(exception);
                Util.report(url, exception);
                return;
                }
            finally
                {
                // Runs on success, failure and early return alike, so the busy state ends on every
                // path out of the first phase.
                Service.endBusy();
                }
            try
                {
                String[] contentType;

                contentType=response.getHeaders().get("Content-Type");
                // Only the first Content-Type value is used. Its parameters are dropped for the
                // test but passed on whole, so the charset still reaches the readers. Example:
                // text/plain; charset=ISO-8859-1 matches text/plain, and compare decodes both
                // sides as ISO-8859-1.
                if (contentType.length>0)
                    {
                    String withoutEncoding;

                    withoutEncoding=MimeType.getMediaType(contentType[0])+"/"+MimeType.getSubtype(contentType[0]);
                    if ("text/x-be-re-diff".equals(withoutEncoding))
                        showResult(response.getBody(), contentType[0]);
                    else if ("text/plain".equals(withoutEncoding))
                        compare(client, response.getBody(), compareWith, contentType[0]);
                    else
			launchApplication(response, url, contentType[0]);
                    }
                else
		    launchApplication(response, url, null);
                }
            finally
                {
                response.close();
                }
            }
        }

    /**
     * Sets or clears bold on the inclusive range from..to with replace set to false, so the
     * background, strikethrough and underline from showResult stay. When selecting, it scrolls to
     * a rectangle from the top of the first character to the bottom of the last, as wide as the
     * first character. A BadLocationException only skips the scrolling.
     */
    private static void markBlock(JTextPane textPane, Block block,
                                  boolean selected)
        {
        SimpleAttributeSet attributes;

        attributes=new SimpleAttributeSet();
        attributes.addAttribute(StyleConstants.CharacterConstants.Bold, new Boolean(selected));
        textPane.getStyledDocument().setCharacterAttributes(block.from, block.to-block.from+1, attributes, false);
        if (selected)
            try
                {
                Rectangle from, to;

                from=textPane.modelToView(block.from);
                to=textPane.modelToView(block.to);
                textPane.scrollRectToVisible(new Rectangle(from.x, from.y,
                                                           from.width,
                                                           to.y+to.height-from.y));
                }
            catch (BadLocationException exception)
                {
                }
        }

    private static void showResult(InputStream in, String mimeType)
            throws Exception
        {
        Block currentBlock;

        currentBlock=null;
        JTextPane textPane;
        JPanel buttonPanel;
        JScrollPane pane;
        List positions;
        String encoding;
        BufferedReader buf;
        TextFrame frame;

        encoding=MimeType.getParameter(mimeType, "charset");
        buf=new BufferedReader(new InputStreamReader(in, encoding!=null?encoding:"UTF-8"));
        positions=new ArrayList();
        textPane=new JTextPane();
        textPane.setEditable(false);
        textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize()));
        textPane.getCaret().setVisible(true);
        textPane.setBorder(new EmptyBorder(8, 8, 0, 8));
        // Makes the caret visible again on each focus gain, beyond the single call made above.
        textPane.addFocusListener(new FocusAdapter()
            {
            public void focusGained(FocusEvent event)
                {
                textPane.getCaret().setVisible(true);
                }
            });
        for (String line=buf.readLine(); line!=null; line=buf.readLine())
            {
            SimpleAttributeSet attributes;
            String operation;

            attributes=new SimpleAttributeSet();
            operation=getOperation(line);
            if ("D".equals(operation) || "I".equals(operation))
                {
                attributes.addAttribute(StyleConstants.ColorConstants.Background, new Color(229, 208, 208));
                if (currentBlock==null)
                    {
                    currentBlock=new Block();
                    positions.add(currentBlock);
                    currentBlock.from=textPane.getDocument().getLength();
                    }
                }
            else
                currentBlock=null;
            if ("D".equals(operation))
                attributes.addAttribute(StyleConstants.CharacterConstants.StrikeThrough, Boolean.TRUE);
            else if ("I".equals(operation))
                attributes.addAttribute(StyleConstants.CharacterConstants.Underline, Boolean.TRUE);
            textPane.getDocument().insertString(textPane.getDocument().getLength(),
                                                (operation!=null?line.substring(operation.length()+1):line)+"\n",
                                                attributes);
            // After each changed line, the block end moves to the newline just inserted. Example:
            // with 10 characters present, D|abc inserts abc plus a newline at offsets 10 to 13, so
            // from=10 and to=13.
            if ("D".equals(operation) || "I".equals(operation))
                currentBlock.to=textPane.getDocument().getLength()-1;
            }
        // The frame is built after all text is in, so positions is complete when createButtonPanel
        // reads its size.
        frame=new TextFrame(Util.getResource("title_diff"), false);
        buttonPanel=createButtonPanel(frame, textPane, positions);
        pane=new JScrollPane(textPane);
        pane.setBorder(null);
        frame.getContentPane().add(pane, BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Showing the frame and focusing the button panel are posted to the Swing event thread.
        SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
                {
                frame.setVisible(true);
                buttonPanel.requestFocus();
                }
            });
        }

    /**
     * Holds the inclusive character offsets of one run of changed lines; to is the offset of the
     * run's last newline. Instances sit in positions in document order.
     */
    private static class Block
        {
        private int from, to;
        }
    }
