/*
 * Starts a JDK tool as a child process in a given folder, sends it optional stdin from a file, and
 * waits up to three minutes. It then keeps the exit code and both output streams as text. run
 * builds the command line for the program's main class, which java and jdk then start.
 */
package com.beldevan;

import com.beldevan.util.Bytes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a java process in a folder and keeps what it printed and its exit code.
 */
public final class Cli {

    /**
     * Exit code of the child process.
     */
    public final int exit;
    /**
     * Everything the child wrote to standard output, decoded as UTF-8.
     */
    public final String out;
    public final String err;

    private Cli(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    /**
     * InoculatorMain with user.home set to the folder; leading "-D" arguments are system
     * properties.
     */
    public static Cli run(File dir, String stdin, String... args) throws Exception {
        // The child gets the test JVM's classpath so it sees the same classes; user.home points at
        // the folder, so files the tool keeps under the home folder stay inside the test folder.
        List<String> command = new ArrayList<>(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + dir.getAbsolutePath()));
        int i = 0;
        // Leading -D arguments move before the main class so the JVM reads them as system
        // properties: ("-Dmb.test", "--mode=scan", "lib") gives ... -Dmb.test InoculatorMain
        // --mode=scan lib.
        while (i < args.length && args[i].startsWith("-D")) {
            command.add(args[i++]);
        }
        command.add(InoculatorMain.class.getName());
        command.addAll(Arrays.asList(args).subList(i, args.length));
        return java(dir, stdin, command);
    }

    public static Cli java(File dir, String stdin, List<String> args) throws Exception {
        return jdk("java", dir, stdin, args);
    }

    /**
     * A tool of the running JDK, such as java, keytool or jarsigner.
     */
    public static Cli jdk(String tool, File dir, String stdin, List<String> args) throws Exception {
        List<String> command = new ArrayList<>();
        // The tool is taken from the bin folder of the running JVM's java.home.
        command.add(new File(System.getProperty("java.home"), "bin/" + tool).getPath());
        command.addAll(args);
        // Output goes to files rather than pipes, so the child never blocks on a full pipe that
        // nobody reads while this thread waits.
        File out = File.createTempFile("out", ".txt", dir);
        File err = File.createTempFile("err", ".txt", dir);
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir)
                .redirectOutput(out).redirectError(err);
        if (stdin != null) {
            // The stdin text is written to a file first and used as the child's input.
            File in = File.createTempFile("stdin", ".txt", dir);
            Files.write(in.toPath(), stdin.getBytes(StandardCharsets.UTF_8));
            pb.redirectInput(in);
        }
        Process p = pb.start();
        // After three minutes the child is killed and the test fails with the command in the
        // message.
        if (!p.waitFor(3, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("Timed out: " + command);
        }
        // Files are read only after the child exits, so they hold its complete output; both are
        // then deleted.
        Cli cli = new Cli(p.exitValue(), Bytes.fileToString(out), Bytes.fileToString(err));
        out.delete();
        err.delete();
        return cli;
    }

    @Override
    public String toString() {
        // Used as the assertion message, so a failing test shows the exit code and both streams.
        return "exit " + exit + "\n--- out\n" + out + "--- err\n" + err;
    }
}
