/*
 * Represents a failed scan result as an Artifact that carries only a message: its tight string is
 * that message, its package and class names are empty, and its line and method counts are -1.
 */
package com.beldevan.sig;

public class Error extends Artifact {

    private final String msg;

    public Error(String msg) {
        this.msg = msg;
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public String getClassName() {
        return "";
    }

    @Override
    public String toTightString() {
        return msg;
    }

    @Override
    public int getMinLine() {
        return -1;
    }

    @Override
    public int getMaxLine() {
        return -1;
    }

    @Override
    public int getMethodCount() {
        return -1;
    }

}
