/*
 * Runs as its own process and swaps a staged jar over a target jar once the process that started
 * it has ended. main loads a properties spec named by its only argument, points logging at the
 * spec's log path and hands the spec to run. run takes a file lock, waits for the parent, checks
 * the staged jar's SHA-256, copies it to a sibling temporary file, renames that over the target
 * and then writes a marker. Once the spec has loaded, run's success or failure is only logged, the
 * spec file is deleted and the process exits with 0.
 */
package dev.marrow.modulo.bootstrap.exit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A standalone helper that applies a staged bootstrap update once the parent process has exited.
 * It reads a spec file, waits for the parent PID to go away, re-verifies the staged jar's hash
 * and then atomically replaces the target jar under mods/.
 */
public final class ExitHelper {

    /**
     * Upper bound on the wait in awaitParentDeath; if the parent still runs when it elapses, get
     * throws a TimeoutException that run does not catch, so main logs a failed swap and the target
     * is untouched.
     */
    private static final long PARENT_WAIT_MINUTES = 10;
    /**
     * With the back-off of 200 ms times the attempt number, five failures sleep
     * 200+400+600+800+1000 = 3000 ms in total before giving up.
     */
    private static final int MOVE_ATTEMPTS = 5;

    /**
     * Stays null until main reads the spec, so log does nothing before then or when the spec has
     * no log key.
     */
    private static Path logFile;

    private ExitHelper() {
    }

    public static void main(String[] arguments) {
        // A wrong argument count or an unreadable spec exits with status 2 before any logging is
        // possible.
        if (arguments.length != 1) {
            System.exit(2);
        }
        Properties spec = new Properties();
        try (InputStream stream = Files.newInputStream(Path.of(arguments[0]))) {
            spec.load(stream);
        } catch (IOException ex) {
            System.exit(2);
        }
        logFile = pathOf(spec, "log");
        log("exit helper started as pid " + ProcessHandle.current().pid()
                + " for staged bootstrap " + spec.getProperty("hash"));
        try {
            run(spec);
        } catch (Throwable t) {
            log("swap failed: " + t);
        } finally {
            try {
                Files.deleteIfExists(Path.of(arguments[0]));
            } catch (IOException ignored) {
            }
        }
        System.exit(0);
    }

