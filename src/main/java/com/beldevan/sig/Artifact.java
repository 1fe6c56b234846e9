package com.beldevan.sig;

/**
 * Something read from an archive entry: a compiled class (Bin) or an entry that could not be read
 * (Error).
 */
public abstract class Artifact {

    public abstract String getPackageName();

    public abstract String getClassName();

    public abstract String toTightString();

    public abstract int getMinLine();

    public abstract int getMaxLine();

    public abstract int getMethodCount();

    /**
     * Two spaces for each level.
     */
    public static void indentForCurrentLevel(int level, StringBuilder buf) {
        // Level 0 adds nothing; level n adds 2n spaces.
        for (int i = 0; i < level; i++) {
            buf.append("  ");
        }
    }
}
