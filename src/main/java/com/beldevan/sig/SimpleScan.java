package com.beldevan.sig;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the signature text of a compiled class.
 */
public final class SimpleScan {

    /**
     * Methods in the order of their lines, not as the class file lists them.
     */
    public static boolean sortOutput = false;
    /**
     * Leaves the source line range out, so the same code gives the same text however it was laid
     * out.
     */
    public static boolean querySame = false;
    /**
     * What the text holds; null holds everything.
     */
    public static ScanConfig scanConfig = null;

    private SimpleScan() {
    }

    /**
     * The class line, then each method line followed by its calls and field reads; null for an
     * artifact that is not a Bin or a class without methods.
     */
    public static StringBuilder print(Artifact a) {
        // A class whose methods were all synthetic or bridges also gives null.
        if (!(a instanceof Bin) || a.getMethodCount() == 0) {
            return null;
        }
        Bin bin = (Bin) a;
        ScanConfig config = (scanConfig != null) ? scanConfig : new ScanConfig(true, true, true);
        StringBuilder buf = new StringBuilder();
        buf.append(bin.getClassLine());
        if (!querySame) {
            // E.g. " [5-30]", or " [-1--1]" when there are no line numbers.
            buf.append(" [").append(bin.getMinLine()).append('-').append(bin.getMaxLine()).append(']');
        }
        buf.append('\n');
        // A copy, because the Bin's list is unmodifiable and sort would throw.
        List<SignatureLine> lines = new ArrayList<>(bin.getSignatureLines());
        if (sortOutput) {
            lines.sort(SignatureLine.BY_LINE);
        }
        for (SignatureLine line : lines) {
            // With methods off, calls and fields are still printed, just without their method
            // line.
            if (config.methods) {
                buf.append(line.line).append('\n');
            }
            if (config.calls) {
                for (String call : line.getMethodCalls()) {
                    buf.append(call).append('\n');
                }
            }
            if (config.fields) {
                for (String field : line.getFieldRefs()) {
                    buf.append(field).append('\n');
                }
            }
        }
        return buf;
    }
}
