package com.beldevan.sig;

/**
 * What a signature holds beside the class line: the method lines, the calls each method makes and
 * the fields it reads.
 */
public class ScanConfig {

    /**
     * Bin reads method bodies only when calls or fields is set.
     */
    final boolean methods;
    final boolean calls;
    final boolean fields;

    public ScanConfig(boolean methods, boolean calls, boolean fields) {
        this.methods = methods;
        this.calls = calls;
        this.fields = fields;
    }
}
