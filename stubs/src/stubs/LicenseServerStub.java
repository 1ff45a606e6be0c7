/*
 * STAND-IN: a small license server for the client to talk to, in place of the real one, which this
 * machine lacks. It answers every JSON request of the client over HTTP from its data folder: the
 * config file, its log, the license folder and its state (users, features, activation keys).
 * Start: LicenseServerStub [data folder, default stubs/data] [port, default 6200]; it works on a copy
 * of the data folder, so the folder stays as it is.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LicenseServerStub {

    static final String VERSION = "1.0.0";
    static final String CONFIG_FILE = "licserver.conf";
    static final String STATE_FILE = "state.json";
    static final String LICENSE_FOLDER = "licenses";
    static final String NO_LOG_FILE = "The license server has no log file.";
    static final int LOG_CHUNK = 4096;

    static class User {
        String name, host, ipAddress, feature, usedLicenses, loginTime, checkoutTime, licenseState, borrowExpiration;
        Boolean action = true;
        long uid;
    }

    static class Feature {
        String feature, version;
        int licenses, used, borrowed;
        int licenseKey0, licenseKey1, licenseKey2, licenseKey3, licenseKey4, licenseKey5;
    }

    static class Key {
        String activationKey;
        long activationTime;
    }

    static class State {
        List<User> users = new ArrayList<>();
        List<Feature> features = new ArrayList<>();
        List<Key> activationKeys = new ArrayList<>();
    }

    private final Path dir;
    private final int requestedPort;
    private final Gson gson = new Gson();
    private final Map<String, List<long[]>> usage = new HashMap<>();
    private final List<long[]> network = new ArrayList<>();
    private State state;
    private long startTime;
    private long bytesServed;
    private HttpServer server;
    private ScheduledExecutorService sampler;

    public LicenseServerStub(Path dir, int port) {
        this.dir = dir;
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        Path copy = copyOf(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        int port = new LicenseServerStub(copy, args.length > 1 ? Integer.parseInt(args[1]) : 6200).start();
        System.out.println("License server stand-in on http://localhost:" + port + ", data in " + copy);
    }

    /** Copies a data folder into a new temporary folder */
    public static Path copyOf(Path source) throws IOException {
        Path copy = Files.createTempDirectory("licserver-");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Path target = copy.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return copy;
    }

    /** @return the port it listens on, on the loopback address */
    public synchronized int start() throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        sampler = Executors.newSingleThreadScheduledExecutor();
        long toNextMinute = 60000 - System.currentTimeMillis() % 60000;
        sampler.scheduleAtFixedRate(() -> sample(System.currentTimeMillis() / 60000 * 60), toNextMinute, 60000,
                TimeUnit.MILLISECONDS);
        sample(now());
        log("INFO", "License server started on port " + getPort());
        return getPort();
    }

    public void stop() {
        server.stop(0);
        sampler.shutdownNow();
    }

    public Path getDataFolder() {
        return dir;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void load() throws IOException {
        state = gson.fromJson(Files.readString(dir.resolve(STATE_FILE)), State.class);
        startTime = now();
    }

    private synchronized void saveState() throws IOException {
        Files.writeString(dir.resolve(STATE_FILE), gson.toJson(state));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** Records how many licenses of each feature the users hold, and the traffic since the last sample */
    public synchronized void sample(long timestamp) {
        for (Feature feature : features()) {
            addSample(usage.computeIfAbsent(feature.feature + "/" + feature.version, k -> new ArrayList<>()),
                    timestamp, feature.used, feature.borrowed);
        }
        addSample(network, timestamp, state.users.size(), bytesServed);
        bytesServed = 0;
        String database = config().getOrDefault("USAGE_DATABASE", List.of("")).get(0);
        if (!database.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            for (Feature feature : features()) {
                lines.append(date(timestamp)).append(';').append(feature.feature).append(';').append(feature.version)
                        .append(';').append(feature.used).append('\n');
            }
            append(dir.resolve(database), lines.toString());
        }
    }

    private static void addSample(List<long[]> samples, long timestamp, long first, long second) {
        long last = samples.isEmpty() ? 0 : samples.get(samples.size() - 1)[0];
        samples.add(new long[] { Math.max(timestamp, last + 1), first, second });
    }

    private List<Feature> features() {
        for (Feature feature : state.features) {
            feature.used = 0;
            feature.borrowed = 0;
            for (User user : state.users) {
                if (user.feature.equals(feature.feature)) {
                    int count = Integer.parseInt(user.usedLicenses.trim());
                    feature.used += count;
                    if ("Borrowed".equals(user.licenseState)) {
                        feature.borrowed += count;
                    }
                }
            }
        }
        return state.features;
    }

    // ---- config file: KEY=value or KEY value lines, # comments ----

    private Path configPath() {
        return dir.resolve(CONFIG_FILE);
    }

    private List<String> configLines() {
        try {
            return new ArrayList<>(Files.readAllLines(configPath()));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static String[] keyValue(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return null;
        }
        String[] parts = trimmed.split("\\s*=\\s*|\\s+", 2);
        return new String[] { parts[0], parts.length > 1 ? parts[1].trim() : "" };
    }

    synchronized Map<String, List<String>> config() {
        Map<String, List<String>> settings = new LinkedHashMap<>();
        for (String line : configLines()) {
            String[] kv = keyValue(line);
            if (kv != null) {
                settings.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv[1]);
            }
        }
        return settings;
    }

    /** Rewrites the lines of the given keys; a key with no value is removed */
    private synchronized void saveSettings(Map<String, List<String>> settings) throws IOException {
        List<String> lines = configLines();
        for (Map.Entry<String, List<String>> setting : settings.entrySet()) {
            int position = -1;
            for (int i = lines.size() - 1; i >= 0; i--) {
                String[] kv = keyValue(lines.get(i));
                if (kv != null && kv[0].equals(setting.getKey())) {
                    lines.remove(i);
                    position = i;
                }
            }
            List<String> newLines = new ArrayList<>();
            for (String value : setting.getValue()) {
                newLines.add(setting.getKey() + "=" + value);
            }
            lines.addAll(position < 0 ? lines.size() : position, newLines);
        }
        Files.write(configPath(), lines);
    }

    // ---- log ----

    private Path logPath() {
        List<String> logFile = config().get("LOG_FILE");
        return logFile == null || logFile.get(0).isEmpty() ? null : dir.resolve(logFile.get(0));
    }

    synchronized void log(String level, String event) {
        Path logPath = logPath();
        List<String> excluded = List.of(config().getOrDefault("LOG_EXCLUDE", List.of("")).get(0).split("\\s*,\\s*"));
        if (logPath != null && !excluded.contains(event.split(":? ")[0])) {
            append(logPath, date(now()) + " " + level + " " + event + "\n");
        }
    }

    private static void append(Path file, String text) {
        try {
            Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e);
        }
    }

    private Map<String, Object> readLog(int from) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        Path logPath = logPath();
        if (logPath == null || !Files.exists(logPath)) {
            answer.put("newLogFile", true);
            answer.put("isEndOfFile", true);
            answer.put("log", NO_LOG_FILE);
            return answer;
        }
        String log = Files.readString(logPath);
        int start = Math.min(from, log.length());
        int end = Math.min(start + LOG_CHUNK, log.length());
        answer.put("newLogFile", from == 0);
        answer.put("isEndOfFile", end == log.length());
        answer.put("log", log.substring(start, end));
        return answer;
    }

    // ---- license files ----

    private Path licenseFolder() throws IOException {
        return Files.createDirectories(dir.resolve(LICENSE_FOLDER));
    }

    private List<Map<String, Object>> licenseFiles() throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(licenseFolder())) {
            for (Path path : paths.sorted().collect(Collectors.toList())) {
                files.add(Map.of("filename", path.getFileName().toString(), "action", true));
            }
        }
        return files;
    }

    /** Drops a LICENSE_FILE entry of the config file, else deletes the file from the license folder */
    private boolean removeLicenseFile(String filename) throws IOException {
        List<String> entries = config().getOrDefault("LICENSE_FILE", new ArrayList<>());
        if (entries.remove(filename)) {
            saveSettings(Map.of("LICENSE_FILE", entries));
            return true;
        }
        Path folder = licenseFolder().toAbsolutePath().normalize();
        Path file = folder.resolve(filename).toAbsolutePath().normalize();
        return file.getParent().equals(folder) && Files.deleteIfExists(file);
    }

    // ---- host ids ----

    private static List<Map<String, String>> hostids() throws IOException {
        List<Map<String, String>> ids = new ArrayList<>();
        ids.add(hostid("HOSTNAME", "Host name", InetAddress.getLocalHost().getHostName()));
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                ids.add(hostid("IP", "IP address of " + network.getName(), address.getHostAddress()));
            }
            byte[] mac = network.getHardwareAddress();
            if (mac != null) {
                StringBuilder value = new StringBuilder();
                for (byte b : mac) {
                    value.append(value.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                ids.add(hostid("ETHERNET", "MAC address of " + network.getName(), value.toString()));
            }
        }
        return ids;
    }

    private static Map<String, String> hostid(String type, String description, String value) {
        return Map.of("type", type, "description", description, "value", value);
    }

    private static List<String> ipAddresses() throws IOException {
        List<String> addresses = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (network.isUp()) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }

    private static String machineType() {
        try {
            return Files.readString(Paths.get("/proc/cpuinfo")).contains(" hypervisor") ? "Virtual" : "Physical";
        } catch (IOException e) {
            return "Physical";
        }
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String message = null;
        if (body.startsWith("message=")) {
            message = body.substring("message=".length());
        } else if (body.startsWith("licenseContent=")) {
            message = body.substring("licenseContent=".length());
        } else {
            params.putAll(parameters(body));
        }
        Object answer;
        try {
            answer = answer(params.getOrDefault("json", ""), params, message);
        } catch (RuntimeException e) {
            log("ERROR", "Bad request " + exchange.getRequestURI() + ": " + e);
            answer = null;
        }
        byte[] content = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
        synchronized (this) {
            bytesServed += content.length;
        }
        if ("ShutdownServer".equals(params.get("json"))) {
            new Thread(this::stop).start();
        }
    }

    private static Map<String, String> parameters(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private synchronized Object answer(String request, Map<String, String> params, String message) throws IOException {
        switch (request) {
        case "GetServerStatus": {
            Map<String, Object> status = new LinkedHashMap<>();
            Map<String, List<String>> config = config();
            status.put("ipAddresses", ipAddresses());
            status.put("hostname", InetAddress.getLocalHost().getHostName());
            status.put("port", getPort());
            status.put("uptime", now() - startTime);
            status.put("isHalEnabled", config.containsKey("HAL_SERVER1"));
            status.put("users", state.users.size());
            status.put("licenses", state.features.size());
            status.put("version", VERSION);
            status.put("platform", System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                    + System.getProperty("os.arch"));
            status.put("machineType", machineType());
            status.put("isExtLogEnabled", "extended".equalsIgnoreCase(
                    config.getOrDefault("LOG_FORMAT", List.of("")).get(0)));
            status.put("username", System.getProperty("user.name"));
            return status;
        }
        case "Login": {
            String password = gson.fromJson(message, String.class);
            boolean valid = config().getOrDefault("REMOTE_ACCESS_PASSWORD", List.of("")).get(0).equals(password);
            log(valid ? "INFO" : "WARNING", valid ? "Remote login" : "Remote login refused: wrong password");
            return valid;
        }
        case "RestartServer":
            log("INFO", "REMOTE_RESTART: the server restarts");
            load();
            return true;
        case "ShutdownServer":
            log("INFO", "REMOTE_SHUTDOWN: the server stops");
            return true;
        case "GetConfigFile":
            return Map.of("filename", CONFIG_FILE, "content", String.join("\n", configLines()) + "\n");
        case "SetConfigFile":
            Files.writeString(configPath(), gson.fromJson(message, String.class));
            log("INFO", "Config file saved");
            return true;
        case "ReadSettings": {
            Map<String, List<String>> config = config();
            Map<String, List<String>> settings = new LinkedHashMap<>();
            for (String key : gson.<List<String>>fromJson(message, new TypeToken<List<String>>() {}.getType())) {
                if (config.containsKey(key)) {
                    settings.put(key, config.get(key));
                }
            }
            return settings;
        }
        case "SaveSettings": {
            Map<String, List<String>> settings = gson.fromJson(message,
                    new TypeToken<LinkedHashMap<String, List<String>>>() {}.getType());
            saveSettings(settings);
            log("INFO", "Settings saved: " + String.join(", ", settings.keySet()));
            return true;
        }
        case "GetLog":
            return readLog(Integer.parseInt(params.get("from")));
        case "GetPPUDatabase": {
            String database = config().getOrDefault("USAGE_DATABASE", List.of("")).get(0);
            Path path = dir.resolve(database);
            return Map.of("filename", database, "content", Files.exists(path) ? Files.readString(path) : "");
        }
        case "GetUsers":
            return state.users;
        case "RemoveUser": {
            long uid = Long.parseLong(params.get("uid"));
            for (User user : state.users) {
                if (user.uid == uid) {
                    state.users.remove(user);
                    saveState();
                    sample(now());
                    log("INFO", "REMOVE_USER " + user.name + " (" + user.feature + ")");
                    return "User removed";
                }
            }
            log("ERROR", "REMOVE_USER failed: no user " + uid);
            return "User not found";
        }
        case "GetFeatures":
            return features();
        case "GetFeatureStatistics": {
            List<Map<String, Long>> stats = new ArrayList<>();
            long after = Long.parseLong(params.get("timestamp"));
            int count = Integer.parseInt(params.get("numOfStats"));
            for (long[] s : usage.getOrDefault(params.get("featureName") + "/" + params.get("featureVersion"), List.of())) {
                if (s[0] > after && stats.size() < count) {
                    stats.add(Map.of("timestamp", s[0], "used", s[1], "borrowed", s[2]));
                }
            }
            return stats;
        }
        case "GetNetworkStatistics": {
            List<Map<String, Long>> stats = new ArrayList<>();
            long after = Long.parseLong(params.get("lastUpdateTime"));
            long since = now() - Long.parseLong(params.get("timeInterval"));
            for (long[] s : network) {
                if (s[0] > after && s[0] >= since) {
                    stats.add(Map.of("timestamp", s[0], "users", s[1], "data", s[2]));
                }
            }
            return stats;
        }
        case "GetActivationKeys": {
            List<Map<String, Object>> keys = new ArrayList<>();
            for (Key key : state.activationKeys) {
                boolean activated = key.activationTime > 0;
                keys.add(Map.of("activationKey", key.activationKey,
                        "activationStatus", activated ? "Activated" : "Not activated",
                        "activationTime", activated ? date(key.activationTime) : "", "action", true));
            }
            return keys;
        }
        case "SetActivationKey": {
            String name = params.get("activationKey");
            long time = Long.parseLong(params.get("activationTime").trim());
            boolean known = state.activationKeys.removeIf(key -> key.activationKey.equals(name));
            if (time != -1) {
                Key key = new Key();
                key.activationKey = name;
                key.activationTime = time;
                state.activationKeys.add(key);
            }
            saveState();
            log("INFO", "Activation key " + name + (time == -1 ? " removed" : time == 0 ? " stored" : " activated"));
            return time != -1 || known;
        }
        case "GetHostids":
            return hostids();
        case "SaveLicenseFile": {
            Path file = licenseFolder().resolve(Paths.get(params.get("licenseFilename")).getFileName().toString());
            Files.writeString(file, gson.fromJson(message, String.class));
            log("INFO", "License file " + file.getFileName() + " saved");
            return true;
        }
        case "GetLicenseFilesList":
            return licenseFiles();
        case "GetLicenseFilesPath":
            return licenseFolder().toAbsolutePath() + java.io.File.separator;
        case "RemoveLicenseFile": {
            String filename = gson.fromJson(message, String.class);
            boolean removed = removeLicenseFile(filename);
            log(removed ? "INFO" : "ERROR", "License file " + filename + (removed ? " removed" : " not found"));
            return removed;
        }
        default:
            log("ERROR", "Unknown request " + request);
            return null;
        }
    }
}
