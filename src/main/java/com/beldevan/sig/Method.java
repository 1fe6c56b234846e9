/*
 * Walks one method's bytecode with ASM and counts each call and field reference in maps keyed by
 * indented signature text. On visitEnd it appends "key/count" entries to the SignatureLine's call
 * and field lists and sorts them. Finally-style exception ranges are tracked as TryStatement and
 * TryBlock state machines, driven by visitTryCatchBlock and visitLabel. Instructions met while the
 * front active statement has no open block are skipped as inlined finally copies. A JSR jump stops
 * that tracking for the rest of the method. ASM delivers try-catch blocks before their labels, and
 * visitEnd requires every tracked statement to be closed by then.
 */
package com.beldevan.sig;

import com.beldevan.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class Method extends MethodVisitor {

    /**
     * Calls owned by these classes are never recorded, whatever the method.
     */
    private static final Set<String> CLASS_BLACKLIST =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "java/lang/StringBuilder",
                    "java/lang/StringBuffer"
            )));
    /**
     * Written after "i;" in every recorded key; level + 2 sets the indentation that follows it.
     */
    private final int level;
    /**
     * Each map goes from key text to the number of times that key was seen, so repeated calls or
     * accesses share one entry.
     */
    private final Map<String, Integer> callCounts = new HashMap<>();
    private final Map<String, Integer> fieldRefs = new HashMap<>();
    /**
     * tryMap holds one statement per handler label; activeTries keeps the statement touched most
     * recently at index 0, which is the one isNotInlinedFinally checks.
     */
    private final Map<Label, TryStatement> tryMap = new HashMap<>();
    private final List<TryStatement> activeTries = new ArrayList<>();
    private final SignatureLine signatureLine;
    private String fileName;
    private boolean hasJsr = false;
    private List<String> myAnonymousClasses;

    Method(SignatureLine signatureLine, int api, int level, String fileName, List<String> myAnonymousClasses) {
        super(api);
        Logger.log("Visiting method " + signatureLine.name + " in " + fileName);
        this.signatureLine = signatureLine;
        this.level = level;
        this.fileName = fileName;
        this.myAnonymousClasses = myAnonymousClasses;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // Checked against the owner as it arrives, before the owner is rewritten below.
        boolean isAnon = myAnonymousClasses.contains(owner);
        // Filter out dumb methods and noise
        if (CLASS_BLACKLIST.contains(owner) ||
                !isNotSynthetic(name) || isBlackListed(owner, name, descriptor) ||
                !isNotInlinedFinally() ||
                (owner.contains("$") && name.equals("<init>"))) {
            // Reached for blacklisted owners, names containing '$', blacklisted
            // owner/name/descriptor pairs, calls inside an inlined finally copy, and constructors
            // of owners whose name contains '$'.
            Logger.log("Skipping method " + name);
        } else {
            Logger.log("Recording method " + name);
            // Erases parameter types, so "(Ljava/lang/String;I)V" becomes "(Ljava/lang/Object;B)V"
            // and keys do not depend on concrete types.
            descriptor = convertObjects(descriptor);
            // Only element 1 of the result is used, as the parameter text put between the
            // parentheses.
            String[] sig = Bin.methodSig(descriptor, descriptor);
            String methodParams = sig[1];
            StringBuilder buf = new StringBuilder();
            buf.append("i;").append(level).append(";");
            Artifact.indentForCurrentLevel(level + 2, buf);
            if (isAnon) {
                // Collapses every anonymous owner to its outer name, so "a/B$1" and "a/B$2" both
                // become "a/B$anon".
                owner = owner.substring(0, owner.indexOf('$') + 1) + "anon";
            }
            // Constructors are keyed with their owner; other methods are keyed by name alone, so
            // same-named methods of different owners share a count.
            if (name.equals("<init>")) {
                buf.append(Names.fixClassName(owner + "/" + name)).append("(");
            } else {
                buf.append(Names.fixClassName(name)).append("(");
            }
            // Calls on anonymous classes get an empty parameter list.
            if (!isAnon) {
                buf.append(methodParams);
            }
            buf.append(")");
            String line = buf.toString();
            // The first sighting stores 0 and then bumps it to 1; three identical calls end as 3,
            // which visitEnd writes as "...(B)/3".
            this.callCounts.putIfAbsent(line, 0);
            this.callCounts.computeIfPresent(line, (k, v) -> v + 1);
        }
    }

    /**
     * True when a JSR was seen, when no statement is active, or when the front active statement
     * has an open block; false means the instruction lies between that statement's blocks.
     */
    private boolean isNotInlinedFinally() {
        //noinspection ConstantConditions
        return hasJsr || activeTries.isEmpty() || activeTries.get(0).getBlockSet().stream().anyMatch(TryBlock::isOpen);
    }

    private boolean isBlackListed(String owner, String name, String descriptor) {
        // getMessage is matched by descriptor alone, so any owner's no-argument getMessage
        // returning String is skipped.
        return (name.equals("valueOf") && owner.equals("java/lang/String")) ||
                (name.equals("forName") && owner.equals("java/lang/Class")) ||
                (name.equals("getMessage") && descriptor.equals("()Ljava/lang/String;")) ||
                (name.equals("<init>") && owner.equals("java/lang/NoClassDefFoundError") && descriptor.equals("(Ljava/lang/String;)V"));
    }

    /**
     * Any name containing '$' counts as synthetic.
     */
    private boolean isNotSynthetic(String name) {
        return !name.contains("$");
    }

    private String convertObjects(String descriptor) {
        return descriptor.replaceAll("L[^;]*;", "Ljava/lang/Object;").replaceAll("[ZSCIJFD]", "B");
    }


    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        // Static reads are skipped; PUTSTATIC, GETFIELD and PUTFIELD are recorded, keyed by field
        // name only, without owner or descriptor.
        if ((opcode == Opcodes.GETSTATIC) || !isNotSynthetic(name) || !isNotInlinedFinally()) {
            Logger.log("Skipping field " + name);
        } else {
            Logger.log("Recording field " + name);
            StringBuilder buf = new StringBuilder();
            buf.append("i;").append(level).append(";");
            Artifact.indentForCurrentLevel(level + 2, buf);
            buf.append(name);
            String line = buf.toString();
            this.fieldRefs.putIfAbsent(line, 0);
            this.fieldRefs.computeIfPresent(line, (k, v) -> v + 1);
        }
    }

    @Override
    public void visitEnd() {
        // Sorting after appending makes the list order independent of HashMap iteration order.
        for (Map.Entry<String, Integer> entry : callCounts.entrySet()) {
            signatureLine.getMethodCalls().add(entry.getKey() + "/" + entry.getValue());
        }
        signatureLine.getMethodCalls().sort(SignatureLine.STRING_COMPARATOR);
        for (Map.Entry<String, Integer> entry : fieldRefs.entrySet()) {
            signatureLine.getFieldRefs().add(entry.getKey() + "/" + entry.getValue());
        }
        signatureLine.getFieldRefs().sort(SignatureLine.STRING_COMPARATOR);
        // Reaching the end with an open try statement means the label pass lost track of a block.
        if (!activeTries.isEmpty()) {
            throw new AssertionError("Try statement stack is not empty at end of visit to method " + this);
        }
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Only finally-style handlers (no exception type) are tracked
        if (type == null && !handler.equals(start)) {
            // One statement per handler label; each protected range sharing that handler adds
            // another block to it.
            tryMap.computeIfAbsent(handler, k -> new TryStatement(handler));
            TryStatement tryStatement = tryMap.get(handler);
            TryBlock block = new TryBlock(start, end, tryStatement);
            Logger.log("adding try block " + block);
            tryStatement.getBlockSet().add(block);
        }
    }

    @Override
    public void visitLabel(Label label) {
        // Order matters: blocks ending here close first, then fully closed statements, then
        // statements whose handler is reached; closed statements are dropped before blocks
        // starting here open.
        Logger.log("label: " + label);
        // close blocks
        tryMap.values().stream().flatMap(ts -> ts.getBlockSet().stream())
                .filter(tryBlock -> label.equals(tryBlock.getEnd()) && tryBlock.isOpen())
                .forEach(b -> {
                    b.close(label);
                    // Moves the owner of the block just closed to the front so later filtering
                    // checks that statement.
                    if (!b.getParent().equals(activeTries.get(0))) {
                        activeTries.remove(b.getParent());
                        activeTries.add(0, b.getParent());
                    }
                });
        // close any statements with all closed blocks
        tryMap.values().stream()
                .filter(ts -> ts.getState() == TryStatement.State.OPEN && ts.allClosed())
                .forEach(TryStatement::close);
        // close active statements whose handler label is reached
        activeTries.stream()
                .filter(ts -> label.equals(ts.getHandler()))
                .forEach(ts -> {
                    // Closes only when every range block is closed and the handler block is still
                    // unfinished.
                    if (ts.allClosedExceptHandler()) {
                        Logger.log("Closing try statement due to final handler " + ts);
                        ts.close();
                    }
                });
        // Handlers
        tryMap.values().stream()
                .filter(ts -> label.equals(ts.getHandler()) && ts.getState() == TryStatement.State.OPEN) // closed would have been detected above
                .forEach(tryStatement -> {
                            // close the still open blocks and possibly the statement
                            tryStatement.getBlockSet().stream()
                                    .filter(TryBlock::isOpen)
                                    .forEach(b -> b.close(label));
                            // After the remaining range blocks are force-closed, the statement
                            // closes if its handler block is still unfinished.
                            if (tryStatement.allClosedExceptHandler()) {
                                tryStatement.close();
                            }
                        }
                );
        activeTries.removeIf(ts -> ts.getState() == TryStatement.State.CLOSED);
        // Computed once before the opening pass; a statement first reached while active statements
        // exist but no block is open is marked CLOSED instead of being tracked.
        boolean openTryBlock = activeTries.isEmpty() || tryMap.values().stream().flatMap(ts -> ts.getBlockSet().stream()).anyMatch(TryBlock::isOpen);
        tryMap.values().stream().flatMap(ts -> ts.getBlockSet().stream())
                .filter(b -> label.equals(b.getStart()) && b.getState() == TryBlock.State.INIT && b.getParent().getState() != TryStatement.State.CLOSED)
                .forEach(b -> {
                    TryStatement ts = b.getParent();
                    // Only the first block reached decides a statement's fate; later blocks of a
                    // skipped statement are excluded by the CLOSED filter above.
                    if (ts.getState() == TryStatement.State.INIT) {
                        if (openTryBlock) {
                            Logger.log("Opening try statement " + ts);
                            ts.setState(TryStatement.State.OPEN);
                            activeTries.add(0, ts);
                        } else {
                            Logger.log("Skipping try statement " + ts);
                            ts.setState(TryStatement.State.CLOSED);
                        }
                    }
                    b.open(label);
                    // Switching to a new block closes the handler block if it was the current one.
                    ts.setCurrentBlock(b);
                });
    }
    
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // JSR: stop tracking try statements for this method
        if (opcode == Opcodes.JSR) {
            // Clearing both structures and setting hasJsr makes isNotInlinedFinally always true
            // and lets visitEnd's empty check pass.
            hasJsr = true;
            activeTries.clear();
            tryMap.clear();
        }
    }

    @Override
    public String toString() {
        return "Method{" +
                "signatureLine=" + signatureLine +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
