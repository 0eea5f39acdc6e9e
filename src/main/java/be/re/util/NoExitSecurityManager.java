/*
 * Security manager that raises no objection in any check it overrides except the exit check, which
 * always throws. Code running under it therefore cannot end the virtual machine through an exit
 * call, while everything else proceeds.
 */
package be.re.util;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public class NoExitSecurityManager extends SecurityManager {

  public void checkAccept(String host, int port) {
  }

  public void checkAccess(ThreadGroup group) {
  }

  public void checkAccess(Thread thread) {
  }

  public void checkAwtEventQueueAccess() {
  }

  public void checkConnect(String host, int port) {
  }

  public void checkConnect(String host, int port, Object context) {
  }

  public void checkCreateClassLoader() {
  }

  public void checkDelete(String file) {
  }

  public void checkExec(String cmd) {
  }

  /**
   * When this manager is installed, Runtime.exit and System.exit call this check before stopping,
   * so they throw SecurityException instead and the caller sees the exception.
   */
  public void checkExit(int status) {
    throw new SecurityException();
  }

  public void checkLink(String lib) {
  }

  public void checkListen(int port) {
  }

  public void checkMemberAccess(Class clazz, int which) {
  }

  public void checkMulticast(InetAddress maddr) {
  }

  public void checkMulticast(InetAddress maddr, byte ttl) {
  }

  public void checkPackageAccess(String pkg) {
  }

  public void checkPackageDefinition(String pkg) {
  }

  /**
   * Inherited checks that are not overridden here delegate to checkPermission, so they pass as
   * well.
   */
  public void checkPermission(Permission perm) {
  }

  public void checkPrintJobAccess() {
  }

  public void checkPropertiesAccess() {
  }

  public void checkPropertyAccess(String key) {
  }

  public void checkRead(FileDescriptor fd) {
  }

  public void checkRead(String file) {
  }

  public void checkRead(String file, Object context) {
  }

  public void checkSecurityAccess(String target) {
  }

  public void checkSetFactory() {
  }

  public void checkSystemClipboardAccess() {
  }

  public boolean checkTopLevelWindow(Object window) {
    return true;
  }

  public void checkWrite(FileDescriptor fd) {
  }

  public void checkWrite(String file) {
  }
}
