/*
 * Holds a method's name and line text plus the call and field-reference lists that Method fills.
 * Comparators order by line or by name, case-insensitively first and then case-sensitively;
 * natural order is by name.
 */
package com.beldevan.sig;

import com.beldevan.util.NullSafe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SignatureLine implements Comparable<SignatureLine> {
    public static final Comparator<SignatureLine> BY_LINE = new Comparator<SignatureLine>() {
        @Override
        public int compare(SignatureLine s1, SignatureLine s2) {
            return compareStrings(s1.line, s2.line);
        }
    };
    public static final Comparator<SignatureLine> BY_NAME = new Comparator<SignatureLine>() {
        @Override
        public int compare(SignatureLine s1, SignatureLine s2) {
            return compareStrings(s1.name, s2.name);
        }
    };
    /**
     * Package-private; Method sorts its "key/count" entries with it.
     */
    static final Comparator<String> STRING_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return compareStrings(o1, o2);
        }
    };
    public final String name;
    public final String line;
    private final List<String> methodCalls = new ArrayList<>();
    private final List<String> fieldRefs = new ArrayList<>();

    public SignatureLine(String name, String line) {
        this.name = name;
        this.line = line;
    }

    /**
     * Strings such as "abc" and "ABC" tie when case is ignored, so the case-sensitive comparison
     * breaks the tie and the order stays total.
     */
    private static int compareStrings(String o1, String o2) {
        int c = NullSafe.compareIgnoreCase (o1, o2);
        if (c == 0) {
            c = NullSafe.compare(o1, o2);
        }
        return c;
    }

    /**
     * Returns the live list; Method adds to it and sorts it in place.
     */
    public List<String> getMethodCalls() {
        return methodCalls;
    }

    public List<String> getFieldRefs() {
        return fieldRefs;
    }

    @Override
    public int compareTo(SignatureLine other) {
        return BY_NAME.compare(this, other);
    }

    @Override
    public String toString() {
        return "SignatureLine{" +
                "name='" + name + '\'' +
                '}';
    }
}
