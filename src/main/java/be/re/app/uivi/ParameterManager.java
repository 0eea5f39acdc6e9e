package be.re.app.uivi;

import be.re.io.StreamConnector;
import be.re.util.Array;
import be.re.util.EventMulticaster;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Manages the configuration.
 * Some methods produce a {@link #loadParameters load}.
 */
class ParameterManager {

    /** The actions contained in {@link #document}. */
    private Action actions[] = null;

    /** The document that {@link #actions} were built from; any getter may load a newer one. */
    private Document actionsDocument = null;

    /** A list of listeners for ActionChangedEvents. */
    private EventMulticaster actionsChangedListeners = new EventMulticaster();

    /**
     * The bundled default parameters, parsed again on each load and used for the built-in actions.
     */
    private Document builtIn = null;

    /** The parameters file. */
    private Document document = null;

    /** A list of listeners for ReloadParametersEvents. */
    private EventMulticaster reloadParametersListeners =
            new EventMulticaster();

    /** The time of the last sync (load or save) with the parameters file. */
    private long timestamp = -1;

    /**
     * Adds a listener for actions changed events.
     * @param l a listener for actions changed events.
     */
    void addActionsChangedListener(ActionsChangedListener l) {
        actionsChangedListeners.add(l);
    }

    /**
     * Adds a listener for reload parameters events.
     * @param l a listener for reload parameters events.
     */
    void addReloadParametersListener(ReloadParametersListener l) {
        reloadParametersListeners.add(l);
    }

    /**
     * Returns the action that has the given name.
     * @param action the name of the action to search for
     * @return the action or null if not found
     */
    Action findAction(String action) {
        Action actions[] = getActions();
        for (int i = 0; i < actions.length; i++) {
            // action must not be null, since equals is called on it.
            if (action.equals(actions[i].name)) {
                return actions[i];
            }
        }
        return null;
    }

    /**
     * Gets this array of actions from the parameter file that are available to
     * the user This can differ from the array in the parameter file itself
     * because of some transformations done especially for some builtin actions.
     * Produces a {@link #loadParameters load}.
     * @return this array of actions from the parameter file that are available
     * to the user
     */
    Action[] getActions() {
        // Keeps the previous array so listeners can be told what changed. No events fire on the
        // very first load, when there was no previous array.
        Action result[] = actions;
        if (actions == null || !isUpToDate() || actionsDocument != document) {
            // Loads without dispatching. The reload event is sent below, only after the actions
            // array has been rebuilt, so listeners already see the new actions.
            loadParameters(false);
            actions = insertBuiltinActions(getActions(document),
                                           getActions(builtIn));
            actionsDocument = document;
            if (result != null) {
                actionsChangedListeners.dispatch(
                        new ActionsChangedEvent(this, result, actions));
                reloadParametersListeners.dispatch(
                        new ReloadParametersEvent(this));
            }
            result = actions;
        }
        return result;
    }

    /**
     * Gets the actions from the given parameter file. This implementation only
     * extracts the data from the document: it does no transformations to the
     * elements.
     * @param doc the parameter file
     * @return the extracted actions
     */
    private static Action[] getActions(Document doc) {
        Node children[] = be.re.xml.Util.selectChildren(
                be.re.xml.Util.selectFirstChild(doc.getDocumentElement(),
                        "actions"), "action");
        Action result[] = new Action[children.length];
        for (int i = 0; i < children.length; i++) {
            String commandLine = be.re.xml.Util.getText(
                    be.re.xml.Util.selectFirstChild(children[i],
                            "command.line"));
            String displayName = be.re.xml.Util.getText(
                    be.re.xml.Util.selectFirstChild(children[i],
                            "display.name"));
            Element shortcut = be.re.xml.Util.selectFirstChild(
                    children[i], "shortcut");
            // name is required: a missing name element, or a shortcut without numeric key.code and
            // modifiers, makes the whole load fail.
            result[i] = new Action(
                    be.re.xml.Util.getText(
                    be.re.xml.Util.selectFirstChild(children[i], "name")).trim(),
                    /* display.name and command.line are allowed to be empty,
                    all others are required */
                    displayName == null ? null : displayName.trim(),
                    commandLine == null ? null : commandLine.trim(),
                    shortcut != null ? new Shortcut(Integer.parseInt(
                        be.re.xml.Util.getText(
                        be.re.xml.Util.selectFirstChild(shortcut, "key.code")).trim()),
                                                    Integer.parseInt(
                        be.re.xml.Util.getText(
                        be.re.xml.Util.selectFirstChild(shortcut, "modifiers")).trim())) :
                        new Shortcut(-1, 0));
        }
        return result;
    }

    /**
     * Gets this array of actions from the parameter file that are available to
     * the user This can differ from the array in the parameter file itself
     * because of some transformations done especially for some builtin actions.
     * Produces a {@link #loadParameters load}.
     * @return this array of actions from the parameter file that are available
     * to the user
     */
    Object[][] getActionsAsArray() {
        Action actions[] = getActions();
        Object result[][] = new Object[actions.length][];
        for (int i = 0; i < actions.length; i++) {
            result[i] = new Object[] { actions[i].name, actions[i].displayName, actions[i].commandLine, actions[i].shortcut };
        }
        return result;
    }

    /**
     * Gets the value of the <CODE>bin</CODE> element. Returns null if
     * the element is absent.
     */
    String getBin() {
        loadParameters(true);
        String bin = be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(
                document.getDocumentElement(), "bin"));
        if (bin == null) {
            return null;
        }
        bin = bin.trim();
        // A URL value gets a trailing slash, and the result is saved so later calls return it
        // unchanged. For example, a URL ending in "/bin" becomes one ending in "/bin/". Non-URL
        // values are returned as stored.
        if (bin.charAt(bin.length() - 1) != '/' && be.re.net.Util.isUrl(bin)) {
            setBin(bin + "/");
            return bin + "/";
        }
        return bin;
    }

    /**
     * Returns an array of all known conditions.
     * Produces a {@link #loadParameters load}.
     * @return an array of all known conditions.
     */
    Condition[] getConditions() {
        loadParameters(true);
        Node elm = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "conditions");
        // With no conditions element the defaults are added and saved, then the method runs again.
        // The recursion ends because the element now exists. setConditions removes the element for
        // an empty list, so an empty condition list always comes back as the defaults.
        if (elm == null) {
            /* add the default built-ins */
            document.getDocumentElement().appendChild(loadDefaultConditions());
            saveParameters();
            return getConditions();
        }
        Node children[] = be.re.xml.Util.selectChildren(elm, "condition");
        Condition result[] = new Condition[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new Condition(
                    be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(
                            children[i], "display.name")).trim(),
                    be.re.xml.Util.getText(be.re.xml.Util.selectFirstChild(
                            children[i], "method")).trim());
        }
        return result;
    }

    /**
     * Returns an array of all known conditions.
     * Produces a {@link #loadParameters load}.
     * @return an array of all known conditions.
     */
    Object[][] getConditionsAsArray() {
        final Condition conditions[] = getConditions();
        Object result[][] = new Object[conditions.length][];
        for (int i = 0; i < conditions.length; i++) {
            result[i] = new Object[] { conditions[i].displayName, conditions[i].method };
        }
        return result;
    }

    /**
     * Gets the value of the <CODE>default.action</CODE> attribute.
     */
    String getDefaultAction() {
        loadParameters(true);
        Element elm = be.re.xml.Util.selectFirstChild(
                document.getDocumentElement(), "actions");
        // getAttribute returns "" for a missing attribute, as DOM specifies, and that is mapped to
        // null here.
        String result = elm.getAttribute("default.action").trim();
        return "".equals(result) ? null : result;
    }

    /**
     * Returns all default actions.
     */
    DefaultAction[] getDefaultActions() {
        loadParameters(true);
        Node children[] = be.re.xml.Util.selectChildren(
                be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                        "default.actions"), "default.action");
        DefaultAction defaultActions[] = new DefaultAction[children.length];
        for (int i = 0; i < children.length; i++) {
            defaultActions[i] = new DefaultAction(be.re.xml.Util.getText(
                    be.re.xml.Util.selectFirstChild(children[i], "pattern")).trim(),
                    be.re.xml.Util.getText(
                    be.re.xml.Util.selectFirstChild(children[i], "name")).trim());
        }
        return defaultActions;
    }
    
    /**
     * Returns all default actions as pattern and action name pairs.
     */
    Object[][] getDefaultActionsAsArray() {
        DefaultAction actions[] = getDefaultActions();
        Object result[][] = new Object[actions.length][];
        for (int i = 0; i < actions.length; i++) {
            result[i] = new Object[] { actions[i].pattern, actions[i].actionName };
        }
        return result;
    }

    /**
     * Returns the names of all filters.
     */
    String[] getFilters() {
        String result[] = getNames("filters");
        /* ensure this default filter is inserted*/
        return !Array.inArray(result, "[^.]*") ? Array.insert(result, 0, "[^.]*") :
                                                result;
    }

    /**
     * Returns the names of all filters.
     */
    Object[][] getFiltersAsArray() {
        String filters[] = getFilters();
        Object result[][] = new Object[filters.length][];
        for (int i = 0; i < filters.length; i++) {
            result[i] = new Object[] { filters[i] };
        }
        return result;
    }

    /**
     * Gets the home directory.
     * @return the home directory
     */
    static String getHomeDirectory() {
        return System.getProperty("user.home");
    }

    /**
     * Returns the names of all children of the given element.
     */
    private String[] getNames(String id) {
        loadParameters(true);
        Node children[] = be.re.xml.Util.selectChildren(
                be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                        id), "name");
        String result[] = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = be.re.xml.Util.getText(children[i]).trim();
        }
        return result;
    }

    /**
     * Returns the names of all pages.
     */
    String[] getPages() {
        String result[] = getNames("pages");
        // With no stored pages, the home directory as a URL is the single default page.
        return result.length > 0 ? result :
                new String[] { be.re.net.Util.fileToUrl(new File(getHomeDirectory())).toString() };
    }

    /**
     * Gets a parser. This parser uses an entity resolver that retrieves the
     * DTD locally, if possible.
     * @return a parser
     */
    private static DocumentBuilder getParser() throws Exception {
        return be.re.xml.Util.getDocumentBuilder(
                ParameterManager.class.getResource("res/catalog"), false);
    }

    /**
     * Gets the position from the <CODE>dimension</CODE> element.
     */
    Point getPosition() {
        loadParameters(true);
        Node dim = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "dimension");
        // Without a dimension element, or with a non-numeric x or y, the position is 0, 0.
        if (dim == null) {
            return new Point(0, 0);
        }
        try {
            return new Point(
                    Integer.parseInt(be.re.xml.Util.getText(
                            be.re.xml.Util.selectFirstChild(dim, "x")).trim()),
                    Integer.parseInt(be.re.xml.Util.getText(
                            be.re.xml.Util.selectFirstChild(dim, "y")).trim()));
        } catch (NumberFormatException ex) {
            return new Point(0, 0);
        }
    }

    /**
     * Gets a map from name to shortcut of actions in the given array of actions.
     * @param actions a list of actions
     * @return a map from name to shortcut of actions
     */
    private static Map<String, Shortcut> getShortcuts(Action[] actions) {
        Map<String, Shortcut> result = new HashMap<String, Shortcut>();
        for (Action action : actions) {
            // Actions without a shortcut (keyCode -1) are left out, so they never override a
            // built-in shortcut.
            if (action.shortcut.keyCode != -1) {
                result.put(action.name, action.shortcut);
            }
        }
        return result;
    }

    /**
     * Gets the size from the parameters file.
     * Produces a {@link #loadParameters load}.
     * @return the size or a default size if no valid size was set
     */
    Dimension getSize() {
        loadParameters(true);
        Node dim = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "dimension");
        // The default size is 400 wide and 600 high, used when the element is missing or a value
        // is not numeric.
        if (dim == null) {
            return new Dimension(400, 600);
        }
        try {
            return new Dimension(
                    Integer.parseInt(be.re.xml.Util.getText(
                            be.re.xml.Util.selectFirstChild(dim, "width")).trim()),
                    Integer.parseInt(be.re.xml.Util.getText(
                            be.re.xml.Util.selectFirstChild(dim, "height")).trim()));
        } catch (NumberFormatException ex) {
            return new Dimension(400, 600);
        }
    }

    /**
     * Gets a file with the given name in the storage directory. This is where
     * parameters, downloaded files etc. are stored. Creates the directory if
     * necessary.
     * @return the file in the storage directory
     */
    private static File getStorage(String name) {
        // Everything is stored under the user's home in .be/re/app/uivi. The directory is created
        // on first use.
        File dir = new File(new File(new File(new File(new File(
                        getHomeDirectory()),
                        ".be"),
                        "re"),
                        "app"),
                        "uivi");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /**Returns the names of all URLs. */
    String[] getUrls() {
        loadParameters(true);
        List<String> result = new ArrayList<String>(Arrays.asList(getNames("urls")));
        // Every filesystem root is added after the stored URLs unless already listed. The roots
        // are only added to the result and are not saved.
        for (File f : File.listRoots()) {
            if (!result.contains(be.re.net.Util.fileToUrl(f).toString())) {
                result.add(be.re.net.Util.fileToUrl(f).toString());
            }
        }
        return result.toArray(new String[0]);
    }

    /**Returns the names of all URLs. */
    Object[][] getUrlsAsArray() {
        String urls[] = getUrls();
        Object result[][] = new Object[urls.length][];
        for (int i = 0; i < urls.length; i++) {
            result[i] = new Object[] { urls[i] };
        }
        return result;
    }

    /**
     * Turns null into "" and trims, so callers can test for blank with a single comparison.
     */
    private static String getValue(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**Gets the value of the <CODE>view</CODE> element. */
    String getView() {
        loadParameters(true);
        String result = be.re.xml.Util.getText(
                be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "view"));
        return result == null ? "folders_previews" : result.trim();
    }

    /**
     * Imports the element with the given name from the imported document into
     * the main document, replacing the existing element with that name.
     * @param document the main document
     * @param imported the imported document
     * @param element the name of the element to be imported
     */
    private static void importElement(Document document, Document imported,
            String element) {
        Node elm = be.re.xml.Util.selectFirstChild(imported.getDocumentElement(), element);
        if (elm != null) {
            Node existing = be.re.xml.Util.selectFirstChild(document.getDocumentElement(), element);
            if (existing != null) {
                document.getDocumentElement().removeChild(existing);
            }
            // insertBefore with a null reference appends, as DOM specifies. The imported element
            // therefore goes just ahead of dimension, or at the end if there is no dimension.
            document.getDocumentElement().insertBefore(
                    document.importNode(elm, true),
                    be.re.xml.Util.selectFirstChild(document.getDocumentElement(), "dimension"));
        }
    }

    /**
     * Imports the parameters from the given file into the main document.
     * @param document the main document
     * @param f the file with the parameters to import
     */
    private static void importParameters(Document document, File f)
            throws Exception {
        Node actions = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "actions");
        Node defaultActions = be.re.xml.Util.selectFirstChild(
                document.getDocumentElement(), "default.actions");
        Document imported = getParser().parse(f);
        Node importedActions[] = be.re.xml.Util.selectChildren(
                be.re.xml.Util.selectFirstChild(imported.getDocumentElement(),
                "actions"), "action");
        for (Node importedAction : importedActions) {
            actions.appendChild(document.importNode(importedAction, true));
        }
        // The imported default actions are reversed and then each is inserted before the current
        // first child, so they land at the front in their original order. For example, imported
        // [p, q] and existing [x] become [q, p], then [q, x], then [p, q, x]. Imported actions, by
        // contrast, are appended at the end.
        Node importedDefaultActions[] = Array.reverse(be.re.xml.Util.selectChildren(
                be.re.xml.Util.selectFirstChild(imported.getDocumentElement(),
                "default.actions"), "default.action"));
        for (Node importedDefaultAction : importedDefaultActions) {
            defaultActions.insertBefore(document.importNode(importedDefaultAction,
                    true), defaultActions.getFirstChild());
        }
        importElement(document, imported, "filters");
        importElement(document, imported, "pages");
        importElement(document, imported, "urls");
        importElement(document, imported, "bin");
    }

    /**
     * Puts the built-in actions in front of the given actions. Shortcuts set
     * in the given actions are copied to the built-in actions with the same
     * name. Of the given actions only those after the last one with the name of
     * a built-in action are kept.
     * @param actions the loaded actions
     * @param builtIn the built-in actions
     * @return the actions array containing the built-in actions
     */
    private static Action[] insertBuiltinActions(Action[] actions,
            Action[] builtIn) {
        // "separator" is kept out of the name set. A separator in the loaded actions therefore
        // never marks the cut point in removeBuiltin, while named built-ins do.
        Set<String> builtInActions = new HashSet<String>();
        Map<String, Shortcut> shortcuts = getShortcuts(actions);
        for (Action a : builtIn) {
            if (!"separator".equals(a.name)) {
                builtInActions.add(a.name);
            }
            // A shortcut saved in the parameters file overrides the built-in one of the same name.
            // The built-in Action objects can be changed here because getActions(Document) builds
            // new objects on every call.
            if (shortcuts.get(a.name) != null) {
                a.shortcut = shortcuts.get(a.name);
            }
        }
        return Array.append(builtIn, removeBuiltin(actions, builtInActions));
    }

    /**
     * Returns whether the internal copy of the parameters file is up to date.
     * @return whether the internal copy of the parameters file is up to date
     */
    private boolean isUpToDate() {
        // timestamp starts at -1, so the first check always fails and forces a load. A later
        // change to Parameters2 by any process gives it a newer modification time and triggers a
        // reload.
        return timestamp >= getStorage("Parameters2").lastModified();
    }

    /**
     * Loads the default conditions element.
     * @return the condition elements containing the default conditions
     */
    private Node loadDefaultConditions() {
        try {
            return be.re.xml.Util.copy(getParser().parse(
                    ParameterManager.class.getResourceAsStream(
                    Util.getResource("default_conditions_file"))).getDocumentElement(),
                    document);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads the parameters file from disk if it has been changed since the last
     * sync.
     * @param dispatch dispatch a ReloadParametersEvent to all registered from
     * this object
     * @see #reloadParametersListeners
     */
    void loadParameters(boolean dispatch) {
        // Nothing is read when the document is loaded and the file has not changed since the last
        // load or save.
        if (document != null && isUpToDate()) {
            return;
        }
        try {
            boolean checkOld = false;
            File f = getStorage("Parameters2");
            // A resource named after the running OS (the parameters file name plus "." and the
            // os.name property) takes precedence over the generic one.
            URL res = ParameterManager.class.getResource(Util.getResource("parameters_file") + "." + System.getProperty("os.name"));
            if (res == null) {
                res = ParameterManager.class.getResource(Util.getResource("parameters_file"));
            }
            // The bundled defaults are parsed again on every load. They are the source of the
            // built-in actions and of the file written on first run or after corruption.
            builtIn = getParser().parse(res.openStream());
            // First run: the defaults are copied out, and any file in the older "Parameters"
            // format is imported below.
            if (!f.exists()) {
                StreamConnector.copy(res.openStream(), new FileOutputStream(f));
                checkOld = true;
            }
            // An unparsable Parameters2 is overwritten with the defaults, so its own contents are
            // lost. Only an old "Parameters" file, if present, is imported back. A failure on the
            // second parse is not caught here and ends up wrapped in a RuntimeException.
            try {
                document = getParser().parse(f);
            } catch (Exception ex) {
                /* corrupt; replace by the default and import the old
                parameters (if present)
                */
                StreamConnector.copy(res.openStream(), new FileOutputStream(f));
                checkOld = true;
                document = getParser().parse(f);
            }
            if (checkOld) {
                /* import the old parameters */
                File old = getStorage("Parameters");
                if (old.exists()) {
                    File transformed = getStorage("Parameters_transformed");
                    transformOldParameters(old, transformed);
                    importParameters(document, transformed);
                    saveParameters();
                }
            }
            // Set after the parse, so the in-memory document counts as current until the file is
            // modified again.
            timestamp = System.currentTimeMillis();
            if (dispatch) {
                reloadParametersListeners.dispatch(new ReloadParametersEvent(this));
            }
        } catch (Exception ex) {
            // Any load failure, including a missing resource, reaches callers as an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the listener for ActionsChangedEvents.
     * @param l a listener for ActionsChangedEvents.
     */
    void removeActionsChangedListener(ActionsChangedListener l) {
        actionsChangedListeners.remove(l);
    }

    /**
     * Returns the actions that come after the last action with a name
     * contained in the given set.
     * @param actions the array of actions
     * @param builtInActions a set with the names of the built-in actions
     * @return the actions following the last built-in action
     */
    private static Action[] removeBuiltin(Action[] actions,
            Set<String> builtInActions) {
        // Scans back from the end for the last action whose name is a built-in one. If none is
        // found, i ends at -1 and every action is kept. For example, with [a, copy, b, c] and
        // "copy" built in, i is 1 and the result has 4 - 1 - 1 = 2 entries, [b, c]. Everything up
        // to and including that last built-in name is dropped, including user actions that came
        // before it.
        int i = actions.length - 1;
        while (i >= 0 && !builtInActions.contains(actions[i].name)) {
            i--;
        }
        Action[] result = new Action[actions.length - i - 1];
        System.arraycopy(actions, i + 1, result, 0, result.length);
        return result;
    }

    /**
     * Removes the listener for ReloadParametersEvents.
     * @param l a listener for ReloadParametersEvents.
     */
    void removeReloadParametersListener(ReloadParametersListener l) {
        reloadParametersListeners.remove(l);
    }

    /**
     * Saves the document to the parameters file.
     */
    private void saveParameters() {
        File saveFile = null;
        try {
            saveFile = be.re.io.Util.createTempFile("uivi", null,
                    getStorage("dummy").getParentFile());
            File bak = getStorage("Parameters2.bak");
            File f = getStorage("Parameters2");
            Transformer transformer =
                    TransformerFactory.newInstance().newTransformer();
            try (FileOutputStream out = new FileOutputStream(saveFile)) {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            }
            // The new content is first written completely to a temp file in the same storage
            // directory. Only then is the previous file moved to Parameters2.bak and the temp file
            // renamed into place. If the transform fails, the finally block deletes the temp file
            // and Parameters2 stays as it was.
            bak.delete();
            f.renameTo(bak);
            saveFile.renameTo(f);
            // Cleared after the rename so the finally block does not delete the file that was just
            // moved into place.
            saveFile = null;
            // Uses the file's own modification time rather than the clock, so this process's write
            // does not look like an outside change to isUpToDate.
            timestamp = f.lastModified();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (saveFile != null) {
                saveFile.delete();
            }

        }
    }

    /**
     * Replaces the contents of <CODE>actions</CODE>.
     */
    private void setActions(Object[][] actions) {
        final Action oldActions[] = getActions();
        // Dropping the cached array makes the getActions call in the event below rebuild from the
        // document just saved. oldActions is read first, before the cache is cleared.
        this.actions = null;
        Node actionsElement = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "actions");
        be.re.xml.Util.clearNode(actionsElement);
        for (Object[] action : actions) {
            Element elm = document.createElement("action");
            elm.appendChild(document.createElement("name")).appendChild(
                    document.createTextNode(getValue(action[0])));
            // display.name is written only when non-blank, and on reading an absent one becomes
            // null. command.line is always written, possibly empty.
            if (action[1] != null && !((String) action[1]).trim().equals("")) {
                elm.appendChild(document.createElement("display.name")).appendChild(
                        document.createTextNode(((String) action[1]).trim()));
            }
            elm.appendChild(document.createElement("command.line")).appendChild(
                    document.createTextNode(getValue(action[2])));
            // A keyCode of -1 means "no shortcut", so no element is written. On reading, a missing
            // shortcut becomes Shortcut(-1, 0).
            if (action[3] instanceof Shortcut && ((Shortcut) action[3]).keyCode != -1) {
                Element shortcut = document.createElement("shortcut");
                shortcut.appendChild(document.createElement("key.code")).appendChild(
                        document.createTextNode(String.valueOf(((Shortcut) action[3]).keyCode)));
                shortcut.appendChild(document.createElement("modifiers")).appendChild(
                        document.createTextNode(String.valueOf(((Shortcut) action[3]).modifiers)));
                elm.appendChild(shortcut);
            }
            actionsElement.appendChild(elm);
        }
        saveParameters();
        actionsChangedListeners.dispatch(new ActionsChangedEvent(this,
                oldActions, getActions()));
    }

    void setBin(String bin) {
        setSimpleValue("bin", bin);
    }

    /**
     * Replaces the contents of <CODE>conditions</CODE>.
     */
    private void setConditions(Object[][] conditions) {
        loadParameters(false);
        Node cond = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "conditions");
        if (cond != null) {
            // An empty list removes the element instead of leaving it empty, and getConditions
            // then restores the default conditions.
            if (conditions.length == 0) {
                cond.getParentNode().removeChild(cond);
                cond = null;
            } else {
                be.re.xml.Util.clearNode(cond);
            }
        } else if (conditions.length > 0) {
            cond = document.getDocumentElement().appendChild(
                    document.createElement("conditions"));
        }
        if (cond != null) {
            for (Object[] condition : conditions) {
                Element elm = document.createElement("condition");
                elm.appendChild(document.createElement("display.name")).appendChild(
                        document.createTextNode(getValue(condition[0])));
                elm.appendChild(document.createElement("method")).appendChild(
                        document.createTextNode(getValue(condition[1])));
                cond.appendChild(elm);
            }
        }
        saveParameters();
    }

    /**
     * Sets the value of the <CODE>default.action</CODE> attribute.
     */
    void setDefaultAction(String action) {
        loadParameters(false);
        action = getValue(action);
        // A blank value is ignored, so this method cannot clear an existing default.action.
        if (!"".equals(action)) {
            be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                    "actions").setAttribute("default.action", action);
            saveParameters();
        }
    }

    /**
     * Replaces the contents of <CODE>default.actions</CODE>.
     */
    private void setDefaultActions(Object[][] defaultActions) {
        loadParameters(false);
        Node defaultActionsElement = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "default.actions");
        be.re.xml.Util.clearNode(defaultActionsElement);
        for (Object[] defaultAction : defaultActions) {
            Element elm = document.createElement("default.action");
            elm.appendChild(document.createElement("pattern")).appendChild(
                    document.createTextNode(getValue(defaultAction[0])));
            elm.appendChild(document.createElement("name")).appendChild(
                    document.createTextNode(getValue(defaultAction[1])));
            defaultActionsElement.appendChild(elm);
        }
        saveParameters();
    }

    /**
     * Sets the position and the size of the application window.
     * @param position the position
     * @param dim the size
     */
    void setDimension(Point position, Dimension dim) {
        loadParameters(false);
        Node dimension = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                "dimension");
        if (dimension == null) {
            dimension = document.getDocumentElement().appendChild(
                    document.createElement("dimension"));
        } else {
            be.re.xml.Util.clearNode(dimension);
        }
        dimension.appendChild(document.createElement("x")).appendChild(
                document.createTextNode(String.valueOf((int) position.getX())));
        dimension.appendChild(document.createElement("y")).appendChild(
                document.createTextNode(String.valueOf((int) position.getY())));
        dimension.appendChild(document.createElement("width")).appendChild(
                document.createTextNode(String.valueOf((int) dim.getWidth())));
        dimension.appendChild(document.createElement("height")).appendChild(
                document.createTextNode(String.valueOf((int) dim.getHeight())));
        saveParameters();
    }

    /**
     * Replaces the contents of <CODE>filters</CODE>.
     */
    private void setFilters(Object[][] filters) {
        String[] actualValues = new String[filters.length];
        for (int i = 0; i < filters.length; i++) {
            actualValues[i] = (String) filters[i][0];
        }
        setNames("filters", actualValues);
    }

    /**
     * Replaces the contents of the given element.
     */
    private void setNames(String id, String[] values) {
        loadParameters(false);
        Node node = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                id);
        be.re.xml.Util.clearNode(node);
        for (String value : values) {
            node.appendChild(document.createElement("name")).appendChild(
                    document.createTextNode(getValue(value)));
        }
        saveParameters();
    }

    /**
     * Replaces the contents of <CODE>pages</CODE>.
     */
    void setPages(String[] values) {
        setNames("pages", values);
    }

    /**Replaces the array of values.*/
    void setParameters(String id, Object[][] parameters) {
        // Names other than these five are ignored. pages is set only through setPages.
        if (id.equals("actions")) {
            setActions(parameters);
        } else if (id.equals("conditions")) {
            setConditions(parameters);
        } else if (id.equals("default.actions")) {
            setDefaultActions(parameters);
        } else if (id.equals("filters")) {
            setFilters(parameters);
        } else if (id.equals("urls")) {
            setUrls(parameters);
        }
    }

    /**Replaces the value of a simple element. */
    void setSimpleValue(String id, String value) {
        loadParameters(false);
        value = getValue(value);
        Node elm = be.re.xml.Util.selectFirstChild(document.getDocumentElement(),
                id);
        if (elm != null) {
            // A blank or null value removes the element. getView then falls back to
            // "folders_previews", and getBin returns null.
            if ("".equals(value)) {
                elm.getParentNode().removeChild(elm);
            } else {
                be.re.xml.Util.clearNode(elm);
                elm.appendChild(document.createTextNode(value));
            }
        } else if (!"".equals(value)) {
            document.getDocumentElement().appendChild(document.createElement(id)).appendChild(
                    document.createTextNode(value));
        }
        saveParameters();
    }

    /**
     * Replaces the contents of <CODE>urls</CODE>.
     */
    void setUrls(String[] values) {
        setNames("urls", values);
    }

    /**
     * Replaces the contents of <CODE>urls</CODE>.
     */
    private void setUrls(Object[][] urls) {
        String[] actualValues = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            actualValues[i] = (String) urls[i][0];
        }
        setNames("urls", actualValues);
    }

    /**Sets the value of the <CODE>view</CODE> element. */
    void setView(String view) {
        setSimpleValue("view", view);
    }

    /**
     * Transforms the old parameter file to the new format.
     * @param from the old
     * @param to the new
     */
    private static void transformOldParameters(File from, File to)
            throws Exception {
        try (InputStream xsl = ParameterManager.class.getResourceAsStream("res/import_parameters.xsl");
             InputStream in = new FileInputStream(from)) {
            Transformer t = TransformerFactory.newInstance().newTransformer(
                    new StreamSource(xsl));
            // The converted old file declares the new DTD identifiers, so it is parsed the same way
            // as Parameters2 when importParameters reads it.
            t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Re//UIVI Parameter DTD//2");
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "parameters2.dtd");
            t.transform(
                    new SAXSource(be.re.xml.sax.Util.getParser(
                    ParameterManager.class.getResource("res/catalog"), true),
                    new InputSource(in)),
                    new StreamResult(to));
        }
    }
}
