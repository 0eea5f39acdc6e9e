/*
 * Builds a help panel with welcome text, a search field and an HTML pane that renders a small
 * XHTML DOM held in document. Each non-whitespace key typed in the field schedules a Lucene search
 * of the field's text. On the first search, the index files are copied from class path resources
 * under /index/ into a new temporary directory, and a searcher is opened on that directory; both
 * are kept for later searches. Results replace the table in the DOM body with one row per hit,
 * holding a link and a bar of dashes scaled by score. The DOM is then serialized back into the
 * pane.
 */
package be.re.app.uivi;

import be.re.gui.util.GridBag;
import be.re.gui.util.HTMLPane;
import be.re.io.StreamConnector;
import be.re.util.Lucene;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class Help extends JPanel {
   /**
    * Stays null until the first search, then holds the copied index directory for every later
    * search.
    */
   private File directory;
   /**
    * showResults changes this tree and setText renders it, so the pane always shows its current
    * state.
    */
   private Document document;
   private HTMLPane htmlPane;
   private IndexSearcher indexSearcher;

   Help() {
      final JTextField search;
      final JTextArea textArea;
      final JPanel panel;
      final JPanel textPanel;

      htmlPane = new HTMLPane();
      setLayout(new GridBagLayout());
      panel = new JPanel();
      search = new JTextField(30);
      textArea = new JTextArea(Util.getResource("help_welcome"));
      textPanel = new JPanel(new BorderLayout());
      setBackground(htmlPane.getBackground());
      textArea.setEditable(false);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textPanel.setBackground(htmlPane.getBackground());
      textPanel.add(textArea, BorderLayout.CENTER);
      add(
            textPanel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 10, 10), 0, 0));
      panel.add(search);
      panel.setBackground(htmlPane.getBackground());
      add(panel, GridBag.constraints(0, 1, 1, 0));
      add(htmlPane, GridBag.constraints(0, 2, 1, 1));

      try {
         // The skeleton has an empty title and a div holding one space; result tables are appended
         // after that div.
         document = be.re.xml.Util.newDocumentBuilderFactory(false)
               .newDocumentBuilder().parse(
                     new InputSource(
                           new StringReader(
                                 "<html><head><title/></head><body><div> </div></body></html>")));
         setText();
      }
      catch (Exception exc) {
         // The constructor declares no checked exceptions, so a parse or render failure is
         // rethrown unchecked.
         throw new RuntimeException(exc);
      }

      search.addKeyListener(
            new KeyAdapter() {
               public void keyTyped(KeyEvent event) {
                  if (!Character.isWhitespace(event.getKeyChar())) {
                     // keyTyped arrives before the field inserts the character, so the search is
                     // deferred until the text includes it; whitespace keys start no search.
                     SwingUtilities.invokeLater(
                           new Runnable() {
                              public void run() {
                                 search(search.getText());
                              }
                           });
                  }
               }
            });
   }

   /**
    * The resource folder is found by the directory's name, which getDirectory sets to the chosen
    * index's last path segment; each name listed in that folder's files resource is copied to a
    * file of the same name.
    */
   private static void copy(URL index, File directory) throws IOException {
      final String[] file;

      file = be.re.util.Util.readLineConfig(
            Help.class.getResourceAsStream("/index/" + directory.getName() + "/files"));

      for (int fileIdx = 0; fileIdx < file.length; fileIdx++)
         StreamConnector.copy(
               Help.class.getResourceAsStream("/index/" + directory.getName() + "/" + file[
                     fileIdx]), new FileOutputStream(new File(directory, file[fileIdx])));
   }

   private File getDirectory() throws Exception {
      final URL index;

      // The first call creates a temp directory with prefix uivi. and suffix .index, then a
      // subdirectory named after the index URL's last path segment, and fills it; later calls
      // return that subdirectory unchanged.
      if (directory == null) {
         directory = be.re.io.Util.createTempDir(
               "uivi.",
               ".index",
               new File(System.getProperty("java.io.tmpdir")));
         index = getIndex();
         directory = new File(directory, be.re.net.Util.getLastPathSegment(index));
         directory.mkdir();
         copy(index, directory);
      }

      return(directory);
   }

   /**
    * Tries the full language tag of the default locale, then its bare language, then en; for
    * French in Belgium the order is the getLanguageTag form, /index/fr/, /index/en/. Returns null
    * if none of these exists.
    */
   private URL getIndex() {
      URL index;

      index = Help.class.getResource(
            "/index/" + be.re.util.Util.getLanguageTag(Locale.getDefault()) + "/");

      if (index == null)
         index = Help.class.getResource("/index/" + Locale.getDefault().getLanguage() + "/");

      if (index == null)
         index = Help.class.getResource("/index/en/");

      return(index);
   }

   private IndexSearcher getIndexSearcher() throws Exception {
      if (indexSearcher == null)
         indexSearcher = new IndexSearcher(
               org.apache.lucene.store.FSDirectory.getDirectory(getDirectory()));

      return(indexSearcher);
   }

   /**
    * Scales scores into 0 to 1 when the best score exceeds 1; with a maximum of 2.5, a hit scoring
    * 1.25 becomes 0.5. If the maximum is 1 or less, scores stay raw.
    */
   private float getScore(TopDocs topDocs, int idx) {
      return(topDocs.scoreDocs[idx].score
            * (topDocs.getMaxScore() > 1 ? 1 / topDocs.getMaxScore() : 1));
   }

   private static String scoreBar(float score) {
      final char[] bar;

      // Twenty dashes stand for a full score, so 0.5 gives 10 and 0.24 rounds to 5.
      bar = new char[Math.round(score * 20)];
      Arrays.fill(bar, '\u2014');
      return(new String(bar));
   }

   private void search(String query) {
      // The menu bar is taken on the first search, because the enclosing frame and its menu bar
      // only exist after this panel is built.
      if (htmlPane.getHelpMenuBar() == null)
         htmlPane.setHelpMenuBar(
               ((JFrame)be.re.gui.util.Util.getFrame(this)).getJMenuBar()); // After construction

      try {
         // The query is parsed against the contents field with the analyzer for the default
         // locale, rewritten, and limited to the top 1000 hits.
         showResults(
               getIndexSearcher().search(
                     getIndexSearcher().rewrite(
                           new QueryParser(
                                 "contents",
                                 Lucene.getAnalyzer(
                                       be.re.util.Util.getLanguageTag(Locale.getDefault()))).parse(
                                       query)), null, 1000));
      }
      catch (Exception exc) {
         // Any failure, such as a query the parser rejects, is only printed, and the results
         // already shown stay in place.
         be.re.util.Util.printStackTrace(exc);
      }
   }

   private void setText() throws Exception {
      final Transformer transformer;
      final StringWriter writer;

      transformer = TransformerFactory.newInstance().newTransformer();
      writer = new StringWriter();
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      // Serializes the whole DOM as XML without a declaration and replaces the pane's entire text.
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      htmlPane.setText(writer.toString());
   }

   private void showResults(TopDocs topDocs) throws Exception {
      Node body;
      Node table = null;
      Node tbody = null;

      body = be.re.xml.Util.selectFirstChild(document.getDocumentElement(), "body");
      table = be.re.xml.Util.selectFirstChild(body, "table");

      // The previous table is removed first, so results from earlier searches never pile up.
      if (table != null)
         body.removeChild(table);

      // tbody exists only when there are hits; the loop below relies on scoreDocs being empty
      // otherwise.
      if (topDocs.totalHits > 0) {
         table = document.createElement("table");
         body.appendChild(table);
         tbody = document.createElement("tbody");
         table.appendChild(tbody);
      }

      for (int idx = 0; idx < topDocs.scoreDocs.length; idx++) {
         final Element a;
         org.apache.lucene.document.Document doc;
         Node td;
         final Node tr;

         td = document.createElement("td");
         tr = document.createElement("tr");
         a = (Element)td.appendChild(document.createElement("a"));
         doc = getIndexSearcher().doc(topDocs.scoreDocs[idx].doc);
         tbody.appendChild(tr);
         tr.appendChild(td);
         // Each hit's stored path field becomes a resource: link, and its title field becomes the
         // link text.
         a.setAttribute("href", "resource:" + doc.getField("path").stringValue());
         a.appendChild(document.createTextNode(doc.getField("title").stringValue()));
         td = document.createElement("td");
         td.appendChild(document.createTextNode(scoreBar(getScore(topDocs, idx))));
         tr.appendChild(td);
      }

      // The pane shows nothing new until the changed DOM is serialized again.
      setText();
   }

}
