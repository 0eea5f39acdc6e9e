/*
 * Wraps the UI service calls used by the command classes so that busy markers, refreshes and the
 * help menu bar lookup swallow exceptions instead of aborting a command. Parent refreshes first
 * collapse the given URLs to their distinct parent URLs.
 */
package be.re.webdav.cmd;

import be.re.app.uivi.Service;
import be.re.net.URLManager;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JMenuBar;

class Uivi
{

/**
 * Failures while ending the busy state are ignored, so the finally blocks of the commands never
 * throw from here.
 */
static void endBusy()
{
  try {
    Service.endBusy();
  }
  catch (Exception ex) {
  }
}

/**
 * Returns null both when there is no current frame and when the lookup throws.
 */
static JMenuBar getHelpMenuBar()
{
  try {
    return Service.getCurrentFrame() != null ? Service.getCurrentFrame().getJMenuBar() : null;
  }
  catch (Exception ex) {
    return null;
  }
}

static void refresh(final URL url)
{
  try {
    Service.refresh(url);
  }
  catch (Exception ex) {
  }
}

static void refreshIndividually(final URL url)
{
  try {
    Service.refreshIndividually(url);
  }
  catch (Exception ex) {
  }
}

static void refreshParents(final String[] srcUrls)
{
  refreshParents(toUrl(srcUrls));
}

static void refreshParents(final URL[] urls)
{
  // Parents are collected as strings in a set, so two resources in the same collection, such as
  // a/x and a/y, cause a single refresh of a/.
  Set toRefresh = new HashSet();
  for (int i = 0; i < urls.length; i++) {
    toRefresh.add(URLManager.getParent(urls[i]).toString());
  }
  Iterator i = toRefresh.iterator();
  while (i.hasNext()) {
    try {
      refresh(new URL((String)i.next()));
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}

static void startBusy()
{
  try {
    Service.startBusy();
  }
  catch (Exception ex) {
  }
}

private static URL[] toUrl(final String[] srcUrls)
{
  URL[] result = new URL[srcUrls.length];
  for (int i = 0; i < srcUrls.length; i++) {
    try {
      result[i] = new URL(srcUrls[i]);
    }
    catch (Exception ex) {
      // A malformed string aborts the whole conversion, and so the whole parent refresh, with an
      // unchecked exception.
      throw new RuntimeException(ex);
    }
  }
  return result;
}



}
