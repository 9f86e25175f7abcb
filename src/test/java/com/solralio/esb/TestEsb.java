/*
 * Sets up a shared test environment when the class loads: the working-directory registry folder is
 * deleted and refilled from the /registry classpath resource, and an appender on the splunklogger
 * category captures JSON log lines. Tests build an Esb with esb() from sequence XML made by
 * mediator() and property(), push messages with send(), change resources with write() and collect
 * captured lines with splunkLines(). Registry changes persist for later tests in the same JVM.
 */
package com.solralio.esb;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solralio.esb.stubs.Esb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.synapse.MessageContext;

/** The ESB stand-in over a copy of the test registry in its working directory, and the Splunk lines it logs. */
public final class TestEsb {

    public static final File REGISTRY = new File("registry").getAbsoluteFile();
    /**
     * Filled by the appender below and drained by splunkLines; the synchronized wrapper guards
     * each single append.
     */
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    static {
        try {
            if (REGISTRY.exists()) {
                try (Stream<Path> old = Files.walk(REGISTRY.toPath())) {
                    // Reverse path order visits children before their parents, e.g.
                    // registry/a/b.json, then registry/a, then registry, so each directory is
                    // already empty when File.delete reaches it.
                    old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            // Paths.get on the resource URI works only while the test resources are a plain
            // directory, not packed inside a jar.
            Path source = Paths.get(TestEsb.class.getResource("/registry").toURI());
            try (Stream<Path> files = Files.walk(source)) {
                // The walk yields the source root first, which relativizes to an empty path and so
                // creates REGISTRY itself, and yields each directory before its contents, so every
                // target parent exists when a file is copied; without the deletion above
                // Files.copy would fail on existing targets.
                for (Path file : files.collect(Collectors.toList())) {
                    Files.copy(file, REGISTRY.toPath().resolve(source.relativize(file).toString()));
                }
            }
        } catch (Exception e) {
            // A failure here fails class initialization, so every test that touches TestEsb errors
            // out.
            throw new IllegalStateException(e);
        }
        Logger.getLogger("com.solralio.esb.custommediators.splunklogger").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // Only messages starting with { are kept, so splunkLines can parse each one as a
                // JSON object.
                if (event.getRenderedMessage().startsWith("{")) {
                    LOG.add(event.getRenderedMessage());
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
    }

    private TestEsb() {
    }

    /** An ESB whose main sequence holds the given mediators. */
    public static Esb esb(String sequence) throws Exception {
        // The registry provider is pointed at the copied folder, and the sequence text is inserted
        // unescaped, so it must be well-formed Synapse configuration.
        String definitions = "<definitions xmlns=\"http://ws.apache.org/ns/synapse\">"
                + "<registry provider=\"com.solralio.esb.stubs.FolderRegistry\"><parameter name=\"root\">"
                + REGISTRY.getAbsolutePath() + "</parameter></registry>"
                + "<sequence name=\"main\">" + sequence + "</sequence></definitions>";
        return new Esb(new ByteArrayInputStream(definitions.getBytes(StandardCharsets.UTF_8)));
    }

    public static String mediator(Class<?> mediator) {
        return "<class name=\"" + mediator.getName() + "\"/>";
    }

    /**
     * Escapes &, " and < for the attribute; & goes first so the entities added by the later
     * replacements are not escaped again, e.g. a"b becomes a&quot;b, not a&amp;quot;b. The name is
     * not escaped.
     */
    public static String property(String name, String value) {
        return "<property name=\"" + name + "\" value=\""
                + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>";
    }

    /** Sends a message with headers given as Name=Value through the main sequence. */
    public static MessageContext send(Esb esb, String body, String... headers) throws Exception {
        // The same context given to inject is returned, so callers read the properties the
        // sequence set on it.
        MessageContext message = esb.newMessage(Esb.headers(headers), body);
        esb.inject(message);
        return message;
    }

    /** Writes a registry resource, key solralio/... */
    public static void write(String key, String content) throws IOException {
        File file = new File(REGISTRY, key);
        // Missing folders are created and an existing resource is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The Splunk lines logged since the last call. */
    public static List<JsonObject> splunkLines() {
        // Reading and clearing under one lock keeps a line appended in between from being dropped
        // unread; iterating a synchronized list also needs this lock.
        synchronized (LOG) {
            List<JsonObject> lines = new ArrayList<JsonObject>();
            for (String line : LOG) {
                lines.add(JsonParser.parseString(line).getAsJsonObject());
            }
            LOG.clear();
            return lines;
        }
    }
}
