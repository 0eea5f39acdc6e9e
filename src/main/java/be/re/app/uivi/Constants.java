/*
 * String keys naming actions and view modes, compared against an action's name value. Three pairs
 * share one value: FOLDERS and FOLDERS_MODE, PREVIEWS and PREVIEWS_MODE, PROPERTIES and
 * PROPERTIES_MODE. Either member of a pair therefore matches the same string.
 */
package be.re.app.uivi;

public interface Constants
{
  String ADD_URLS = "add_urls";
  String COPY = "copy";
  String CUT = "cut";
  String DELETE = "delete";
  String DOWN = "down";
  String FOLDERS = "folders";
  String FOLDERS_MODE = "folders";
  String FOLDERS_PREVIEWS_MODE = "folders_previews";
  String FOLDERS_PROPERTIES_MODE = "folders_properties";
  String GO_HOME = "go_home";
  String FIND = "find";
  String FTP_MODE = "ftp_mode";
  String LINK = "link";
  String MAKE_ROOT = "make_root";
  String MERGE = "merge";
  String NEW = "new";
  String NEW_CONTAINER = "new_container";
  String NEW_NON_CONTAINER = "new_non_container";
  String PASTE = "paste";
  String PREVIEWS = "previews";
  String PREVIEWS_MODE = "previews";
  String PROPERTIES = "properties";
  String PROPERTIES_MODE = "properties";
  String REFRESH = "refresh";
  String SEARCH = "search";
  String SELECT_ALL = "select_all";
  String TOP = "top";
  String UP = "up";
}
