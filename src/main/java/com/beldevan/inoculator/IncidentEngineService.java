/*
 * Builds per-jar copies of three bundled template classes and writes them into the jar through the
 * jar processor. The marker (MB) and engine (IE) classes are renamed with a suffix derived from
 * the jar's hash, and the runner keeps a fixed name within its package. Template methods are
 * swapped for ones returning the new class literal or baked-in constants. The class files are
 * marked with the old Java 1.3 class-file version. A properties resource is injected alongside.
 * The engine class name is returned so callers can build the ping snippet that calls it.
 */
package com.beldevan.inoculator;

import com.beldevan.InoculatorMain;
import com.beldevan.model.CustomerJar;
import com.beldevan.util.Hasher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.ClassFile;

import org.jetbrains.annotations.NotNull;

/**
 * Injects the "MB", "IE" and "IERunner" classes into the customer jars
 */
class IncidentEngineService {

  private static String mbPackageName(boolean signed) {
    // Signed and unsigned jars get separate package names for the injected classes.
    return signed ? "mergebasez" : "mergebase";   //z is for signed jars
  }

  private IncidentEngineService() {
  }

  @NotNull
  static String ensureLatestEngine(JarProcessor jarProcessor, Date timestamp) throws IOException {
    CustomerJar customerJar = jarProcessor.getInstance();
    String application = System.getProperty(InoculatorMain.MB_APPLICATION);
    String nameSuffix = Long.toUnsignedString(Hasher.concatAndCRC64(Collections.singletonList(Long.toUnsignedString(customerJar.getHash()))));  //like MB10726406521896529435
    String mbName = mbPackageName(jarProcessor.isSigned()) + ".MB" + nameSuffix;
    String ieName = mbPackageName(jarProcessor.isSigned()) + ".IE" + nameSuffix;
    String ieRunnerName = mbPackageName(jarProcessor.isSigned()) + ".IERunner";
    ClassLoader cl = InoculatorMain.class.getClassLoader();
    // Templates are read from the tool's own class path; try-with-resources closes all three
    // streams even when a rewrite fails.
    try (InputStream mbClassStream = cl.getResourceAsStream("mergebase/MB.class");
         InputStream ieClassStream = cl.getResourceAsStream("mergebase/IE.class");
         InputStream ieRunnerClassStream = cl.getResourceAsStream("mergebase/IERunner.class")) {
      byte[] factProps = customerJar.getPropertiesBytes(application, timestamp, jarProcessor.getApId());
      jarProcessor.injectProperties(mbName, factProps);
      byte[] mbBytecode = rewriteMB(jarProcessor.getPool(), mbClassStream, mbName);
      jarProcessor.injectToJar(mbBytecode, getPath(mbName));
      byte[] ieBytecode = rewriteIE(jarProcessor.getPool(), ieClassStream, mbName, ieName, ieRunnerName);
      jarProcessor.injectToJar(ieBytecode, getPath(ieName));
      byte[] ieRunnerBytecode = rewriteIERunner(jarProcessor, jarProcessor.getPool(), ieRunnerClassStream, ieRunnerName);
      jarProcessor.injectToJar(ieRunnerBytecode, getPath(ieRunnerName));
      return ieName;
    }
  }

  /**
   * Converts a binary class name to its jar entry, e.g. "a.b.IE12" becomes "a/b/IE12.class".
   */
  static String getPath(String className) {
    return className.replace('.', '/') + ".class";
  }

  /**
   * Replaces url, version and getCustomerId with methods returning the jar processor's URL, the
   * tool version and the customer token. The values are spliced into Java source as string
   * literals, so any compile error surfaces as an IOException. defrost after toBytecode keeps the
   * pooled class editable for later use.
   */
  private static byte[] rewriteIERunner(JarProcessor jarProcessor, ClassPool pool, InputStream classStream, String className) throws IOException {
    try {
      CtClass ieRunnerClass = pool.makeClass(classStream);
      ieRunnerClass.setName(className);
      ieRunnerClass.getClassFile().setMajorVersion(ClassFile.JAVA_3);
      ieRunnerClass.removeMethod(ieRunnerClass.getMethod("url", "()Ljava/lang/String;"));
      CtMethod url = CtMethod.make(String.format("public static java.lang.String url() { return \"%s\"; }", jarProcessor.getUrl()), ieRunnerClass);
      ieRunnerClass.addMethod(url);
      ieRunnerClass.removeMethod(ieRunnerClass.getMethod("version", "()Ljava/lang/String;"));
      CtMethod version = CtMethod.make(String.format("public static java.lang.String version() { return \"%s\"; }", InoculatorMain.TOOL_VERSION), ieRunnerClass);
      ieRunnerClass.addMethod(version);
      ieRunnerClass.removeMethod(ieRunnerClass.getMethod("getCustomerId", "()Ljava/lang/String;"));

      CtMethod getCustomerId = CtMethod.make(String.format("public static java.lang.String getCustomerId() { return \"%s\"; }", jarProcessor.getCustomerToken()), ieRunnerClass);
      ieRunnerClass.addMethod(getCustomerId);
      byte[] ieRunnerBytecode = ieRunnerClass.toBytecode();
      ieRunnerClass.defrost();
      return ieRunnerBytecode;
    } catch (NotFoundException | CannotCompileException e) {
      throw new IOException(e);
    }
  }

  /**
   * The template's myClass returns its own original class, so it is replaced with one returning
   * the renamed class literal.
   */
  private static byte[] rewriteMB(ClassPool pool, InputStream classStream, String mbName) throws IOException {
    try {
      CtClass mbClass = pool.makeClass(classStream);
      mbClass.setName(mbName);
      mbClass.getClassFile().setMajorVersion(ClassFile.JAVA_3);
      CtMethod mySelfMethod = mbClass.getMethod("myClass", "()Ljava/lang/Class;");
      mbClass.removeMethod(mySelfMethod);  //need to remove from class
      CtMethod mbMyClass = CtMethod.make(" public static Class myClass() { return " + mbName + ".class; } ", mbClass);
      mbClass.addMethod(mbMyClass);
      byte[] mbBytecode = mbClass.toBytecode();
      mbClass.defrost();
      return mbBytecode;
    } catch (NotFoundException | CannotCompileException e) {
      throw new IOException(e);
    }
  }

  private static byte[] rewriteIE(ClassPool pool, InputStream classStream, String mbName, String ieName, String ieRunnerName) throws IOException {
    try {
      CtClass ieClass = pool.makeClass(classStream);
      ieClass.setName(ieName);
      // Remaps every reference to the template MB, IE and IERunner classes to the per-jar names,
      // so the engine calls the copies injected into this jar.
      ieClass.replaceClassName("mergebase/MB", mbName);
      ieClass.replaceClassName("mergebase/IE", ieName);
      ieClass.replaceClassName("mergebase.IERunner", ieRunnerName);
      ieClass.getClassFile().setMajorVersion(ClassFile.JAVA_3);
      CtMethod mySelfMethod = ieClass.getMethod("myClass", "()Ljava/lang/Class;");
      ieClass.removeMethod(mySelfMethod);  //need to remove from class
      CtMethod ieMyClass = CtMethod.make(String.format(" public static Class myClass() { return %s.class; } ", ieName), ieClass);
      ieClass.addMethod(ieMyClass);
      byte[] ieBytecode = ieClass.toBytecode();
      ieClass.defrost();
      return ieBytecode;
    } catch (NotFoundException | CannotCompileException e) {
      throw new IOException(e);
    }
  }


}