    private static void run(Properties spec) throws Exception {
        Path lease = pathOf(spec, "lease");
        Path staged = pathOf(spec, "staged");
        Path stagedProperties = pathOf(spec, "staged_properties");
        Path target = pathOf(spec, "target");
        Path marker = pathOf(spec, "marker");
        String expectedSha = spec.getProperty("hash");
        long parentPid = Long.parseLong(spec.getProperty("pid"));
        // A missing start property becomes -1, which awaitParentDeath treats as unknown.
        long parentStart = Long.parseLong(spec.getProperty("start", "-1"));
        if (lease == null || staged == null || target == null || marker == null || expectedSha == null) {
            log("helper spec file is incomplete; nothing swapped");
            return;
        }
        // Safety net: never write anywhere but over a regular file under mods/.
        if (!Files.isRegularFile(target) || !"mods".equals(target.getParent().getFileName().toString())) {
            log("swap target " + target + " is not a regular file under mods/; refusing");
            return;
        }

        // Exactly one helper may operate at a time. If the lock is held elsewhere,
        // return without touching anything.
        try (FileChannel leaseChannel = FileChannel.open(lease, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // tryLock returns null when another program holds the lock; the lock is released when
            // leaseChannel closes, after the marker and cleanup steps.
            if (leaseChannel.tryLock() == null) {
                return;
            }

            // Everything after this waits until the parent is gone or its pid is found reused; a
            // timeout propagates out before any file is changed.
            awaitParentDeath(parentPid, parentStart);

            if (!Files.isRegularFile(staged)) {
                log("staged jar vanished before the swap");
                return;
            }
            // Re-verify the staged jar's hash before swapping it in.
            String actual = sha256(staged);
            if (!actual.equals(expectedSha)) {
                log("staged jar re-verification failed: expected " + expectedSha + ", hashed " + actual
                        + "; staged jar removed");
                // A mismatched staged jar is deleted while the target is left as it was.
                Files.deleteIfExists(staged);
                return;
            }

            // The copy goes to a sibling in the same directory, e.g. core.jar.tmp next to
            // core.jar, so the later ATOMIC_MOVE stays on one file system.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            try (FileChannel copy = FileChannel.open(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                try (FileChannel source = FileChannel.open(staged, StandardOpenOption.READ)) {
                    long size = source.size();
                    // transferTo may move fewer bytes than asked, so position advances by what
                    // each call reports until all size bytes are copied.
                    for (long position = 0; position < size; ) {
                        position += source.transferTo(position, size - position, copy);
                    }
                }
                // Forcing the copy to disk before the rename keeps the target name from pointing
                // at a partly written file after a crash.
                copy.force(true);
            }
            atomicMoveWithRetry(temporary, target);
            fsyncDirectory(target.getParent());
            // The marker is written only once the rename above has committed.
            writeMarker(marker, expectedSha);
            // Staged files are deleted only after the marker exists; staged_properties is optional
            // in the spec, so a missing key skips its delete.
            Files.deleteIfExists(staged);
            if (stagedProperties != null) {
                Files.deleteIfExists(stagedProperties);
            }
            log("bootstrap swap complete: " + expectedSha);
        }
    }

    // A negative start time means it is unknown; the pid alone is trusted then.
    private static void awaitParentDeath(long pid, long startInstant) throws Exception {
        // An empty handle means no live process has that pid, so there is nothing to wait for.
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isEmpty()) {
            return;
        }
        ProcessHandle parent = handle.get();
        // -1 means the platform gave no start time, which, like a negative expected start, skips
        // the comparison.
        long actualStart = parent.info().startInstant().map(Instant::toEpochMilli).orElse(-1L);
        if (startInstant >= 0 && actualStart >= 0 && actualStart != startInstant) {
            return; // A different process already owns that pid.
        }
        parent.onExit().get(PARENT_WAIT_MINUTES, TimeUnit.MINUTES);
    }

    private static void atomicMoveWithRetry(Path temporary, Path target) throws Exception {
        IOException last = null;
        for (int attempt = 1; attempt <= MOVE_ATTEMPTS; attempt++) {
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (AccessDeniedException ex) {
                last = ex;
                if (attempt == 1) {
                    target.toFile().setWritable(true);
                }
                Thread.sleep(200L * attempt);
            } catch (IOException ex) {
                last = ex;
                Thread.sleep(200L * attempt);
            }
        }
        // After the last attempt the temporary copy is removed and the final exception is rethrown
        // for main to log.
        Files.deleteIfExists(temporary);
        throw last;
    }

    private static void fsyncDirectory(Path directory) {
        // A FileChannel on a directory is not supported on every JDK/OS combination;
        // failing to sync the directory is ignored.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
        }
    }

    private static void writeMarker(Path marker, String sha256) throws IOException {
        // Uses the same temporary-then-move pattern as the jar, but without ATOMIC_MOVE; the
        // content is two lines, hash= followed by the hex digest and time= followed by epoch
        // milliseconds.
        Path temporary = marker.resolveSibling(marker.getFileName() + ".tmp");
        byte[] content = ("hash=" + sha256 + "\ntime=" + System.currentTimeMillis() + "\n")
                .getBytes(StandardCharsets.UTF_8);
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            channel.write(ByteBuffer.wrap(content));
            channel.force(true);
        }
        Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at end of stream and may fill less than the buffer, so only the
            // first read bytes go to the digest.
            while ((read = stream.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder rendered = new StringBuilder();
        for (byte value : digest.digest()) {
            // %02x renders each signed byte as two lower-case hex digits, e.g. -1 becomes ff,
            // giving 64 characters that equal the spec's hash only if it is also lower case.
            rendered.append(String.format("%02x", value));
        }
        return rendered.toString();
    }

    private static Path pathOf(Properties spec, String key) {
        String value = spec.getProperty(key);
        // An absent key yields null, which run checks for its required paths.
        return value == null ? null : Path.of(value);
    }

    private static void log(String message) {
        if (logFile == null) {
            return;
        }
        try {
            // Each message is appended with a timestamp and a fixed WARN level; a write failure is
            // swallowed so logging cannot end the swap.
            Files.writeString(logFile, Instant.now() + " WARN exit-helper: " + message + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
