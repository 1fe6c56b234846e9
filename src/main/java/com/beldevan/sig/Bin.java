/*
 * Parses one class file with ASM and builds its signature data while the constructor runs.
 * BinVisitor records the package, the simple name, a nesting level from the '$' count, and a class
 * line. For each method that is neither synthetic nor bridge, it adds a SignatureLine and hands
 * the body to a Method visitor, while also widening the class's source line range. ASM reports
 * inner classes before methods, so the anonymousClasses list each Method receives is already
 * complete. When the config turns off both calls and fields, method bodies are skipped, and the
 * line range stays -1.
 */
package com.beldevan.sig;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * One compiled class: its class line and one SignatureLine per method, filled by Method with the
 * calls and field reads the method makes. Synthetic and bridge methods are left out.
 */
public class Bin extends Artifact {

    /**
     * ASM API level given to every visitor made here.
     */
    private static final int API = Opcodes.ASM9;

    private final List<SignatureLine> signatureLines = new ArrayList<>();
    /**
     * Internal names of anonymous inner classes, shared by reference with each Method.
     */
    private final List<String> anonymousClasses = new ArrayList<>();
    private String packageName = "";
    private String className = "";
    private String classLine = "";
    /**
     * Number of '$' in the simple name, so "Outer$Inner$1" gives 2; it sets the indentation.
     */
    private int level;
    /**
     * -1 until a line number is seen; it stays -1 when code is skipped or the class has no line
     * table.
     */
    private int minLine = -1;
    private int maxLine = -1;

    public Bin(byte[] classBytes, ScanConfig config) {
        ClassReader reader = new ClassReader(classBytes);
        // A null config means everything is read; SKIP_FRAMES drops only stack map frames, while
        // SKIP_CODE drops whole method bodies.
        boolean code = config == null || config.calls || config.fields;
        reader.accept(new BinVisitor(), code ? ClassReader.SKIP_FRAMES : ClassReader.SKIP_CODE);
    }

    /**
     * [0] is the return type and [1] the comma-separated parameter types of a method descriptor.
     * The generic signature adds nothing to them.
     */
    public static String[] methodSig(String descriptor, String signature) {
        // For example, "(ILjava/lang/String;)V" gives "void" and "int,java.lang.String"; arrays
        // read like "int[]".
        StringBuilder params = new StringBuilder();
        for (Type t : Type.getArgumentTypes(descriptor)) {
            if (params.length() > 0) {
                params.append(',');
            }
            params.append(t.getClassName());
        }
        return new String[]{Type.getReturnType(descriptor).getClassName(), params.toString()};
    }

    String getClassLine() {
        return classLine;
    }

    List<SignatureLine> getSignatureLines() {
        return Collections.unmodifiableList(signatureLines);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String toTightString() {
        // Classes in the default package print their bare name.
        return "".equals(packageName) ? className : packageName + "." + className;
    }

    @Override
    public int getMinLine() {
        return minLine;
    }

    @Override
    public int getMaxLine() {
        return maxLine;
    }

    @Override
    public int getMethodCount() {
        return signatureLines.size();
    }

    private void addLine(int line) {
        // Line numbers 12, 8 and 20 give minLine 8 and maxLine 20; minLine needs the -1 check
        // because -1 would otherwise always stay the minimum.
        minLine = (minLine < 0) ? line : Math.min(minLine, line);
        maxLine = Math.max(maxLine, line);
    }

    private static String modifiers(int access) {
        // Only these flags are kept; the class flag ACC_SUPER has the same bit as SYNCHRONIZED and
        // would otherwise print as "synchronized".
        String s = Modifier.toString(access & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE
                | Modifier.STATIC | Modifier.FINAL | Modifier.ABSTRACT | Modifier.NATIVE));
        return "".equals(s) ? "" : s + " ";
    }

    private class BinVisitor extends ClassVisitor {

        BinVisitor() {
            super(API);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            int slash = name.lastIndexOf('/');
            // A name with no slash is in the default package.
            packageName = (slash >= 0) ? Names.fixClassName(name.substring(0, slash)) : "";
            className = name.substring(slash + 1);
            for (char c : className.toCharArray()) {
                if (c == '$') {
                    level++;
                }
            }
            String kind = (access & Opcodes.ACC_INTERFACE) != 0 ? "interface " : "class ";
            StringBuilder buf = new StringBuilder();
            buf.append("c;").append(level).append(";");
            indentForCurrentLevel(level, buf);
            // The interface bit is cleared because Modifier.toString would print "interface" as
            // well as the kind, e.g. "c;0;public abstract interface a.B".
            buf.append(modifiers(access & ~Opcodes.ACC_INTERFACE)).append(kind).append(Names.fixClassName(name));
            // ASM gives no superName for java.lang.Object.
            if (superName != null) {
                buf.append(" extends ").append(Names.fixClassName(superName));
            }
            for (int i = 0; i < interfaces.length; i++) {
                buf.append(i == 0 ? " implements " : ",").append(Names.fixClassName(interfaces[i]));
            }
            classLine = buf.toString();
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            // ASM marks an anonymous class with a null simple name.
            if (innerName == null) {
                anonymousClasses.add(name);
            }
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            if ((access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0) {
                // Returning null makes ASM skip this method's body entirely.
                return null;
            }
            String[] sig = methodSig(descriptor, signature);
            StringBuilder buf = new StringBuilder();
            // Methods sit one level deeper than their class: in a level-0 class this gives "m;1;
            // public void run()".
            buf.append("m;").append(level + 1).append(";");
            indentForCurrentLevel(level + 1, buf);
            buf.append(modifiers(access)).append(sig[0]).append(' ').append(name).append('(').append(sig[1]).append(')');
            // The key joins the name and descriptor, e.g. "run()V", so overloads stay apart.
            SignatureLine signatureLine = new SignatureLine(name + descriptor, buf.toString());
            signatureLines.add(signatureLine);
            Method method = new Method(signatureLine, API, level, className, anonymousClasses);
            // The anonymous visitor records each line and then passes everything on to Method,
            // which reads the calls and field reads.
            return new MethodVisitor(API, method) {
                @Override
                public void visitLineNumber(int line, Label start) {
                    addLine(line);
                    super.visitLineNumber(line, start);
                }
            };
        }
    }
}
