/*
 * Writes config files under plugins/XzHarvest in a test folder, starts a StandInServer there and
 * collects everything it prints as whole lines. A byte sink splits the output at each newline into
 * the shared lines list, which is guarded by its own monitor. Tests read that list through
 * lines(), clear() or await(), which polls until a line appears. restart() stops the server and
 * starts a new one on the same folder, so files written in between are seen on the next start.
 */
package com.torreria.xzharvest;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Runs the stand-in server in a folder and captures its output lines for the tests. */
final class ServerHarness implements AutoCloseable {
    /**
     * Upper bound for await, in milliseconds; with a 20 ms sleep per poll that is about 500 polls.
     */
    private static final long TIMEOUT_MILLIS = 10_000;

    final Path folder;
    private final List<String> lines = new ArrayList<>();
    /**
     * Bytes of a line not yet ended by a newline; an unfinished last line stays here and never
     * shows in lines().
     */
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private StandInServer server;

    /** Writes the files (path relative to plugins/XzHarvest, content) and starts the server. */
    ServerHarness(Path folder, Map<String, String> files) throws IOException {
        this.folder = folder;
        write(files);
        start();
    }

    Path data() {
        return folder.resolve("plugins/XzHarvest");
    }

    void write(Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = data().resolve(file.getKey());
            // Parent folders are created, so keys may name nested paths; an existing file is
            // overwritten.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
    }

    void start() throws IOException {
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (lines) {
                    if (b == '\n') {
                        // Bytes are decoded only at the newline, so multi-byte UTF-8 characters
                        // are never split; stripTrailing also drops a '\r' before the newline.
                        lines.add(partial.toString(StandardCharsets.UTF_8).stripTrailing());
                        partial.reset();
                    } else {
                        partial.write(b);
                    }
                }
            }
        };
        server = new StandInServer(folder, new PrintStream(sink, true, StandardCharsets.UTF_8));
        server.start();
    }

    void restart() throws IOException {
        stop();
        start();
    }

    /** Runs console lines in order. */
    void run(String... consoleLines) {
        // Lines are sent one at a time in the given order; check their output with await, which
        // tolerates output that shows up late.
        for (String line : consoleLines) server.run(line);
    }

    List<String> lines() {
        synchronized (lines) {
            // A snapshot, so callers can iterate while the server keeps printing.
            return List.copyOf(lines);
        }
    }

    void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** The first captured line containing text, waiting for it up to the timeout. */
    String await(String text) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // Scans from the oldest line, so an earlier match wins; call clear() first to ignore
            // output from earlier steps.
            for (String line : lines()) if (line.contains(text)) return line;
            if (System.currentTimeMillis() > end) {
                // Fails with every captured line in the message, to show what the server did
                // print.
                throw new AssertionError("No line with '" + text + "' in:\n" + String.join("\n", lines()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    void stop() {
        // A second call finds server null and does nothing.
        if (server != null) server.stop();
        server = null;
    }

    @Override
    public void close() {
        stop();
    }
}
