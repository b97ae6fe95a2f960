/*
 * Stores one login token per username in a small file encrypted with AES-GCM. The key is derived
 * from facts about the current machine, the OS user and the username. save writes magic bytes, the
 * IV and the ciphertext under config/ws-autch/sessions, using a hashed file name. load reverses
 * this, deletes the file when the magic differs, decryption fails or the token is blank, and
 * returns StoredSession.empty() instead of throwing. Machine facts are gathered once per process,
 * partly by running OS commands with a 1.5 s timeout, and are cached so later calls build the same
 * key input.
 */
package dev.ellevia.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class WsSessionStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("ws_autch_client_session_store");
    /**
     * load deletes any file whose first five bytes differ from MAGIC.
     */
    private static final byte[] MAGIC = new byte[] {'W', 'S', 'A', 'S', 1};
    private static final int GCM_TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * volatile makes a value built by one thread visible to others; two threads on first use may
     * both build it, and the later write wins.
     */
    private static volatile String cachedDeviceFacts;

    private WsSessionStore() {
    }

    /**
     * Each read or decrypt failure deletes the stored file and returns StoredSession.empty(), so a
     * file from another machine or a damaged file is dropped instead of being tried again.
     */
    static StoredSession load(String username) {
        if (isBlank(username)) {
            return StoredSession.empty();
        }
        Path path = sessionPath(username);
        if (Files.notExists(path)) {
            return StoredSession.empty();
        }

        try (DataInputStream input = new DataInputStream(Files.newInputStream(path))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!MessageDigest.isEqual(MAGIC, magic)) {
                delete(username);
                return StoredSession.empty();
            }

            // The IV length is one unsigned byte (0-255) and the ciphertext length is a 4-byte
            // int, mirroring save; a truncated or altered file makes decryption throw and lands in
            // the catch.
            int ivLength = input.readUnsignedByte();
            byte[] iv = input.readNBytes(ivLength);
            int encryptedLength = input.readInt();
            byte[] encrypted = input.readNBytes(encryptedLength);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is recomputed from the current device facts; if any fact differs from when
            // the file was written, the GCM tag check fails and the session is forgotten.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deviceKey(username), "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            String token = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            if (isBlank(token)) {
                delete(username);
                return StoredSession.empty();
            }

            LOGGER.info("WS Autch loaded remembered session for {}", username);
            return new StoredSession(token, true);
        } catch (Exception e) {
            LOGGER.warn("WS Autch cannot load remembered session for {}, forgetting it", username, e);
            delete(username);
            return StoredSession.empty();
        }
    }

    /**
     * Does nothing for blank input and logs instead of throwing on failure, so callers cannot tell
     * whether the token was stored.
     */
    static void save(String username, String token) {
        if (isBlank(username) || isBlank(token)) {
            return;
        }

        try {
            Path path = sessionPath(username);
            Files.createDirectories(path.getParent());

            // Each save draws a fresh random 12-byte IV, because GCM must not reuse an IV under
            // the same key.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deviceKey(username), "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));

            // File layout: magic, iv length, iv, ciphertext length, ciphertext
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.write(MAGIC);
                output.writeByte(iv.length);
                output.write(iv);
                output.writeInt(encrypted.length);
                output.write(encrypted);
            }
            // Files.write replaces any earlier file for this username.
            Files.write(path, bytes.toByteArray());
            LOGGER.info("WS Autch saved remembered session for {}", username);
        } catch (Exception e) {
            LOGGER.warn("WS Autch cannot save remembered session for {}", username, e);
        }
    }

    static void delete(String username) {
        if (isBlank(username)) {
            return;
        }
        try {
            Files.deleteIfExists(sessionPath(username));
            LOGGER.info("WS Autch forgot remembered session for {}", username);
        } catch (IOException e) {
            LOGGER.warn("WS Autch cannot delete remembered session for {}", username, e);
        }
    }

    /**
     * Checks only that the file exists, not that it decrypts, so load may still return empty.
     */
    static boolean exists(String username) {
        return !isBlank(username) && Files.exists(sessionPath(username));
    }

    private static Path sessionPath(String username) {
        // The file name is a hash of the lowercased username, so "Steve" and "steve" map to the
        // same file.
        return dataDirectory().resolve("sessions").resolve(hashForFile(username) + ".dat");
    }

    private static Path dataDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("config").resolve("ws-autch");
    }

    // The key is derived from machine facts, so a stored session only decrypts on the same device
    private static byte[] deviceKey(String username) throws GeneralSecurityException {
        // SHA-256 yields exactly 32 bytes, so the key is AES-256.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(deviceFingerprint(username).getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    private static String deviceFingerprint(String username) {
        StringBuilder builder = new StringBuilder();
        // The fixed prefix is followed by the cached facts and then username=value|, with each
        // fact written as key=value| and null written as empty.
        builder.append("ws-autch|game-server.example|v1|").append(deviceFacts());
        append(builder, "username", username);
        return builder.toString();
    }

    /**
     * Built once per process, so machine changes during this run leave the key unchanged; a fact
     * that differs at the next launch changes the key and makes older files undecryptable.
     */
    private static String deviceFacts() {
        String cached = cachedDeviceFacts;
        if (cached != null) {
            return cached;
        }
        StringBuilder builder = new StringBuilder();
        append(builder, "os.name", System.getProperty("os.name"));
        append(builder, "os.arch", System.getProperty("os.arch"));
        append(builder, "os.version", System.getProperty("os.version"));
        append(builder, "user.name", System.getProperty("user.name"));
        append(builder, "available.processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
        append(builder, "total.ram", totalRam());
        append(builder, "machine.id", machineId());
        append(builder, "cpu", cpuInfo());
        append(builder, "gpu", gpuInfo());
        cachedDeviceFacts = builder.toString();
        return cachedDeviceFacts;
    }

    /**
     * Tries the registry MachineGuid on Windows, then the ioreg platform data on macOS, then the
     * machine-id files, and finally a host name variable or "unknown-machine"; the whole command
     * output becomes the fact.
     */
    private static String machineId() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String value = runCommand(1500, "cmd", "/c", "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
            if (!isBlank(value)) {
                return value;
            }
        }
        if (os.contains("mac")) {
            String value = runCommand(1500, "ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
            if (!isBlank(value)) {
                return value;
            }
        }
        // These files are checked on every OS, so Windows or macOS falls through to them when its
        // command returns blank.
        for (String candidate : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            try {
                Path path = Paths.get(candidate);
                if (Files.exists(path)) {
                    String value = Files.readString(path).trim();
                    if (!isBlank(value)) {
                        return value;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return firstNonBlank(System.getenv("COMPUTERNAME"), System.getenv("HOSTNAME"), "unknown-machine");
    }

    private static String cpuInfo() {
        String env = firstNonBlank(System.getenv("PROCESSOR_IDENTIFIER"), System.getenv("PROCESSOR_ARCHITECTURE"));
        // firstNonBlank returns "unknown" when both variables are blank, so this test means an
        // environment value was found.
        if (!"unknown".equals(env)) {
            return env;
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return firstNonBlank(runCommand(1500, "wmic", "cpu", "get", "Name,ProcessorId", "/value"), env);
        }
        if (os.contains("mac")) {
            return firstNonBlank(runCommand(1500, "sysctl", "-n", "machdep.cpu.brand_string"), env);
        }
        try {
            Path cpuInfo = Paths.get("/proc/cpuinfo");
            // Lines beginning "cpu MHz" are blanked because the current clock speed changes, which
            // would change the key between launches.
            return Files.exists(cpuInfo) ? Files.readString(cpuInfo).replaceAll("(?m)^cpu MHz.*$", "") : env;
        } catch (IOException e) {
            return env;
        }
    }

    private static String gpuInfo() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return firstNonBlank(runCommand(1500, "wmic", "path", "win32_VideoController", "get", "Name,PNPDeviceID", "/value"), "unknown-gpu");
        }
        if (os.contains("mac")) {
            return firstNonBlank(runCommand(1500, "system_profiler", "SPDisplaysDataType"), "unknown-gpu");
        }
        // Runs through sh so that the pipe and the stderr redirect work; the grep keeps only VGA,
        // 3D and display devices.
        return firstNonBlank(runCommand(1500, "sh", "-c", "lspci 2>/dev/null | grep -i -E 'vga|3d|display'"), "unknown-gpu");
    }

    private static String totalRam() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // The com.sun extension reports physical memory; if it is missing or throws, the JVM's
            // maximum heap is used instead.
            if (bean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
                return Long.toString(sunBean.getTotalMemorySize());
            }
        } catch (Throwable ignored) {
        }
        return Long.toString(Runtime.getRuntime().maxMemory());
    }

    /**
     * Returns "" on timeout or any error so that callers fall back; stderr is merged into the
     * returned text.
     */
    private static String runCommand(long timeoutMillis, String... command) {
        try {
            Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return "";
            }
            return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * URL-safe Base64 of a 32-byte SHA-256, without padding, gives a 43-character name made only
     * of letters, digits, - and _.
     */
    private static String hashForFile(String username) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("ws-autch|game-server.example|" + username.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            // Reached only if SHA-256 is unavailable; the name is then sanitised instead of hashed
            // and keeps its case.
            return username.replaceAll("[^A-Za-z0-9_.-]", "_");
        }
    }

    private static void append(StringBuilder builder, String key, String value) {
        builder.append(key).append('=').append(value == null ? "" : value.trim()).append('|');
    }

    /**
     * Returns the first non-blank value, trimmed, or "unknown" when all are blank; for example
     * (null, " x ") gives "x".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return "unknown";
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * present separates a loaded token from the empty result, whose token is "" rather than null.
     */
    record StoredSession(String token, boolean present) {
        static StoredSession empty() {
            return new StoredSession("", false);
        }
    }
}
