package be.re.app.uivi;

import java.net.URL;
import org.junit.Assert;
import org.junit.Test;

public class JavaConditionsTest
 {
  @Deprecated
  abstract static class Sample extends java.util.AbstractList implements Runnable, Cloneable
   {
    int      count;

    public void run()
     {
     }

    void run(int times)
     {
     }
   }

  interface Shape
   {
   }

  @Test
  public void checksOfACompiledClass()
   {
    URL      url = JavaConditionsTest.class.getResource("JavaConditionsTest$Sample.class");
    URL      self = JavaConditionsTest.class.getResource("JavaConditionsTest.class");

    Assert.assertEquals(Conditions.TRUE, JavaConditions.extendsClass(url, "java.util.AbstractList"));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.implementsInterface(url, "java.lang.Cloneable"));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.hasField(url, "count"));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.hasMethod(url, "run"));
    Assert.assertEquals(Conditions.FALSE, JavaConditions.hasMethod(url, "count"));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.isAbstract(url, null));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.isDeprecated(url, null));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.hasPackageScope(url, null));
    Assert.assertEquals(Conditions.FALSE, JavaConditions.isInterface(url, null));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.isPublic(self, null));
    Assert.assertEquals(Conditions.FALSE, JavaConditions.isDeprecated(self, null));
    Assert.assertEquals(Conditions.TRUE, JavaConditions.isInterface(
     JavaConditionsTest.class.getResource("JavaConditionsTest$Shape.class"), null));
   }

  @Test
  public void notAClassFileMatchesNothing() throws Exception
   {
    java.io.File     file = java.io.File.createTempFile("not", ".class");

    file.deleteOnExit();
    java.nio.file.Files.write(file.toPath(), "public class".getBytes());
    Assert.assertEquals(Conditions.FALSE, JavaConditions.isPublic(file.toURI().toURL(), null));
   }
 }
