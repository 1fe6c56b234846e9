/*
 * Turns slash-separated internal class names into dotted names for the signature text.
 */
package com.beldevan.sig;

public final class Names {

    private Names() {
    }

    /**
     * "java/lang/String" gives "java.lang.String".
     */
    public static String fixClassName(String internalName) {
        return internalName.replace('/', '.');
    }
}
