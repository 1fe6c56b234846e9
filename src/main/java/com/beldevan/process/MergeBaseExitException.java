package com.beldevan.process;

/**
 * Ends the run: InoculatorMain prints the message and the usage, then exits with the code.
 */
public class MergeBaseExitException extends Exception {

    /**
     * Carried unchanged to the exit of the run.
     */
    private final int exitCode;

    public MergeBaseExitException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public MergeBaseExitException(String message, Throwable cause, int exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
