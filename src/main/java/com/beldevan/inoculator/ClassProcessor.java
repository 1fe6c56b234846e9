/*
 * Instruments a single Javassist class by inserting a caller-supplied snippet at the start of its
 * eligible methods, constructors and static initializer. Callers can first check isSkippable and
 * isBlacklisted to filter classes. modClass then reports how many behaviours it changed, with zero
 * meaning the class should be treated as untouched.
 */
package com.beldevan.inoculator;

import com.beldevan.util.Logger;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.Modifier;
import javassist.NotFoundException;

class ClassProcessor  {

  /**
   * String.format fills %s with the engine class name, then MessageFormat fills {0}, {1} and {2},
   * turning the quoted braces into literal ones. With engine x.IE5, class a.B and method run()V
   * this yields { x.IE5.ping("a.B","run","()V"); }.
   */
  static final String PING_CODE = "'{' %s.ping(\"{0}\",\"{1}\",\"{2}\"); '}'";

  private final CtClass cc;
  private final String path;

  /**
   * ClassPool(true) includes the system class path, so the class is looked up by name there; path
   * is otherwise only used in log messages.
   */
  ClassProcessor(String path) throws NotFoundException {
    this.path = path;
    ClassPool cp = new ClassPool(true);
    this.cc = cp.get(path);
  }

  ClassProcessor(CtClass cc, String path) {
    this.cc = cc;
    this.path = path;
  }

  /**
   * Skips interfaces, annotations, enums, private classes and classes declared inside a private
   * method or constructor.
   */
  boolean isSkippable() {
    if (cc.isInterface()) return true;
    if (cc.isAnnotation()) return true;
    if (cc.isEnum()) return true;
    if (Modifier.isPrivate(cc.getModifiers())) return true;
    if (isInlinePrivate()) return true;
    return false;
  }

  boolean isBlacklisted() {
    // Lowercasing with a fixed locale keeps the prefix matches independent of the default locale.
    // The injected engine packages, signed and unsigned, both start with a blacklisted prefix, so
    // the engine is never instrumented itself.
    String className = cc.getName().toLowerCase(Locale.ENGLISH);
    if (className.startsWith("org.eclipse.gemini.blueprint.extender.internal.support")) return true;
    if (className.startsWith("jetbrains")) return true;
    if (className.startsWith("mergebase")) return true;
    if (className.startsWith("chrriis.")) return true;
    if (className.contains("classloader")) return true;
    return false;
  }

  /**
   * Returns the number of behaviours that received the snippet. Object-style methods, synthetic
   * access$ accessors and bodiless or empty behaviours are skipped. Private behaviours fail the
   * visibility test and are left alone.
   */
  int modClass(String insertionCode) {
    int modCount = 0;
    for (CtBehavior m : cc.getDeclaredBehaviors()) {
      String n = m.getName();
      if (Arrays.asList("equals", "hashCode", "getClass", "clone", "toString", "wait", "finalize").contains(n)) continue;
      if (n.startsWith("access$")) continue;
      int mods = m.getModifiers();
      if (m.isEmpty() || Modifier.isNative(mods) || Modifier.isAbstract(mods) || Modifier.isInterface(mods)) {
        Logger.log("SKIP native/abstract/interface/empty (" + path + ") " + m.getName());
        continue;
      }
      try {
        if (Modifier.isPublic(mods) || Modifier.isProtected(mods) || Modifier.isPackage(mods)) {
          //public || protected || package(!isPrivate())
          if (m instanceof CtConstructor) {
            CtConstructor cm = (CtConstructor) m;
            if (!cm.isClassInitializer()) {
              if (isNotInline()) {
                // insertBeforeBody places the snippet after the super() or this() call, since
                // nothing may run before it. Constructors of classes declared inside a method are
                // skipped.
                cm.insertBeforeBody(getInsertionCode(m, insertionCode));
                Logger.log("MODDING constructor: (" + path + ") " + m.getName());
                modCount++;
              } else {
                Logger.log("SKIP anonymous constructor (" + path + ") " + m.getName());
              }
            } else {
              m.insertBefore(getInsertionCode(m, insertionCode));
              Logger.log("MODDING static initializer: (" + path + ") " + m.getName());
              modCount++;
            }
          } else {
            m.insertBefore(getInsertionCode(m, insertionCode));
            Logger.log("MODDING method: (" + path + ") " + m.getName());
            modCount++;
          }
        }
      } catch (CannotCompileException cce) {
        String msg = cce.getMessage();
        // Bad bytecode abandons the whole class and returns zero; any other compile error skips
        // only the current behaviour and the loop continues.
        if (msg.contains("javassist.bytecode.BadBytecode")) {
          modCount = 0;
          Logger.log("SKIP bad-byte-code (" + path + ") " + m.getName());
          return modCount;
        } else {
          Logger.log("SKIP cce: (" + path + ") " + m.getName() + " " + cce);
          Logger.debugStackTrace(cce);
        }
      }
    }
    return modCount;
  }

  /**
   * True only when the class is declared inside a private method or constructor; a failed lookup
   * counts as not enclosed.
   */
  private boolean isInlinePrivate() {
    CtBehavior enclosingBehavior;
    try {
      enclosingBehavior = cc.getEnclosingBehavior();
    } catch (NotFoundException ignore) {
      enclosingBehavior = null;
    }
    return enclosingBehavior != null && Modifier.isPrivate(enclosingBehavior.getModifiers());
  }

  /**
   * A failed lookup of the enclosing behaviour counts as inline, so the constructor is left
   * unmodified.
   */
  private boolean isNotInline() {
    try {
      return cc.getEnclosingBehavior() == null;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private String getInsertionCode(CtBehavior m, String code) {
    return MessageFormat.format(code, cc.getName(), m.getName(), m.getSignature());
  }


}
