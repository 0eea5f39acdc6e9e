package be.re.app.uivi;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ParameterManagerTest
 {
  private String      home;
  private File        dir;

  @Before
  public void setHome() throws Exception
   {
    home = System.getProperty("user.home");
    dir = Files.createTempDirectory("uivi").toFile();
    System.setProperty("user.home", dir.getPath());
   }

  @After
  public void resetHome()
   {
    System.setProperty("user.home", home);
   }

  @Test
  public void bundledParametersGiveTheBuiltInActions()
   {
    ParameterManager    manager = new ParameterManager();

    Assert.assertNotNull(manager.findAction("folders"));
    Assert.assertNotNull(manager.findAction("previews"));
    Assert.assertNotNull(manager.findAction("properties"));
    Assert.assertNotNull(manager.findAction("ftp_mode"));
    Assert.assertEquals("be.re.webdav.cmd.Checkin @",
      manager.findAction("webdav.check-in").commandLine);
    Assert.assertEquals("webdav.get-info", manager.getDefaultAction());
    Assert.assertTrue(new File(dir, ".be/re/app/uivi/Parameters2").exists());
   }

  @Test
  public void defaultConditionsAreStaticTests() throws Exception
   {
    Condition[]         conditions = new ParameterManager().getConditions();

    Assert.assertEquals(27, conditions.length);

    for (int i = 0; i < conditions.length; i++)
     {
      String    name = conditions[i].method;
      Method    method =
        Class.forName(name.substring(0, name.lastIndexOf('.'))).getMethod
         (
          name.substring(name.lastIndexOf('.') + 1),
          new Class[]{URL.class, String.class}
         );

      Assert.assertTrue(Modifier.isStatic(method.getModifiers()));
      Assert.assertEquals(int.class, method.getReturnType());
     }
   }

  @Test
  public void actionsFollowTheFileThatAnotherGetterLoaded() throws Exception
   {
    ParameterManager    manager = new ParameterManager();
    File                file = new File(dir, ".be/re/app/uivi/Parameters2");
    int[]               changes = new int[1];

    manager.getActions();
    manager.addActionsChangedListener(event -> changes[0]++);
    Thread.sleep(50);
    Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("</actions>",
      "<action><name>mine</name><command.line>x</command.line></action></actions>").getBytes("UTF-8"));
    manager.getView();
    Assert.assertNotNull(manager.findAction("mine"));
    Assert.assertEquals(1, changes[0]);
   }
 }
