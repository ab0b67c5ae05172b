/*
 * Builds the full command line for starting the game from the version JSON files under
 * gameDir/versions and starts it as a child process. launch is the single entry point. It first
 * resolves the classpath, extracts native libraries, reads the asset index name and picks a java
 * executable. From those results it builds a placeholder map, and only then reads the JVM and game
 * arguments through that map, so the order of these steps matters. Several readers walk the
 * inheritsFrom chain of version JSONs with a visited set against cycles, and share allow/disallow
 * rule checks keyed by detectOs; the instance holds only final fields, and the JSON files are
 * re-read on each call.
 */
package com.jalvivex.launcher.client.launch;

import com.jalvivex.launcher.common.model.ClientProfile;
import com.jalvivex.launcher.common.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Собирает команду запуска Minecraft (modern-формат version JSON с
 * {@code arguments} и legacy-формат с {@code minecraftArguments}) и стартует
 * процесс.
 *
 * <ul>
 *   <li>подставляет плейсхолдеры ({@code ${natives_directory}},
 *       {@code ${library_directory}}, {@code ${classpath}}, версия и т.д.);</li>
 *   <li>извлекает native-библиотеки и передаёт
 *       {@code -Djava.library.path};</li>
 *   <li>при module path не включает vanilla-jar в {@code -cp};</li>
 *   <li>ищет java по номеру из {@code ClientProfile.javaVersion};</li>
 *   <li>подключает authlib-injector через {@code -javaagent}.</li>
 * </ul>
 */
public class GameLauncher {

    private static final Logger log = LoggerFactory.getLogger(GameLauncher.class);

    /** Флаги G1GC для JVM игры. */
    private static final List<String> G1GC_ARGS = List.of(
            "-XX:+UseG1GC",
            "-XX:+UnlockExperimentalVMOptions",
            "-XX:G1NewSizePercent=20",
            "-XX:G1ReservePercent=20",
            "-XX:MaxGCPauseMillis=50",
            "-XX:G1HeapRegionSize=32M"
    );

    /** Отключает attach-механизм JVM. */
    private static final String DISABLE_ATTACH_ARG = "-XX:+DisableAttachMechanism";

    /**
     * Root for versions/, libraries/, assets/, natives/ and logs/, and the working directory of
     * the started game; every path placed in the command is made absolute from it.
     */
    private final Path gameDir;
    /**
     * Also handed to the injector; in this class it only decides whether the guard agent argument
     * carries a report endpoint, and null or blank means it does not.
     */
    private final String launcherBaseUrl;
    /**
     * Supplies a -javaagent argument that launch adds to every command; a failure there aborts the
     * launch.
     */
    private final AuthLibInjector authLibInjector;

    public GameLauncher(Path gameDir, String authServerUrl, String launcherBaseUrl) {
        this.gameDir = gameDir;
        this.launcherBaseUrl = launcherBaseUrl;
        this.authLibInjector = new AuthLibInjector(gameDir, authServerUrl, launcherBaseUrl);
    }

    /**
     * Запустить игру: собирает команду и стартует процесс.
     *
     * @return запущенный процесс Minecraft
     */
    public Process launch(ClientProfile profile, String username, String uuid,
                          String token, int minMemMb, int maxMemMb, boolean fullscreen)
            throws IOException, InterruptedException {

        // versionId names the JSON read first, which may inherit from another, while mcVersion
        // names the base version whose jar and JSON serve as fallbacks for the asset index and
        // game arguments.
        String versionId = profile.getVersionId();
        String mcVersion = profile.getVersion();
        String mainClass = profile.getMainClass();

        // Без versionId/mainClass команду запуска собрать нельзя.
        if (versionId == null || mainClass == null) {
            throw new IOException("Профиль '" + profile.getId()
                    + "' не содержит versionId/mainClass. Переустановите клиент командой"
                    + " downloadclient на сервере.");
        }

        // Версии, грузящиеся через module path (-p / --add-modules / bootstraplauncher),
        // получают classpath без vanilla client jar; остальные — обычный -cp с ним.
        boolean moduleSystem = versionUsesModuleSystem(versionId);
        // The classpath must exist before buildVars, because JVM arguments of modern JSONs may
        // reference ${classpath}.
        String classpath = buildClasspath(versionId, mcVersion, !moduleSystem);
        // Extraction also creates the natives directory, so the library path arguments below point
        // at a folder that exists even when no native jar was found.
        Path nativesDir  = extractNatives(versionId, mcVersion);
        String assetIdx  = readAssetIndex(versionId, mcVersion);
        // A profile Java version of zero or less defaults to 21; e.g. 17 asks findJava for Java
        // 17, while 0 asks for 21.
        int recJava = profile.getJavaVersion() > 0 ? profile.getJavaVersion() : 21;
        String java = findJava(recJava);
        // The real major of the chosen executable can differ from recJava when findJava falls back
        // to the launcher's own JVM, so the version-specific flags below test curJava, not
        // recJava.
        int curJava = detectJavaMajor(java);
        log.info("Required Java: {}, using: {} ({})", recJava, curJava, java);

        // This map feeds only the JVM arguments; buildGameArgs builds its own map with an empty
        // classpath.
        Map<String, String> vars = buildVars(versionId, mcVersion, username, uuid,
                token, assetIdx, nativesDir, classpath);

        // <arguments><jvm> из version JSON (modern).
        List<String> jsonJvm = readJvmArgsFromJson(versionId, mcVersion, vars);

        // Command order is executable, heap sizes, JSON or legacy JVM flags, GC flags, library
        // paths, agents, classpath, main class, then game arguments; everything after mainClass
        // goes to the game rather than the JVM.
        List<String> cmd = new ArrayList<>();
        cmd.add(java);
        cmd.add("-Xms" + minMemMb + "m");
        cmd.add("-Xmx" + maxMemMb + "m");

        // An empty list covers both legacy JSONs and modern ones whose jvm entries were all
        // filtered out by rules.
        if (jsonJvm.isEmpty()) {
            // Legacy: JVM-аргументов в JSON нет — путь к нативам задаём сами.
            cmd.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
            cmd.add("-Dorg.lwjgl.librarypath=" + nativesDir.toAbsolutePath());
            // --add-opens существует только с Java 9; на Java 8 JVM с ним не стартует.
            if (curJava >= 9) {
                cmd.addAll(List.of(
                        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                        "--add-opens", "java.base/java.io=ALL-UNNAMED",
                        "--add-opens", "java.base/java.util=ALL-UNNAMED"));
            }
        } else {
            cmd.addAll(jsonJvm);
        }

        // The GC flags and the attach flag are appended for every version, legacy or modern.
        cmd.addAll(G1GC_ARGS);
        // Пути к нативам добавляем, только если их ещё нет в команде.
        cmd.add(DISABLE_ATTACH_ARG);
        // A modern JSON may already set these properties through ${natives_directory}; the prefix
        // check avoids a second copy, and in the legacy branch both were added above, so nothing
        // is added here.
        boolean hasLwjglPath = cmd.stream().anyMatch(a -> a.startsWith("-Dorg.lwjgl.librarypath="));
        if (!hasLwjglPath) {
            cmd.add("-Dorg.lwjgl.librarypath=" + nativesDir.toAbsolutePath());
        }
        boolean hasLibPath = cmd.stream().anyMatch(a -> a.startsWith("-Djava.library.path="));
        if (!hasLibPath) {
            cmd.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
        }

        // authlib-injector для входа на сервер.
        try {
            // The injector's IOException is rewrapped with a user-facing message, so unlike the
            // guard agent below it stops the launch.
            cmd.add(authLibInjector.agentArgument());
        } catch (IOException e) {
            throw new IOException("Не удалось подготовить authlib-injector — вход на сервер невозможен. "
                    + e.getMessage(), e);
        }

        // Guard-агент из ресурсов (/launcher-guard.jar) извлекается в gameDir и
        // подключается через -javaagent.
        try {
            // A null result means the resource is absent, which leaves the command unchanged.
            String guardArg = extractGuardAgent(token, profile.getId());
            if (guardArg != null) {
                cmd.add(guardArg);
            }
        } catch (IOException e) {
            // На запуск не влияем — игра стартует без агента.
            log.warn("Could not stage injection-guard agent — launching without it: {}", e.getMessage());
        }

        // Если версия JSON содержит свой -cp в arguments.jvm — пропускаем дублирование.
        boolean jsonHasCp = jsonJvm.stream().anyMatch(a -> a.equals("-cp") || a.equals("--class-path"));
        // Only the JSON list is searched, since the legacy branch never adds -cp; a JSON that uses
        // -cp or --class-path keeps its own value, which got the classpath through ${classpath}
        // substitution.
        if (!jsonHasCp) {
            cmd.add("-cp");
            cmd.add(classpath);
        }

        // mainClass comes from the profile, not from the version JSON.
        cmd.add(mainClass);
        List<String> gameArgs = new ArrayList<>(buildGameArgs(versionId, mcVersion,
                username, uuid, token, assetIdx));
        // --fullscreen goes after the JSON or fallback arguments, so it is added whatever format
        // produced them.
        if (fullscreen) {
            gameArgs.add("--fullscreen");
        }
        cmd.addAll(gameArgs);

        // Only the logged line is masked; the command list itself still carries the real token.
        log.info("Launching: {}", redactSecrets(cmd, token));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Relative paths used by the game resolve against gameDir.
        pb.directory(gameDir.toFile());
        Path logsDir = gameDir.resolve("logs");
        Files.createDirectories(logsDir);
        // stderr is merged into stdout and both go to logs/launch.log, which is truncated on each
        // launch; the returned Process therefore has no readable output stream.
        pb.redirectErrorStream(true);
        pb.redirectOutput(logsDir.resolve("launch.log").toFile());
        return pb.start();
    }

    // -----------------------------------------------------------------------
    // Guard-агент
    // -----------------------------------------------------------------------

    /**
     * Извлекает guard-агента из ресурсов в {@code gameDir} и возвращает строку
     * {@code -javaagent:...}. Если ресурс не найден — возвращает {@code null}
     * (агент необязателен, игра запускается без него).
     *
     * @param token   токен игрока для reportEndpoint
     * @param clientId идентификатор профиля
     * @return аргумент {@code -javaagent:...} или {@code null}
     */
    private String extractGuardAgent(String token, String clientId) throws IOException {
        // The resource is looked up at the root of the launcher's own classpath.
        try (InputStream in = GameLauncher.class.getResourceAsStream("/launcher-guard.jar")) {
            if (in == null) {
                // Ресурс не встроен — просто пропускаем.
                return null;
            }
            // Каждый запуск перезаписываем свежей копией из ресурсов.
            Path temp = gameDir.resolve("launcher-guard.jar");
            // REPLACE_EXISTING lets the copy overwrite the file left by an earlier launch; without
            // it Files.copy would throw once the file exists.
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            String arg = "-javaagent:" + temp.toAbsolutePath();
            // Если лаунчер знает URL ядра — передаём reportEndpoint агенту через аргумент
            // (формат: <path>=<endpoint>|<token>|<clientId>).
            if (launcherBaseUrl != null && !launcherBaseUrl.isBlank()) {
                // Trailing slashes are stripped before the path is appended, e.g. a base ending in
                // "x//" yields "x/api/guard/report".
                String endpoint = launcherBaseUrl.replaceAll("/+$", "") + "/api/guard/report";
                // The token is embedded here too; redactSecrets masks it in the log because it
                // replaces every occurrence in the joined command.
                arg += "=" + endpoint + "|" + token + "|" + clientId;
            }
            return arg;
        }
    }

    /** Маскирует токен сессии в строке команды для лога. */
    private String redactSecrets(List<String> cmd, String token) {
        // Replacement works on the joined string, so every argument holding the token is masked,
        // including the --accessToken value and the guard agent suffix; a null or blank token
        // leaves the line unchanged.
        String joined = String.join(" ", cmd);
        if (token != null && !token.isBlank()) {
            joined = joined.replace(token, "***");
        }
        return joined;
    }

    // -----------------------------------------------------------------------
    // Подстановка плейсхолдеров
    // -----------------------------------------------------------------------

    /** Карта плейсхолдеров version JSON; пути — абсолютные. */
    private Map<String, String> buildVars(String versionId, String mcVersion, String username,
                                           String uuid, String token, String assetIdx,
                                           Path nativesDir, String classpath) {
        // Insertion order is kept, so substituteVars applies the replacements in this fixed
        // sequence.
        Map<String, String> v = new LinkedHashMap<>();
        v.put("${auth_player_name}",   username);
        // Dashes are stripped, e.g. "a-b-c" becomes "abc"; uuid must be non-null here.
        v.put("${auth_uuid}",          uuid.replace("-", ""));
        // Every value in the map must be non-null, because String.replace in substituteVars throws
        // on a null replacement; token, username and assetIdx are passed straight through.
        v.put("${auth_access_token}",  token);
        v.put("${version_name}",       versionId);
        v.put("${game_directory}",     gameDir.toAbsolutePath().toString());
        v.put("${assets_root}",        gameDir.resolve("assets").toAbsolutePath().toString());
        v.put("${assets_index_name}",  assetIdx);
        // User type, version type and user properties are fixed values, whatever the profile or
        // account.
        v.put("${user_type}",          "msa");
        v.put("${version_type}",       "release");
        v.put("${user_properties}",    "{}");
        // Старое имя плейсхолдера токена.
        v.put("${auth_session}",       token);
        // Путь к распакованным нативам.
        v.put("${natives_directory}",  nativesDir.toAbsolutePath().toString());
        v.put("${launcher_name}",      "SpiritHaven");
        v.put("${launcher_version}",   "1.0");
        v.put("${library_directory}",  gameDir.resolve("libraries").toAbsolutePath().toString());
        // The platform separator, ";" on Windows and ":" elsewhere, for JSONs that build their own
        // path lists.
        v.put("${classpath_separator}", File.pathSeparator);
        // In the map built by buildGameArgs this is the empty string.
        v.put("${classpath}",          classpath);
        return v;
    }

    /**
     * Plain literal replacement of each key in map order, not regex; a placeholder missing from
     * the map stays as written, e.g. "${unknown}" passes through unchanged.
     */
    private String substituteVars(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> e : vars.entrySet()) {
            s = s.replace(e.getKey(), e.getValue());
        }
        return s;
    }

    // -----------------------------------------------------------------------
    // JVM-аргументы из version JSON
    // -----------------------------------------------------------------------

    /** Аргументы JVM из {@code <arguments><jvm>} version JSON — обход цепи
     *  inheritsFrom, переменные уже подставлены. */
    private List<String> readJvmArgsFromJson(String versionId, String mcVersion,
                                              Map<String, String> vars) {
        // Arguments are gathered from the child first, then from each parent in inheritsFrom
        // order, so a child's flags come before the ones it inherits.
        List<String> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>(List.of(versionId));

        while (!queue.isEmpty()) {
            String vid = queue.poll();
            // The visited set stops cycles such as A inheriting from B and B from A.
            if (!visited.add(vid)) continue;
            Path jp = gameDir.resolve("versions").resolve(vid).resolve(vid + ".json");
            // A missing JSON in the chain is skipped silently, which ends the walk at that point.
            if (!Files.exists(jp)) continue;
            try {
                Map<String, Object> json = parseJson(jp);
                // The parent is queued before the arguments are read, so a JSON without arguments
                // still passes the walk on to its parent.
                String parent = (String) json.get("inheritsFrom");
                if (parent != null) queue.add(parent);

                @SuppressWarnings("unchecked")
                Map<String, Object> args = (Map<String, Object>) json.get("arguments");
                if (args == null) continue;
                @SuppressWarnings("unchecked")
                List<Object> jvm = (List<Object>) args.get("jvm");
                if (jvm == null) continue;
                for (Object a : jvm) {
                    // Plain strings are always kept; map entries are conditional and kept only
                    // when isRuleAllowed accepts them for this OS.
                    if (a instanceof String raw) {
                        result.add(substituteVars(raw, vars));
                    } else if (a instanceof Map<?, ?> rule && isRuleAllowed(rule)) {
                        Object val = rule.get("value");
                        if (val instanceof String s) {
                            result.add(substituteVars(s, vars));
                        } else if (val instanceof List<?> list) {
                            for (Object item : list) {
                                if (item instanceof String s) {
                                    result.add(substituteVars(s, vars));
                                }
                            }
                        }
                    }
                }
            } catch (IOException ignored) {}
        }
        return result;
    }

    /** Применяет правила allow/disallow из version JSON — деталь OS-фильтра. */
    private boolean isRuleAllowed(Map<?, ?> ruleEntry) {
        // Rules apply in order and the last one that has no os or whose os matches decides; with
        // no such rule the result is false. E.g. [allow, disallow os=osx] gives true on Windows
        // and Linux but false on macOS, while [allow os=windows] alone gives false on Linux.
        List<?> rules = (List<?>) ruleEntry.get("rules");
        if (rules == null) return true;
        boolean allowed = false;
        for (Object r : rules) {
            @SuppressWarnings("unchecked")
            Map<String, Object> rule = (Map<String, Object>) r;
            String action = (String) rule.get("action");
            @SuppressWarnings("unchecked")
            Map<String, Object> os = (Map<String, Object>) rule.get("os");
            @SuppressWarnings("unchecked")
            Map<String, Object> features = (Map<String, Object>) rule.get("features");
            // A rule with a features block is ignored entirely, so an entry guarded only by
            // feature rules ends up false and is dropped.
            if (features != null) continue; // правила с features пропускаем
            if (os == null) {
                allowed = "allow".equals(action);
            } else {
                // Only os.name is compared; other keys inside os are not checked.
                String osName = (String) os.get("name");
                if (detectOs().equals(osName)) {
                    allowed = "allow".equals(action);
                }
            }
        }
        return allowed;
    }

    // -----------------------------------------------------------------------
    // Game args
    // -----------------------------------------------------------------------

    private List<String> buildGameArgs(String versionId, String mcVersion,
                                        String username, String uuid, String token, String assetIdx) {
        // Built apart from launch's map: the natives path is derived the same way extractNatives
        // derives it, and ${classpath} becomes empty.
        Map<String, String> vars = buildVars(versionId, mcVersion, username, uuid, token,
                assetIdx, gameDir.resolve("natives").resolve(versionId), "");
        List<String> collected = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // versionId is read first, then mcVersion; when the two are equal the visited set reads
        // the file once.
        for (String vid : List.of(versionId, mcVersion)) {
            if (!visited.add(vid)) continue;
            Path jp = gameDir.resolve("versions").resolve(vid).resolve(vid + ".json");
            if (!Files.exists(jp)) continue;
            try {
                Map<String, Object> json = parseJson(jp);
                @SuppressWarnings("unchecked")
                Map<String, Object> args = (Map<String, Object>) json.get("arguments");
                // Modern JSON: only string entries of arguments.game are kept, conditional objects
                // are dropped, and the loop continues so both files contribute, the child's
                // arguments before the base version's.
                if (args != null) {
                    @SuppressWarnings("unchecked")
                    List<Object> gameArgs = (List<Object>) args.get("game");
                    if (gameArgs != null) {
                        for (Object a : gameArgs) {
                            if (a instanceof String s) collected.add(s);
                        }
                    }
                    // modern: аргументы собираем из обоих JSON
                    continue;
                }
                // Legacy JSON: the single minecraftArguments string is split on single spaces and
                // the break below ends the loop, so only the first legacy file found is used.
                String mc = (String) json.get("minecraftArguments");
                if (mc == null || mc.isBlank()) continue;
                Collections.addAll(collected, mc.split(" "));
            } catch (IOException ignored) {
                // An unreadable file moves on to the next candidate instead of reaching the break.
                continue;
            }
            break; // legacy minecraftArguments найдены — дальше не идём
        }
        // Reached when neither JSON exists or neither has game arguments; placeholders are filled
        // directly here, so this list skips substituteVars.
        if (collected.isEmpty()) {
            // fallback — старый legacy формат
            return List.of(
                    "--username", username,
                    "--uuid", uuid.replace("-", ""),
                    "--accessToken", token,
                    "--version", versionId,
                    "--gameDir", gameDir.toAbsolutePath().toString(),
                    "--assetsDir", gameDir.resolve("assets").toAbsolutePath().toString(),
                    "--assetIndex", assetIdx,
                    "--userType", "msa"
            );
        }
        // Substitution happens after collection, so tokens from both files go through the same
        // map.
        return collected.stream()
                .map(a -> substituteVars(a, vars))
                .collect(Collectors.toList());
    }

    // -----------------------------------------------------------------------
    // Natives
    // -----------------------------------------------------------------------

    /** Извлекает native-библиотеки из natives-JAR в {@code natives/&lt;version&gt;}.
     *  Путь к JAR берётся из {@code downloads.classifiers}, иначе выводится из
     *  Maven-имени «groupId:artifactId:version» и native-классификатора. */
    private Path extractNatives(String versionId, String mcVersion) throws IOException {
        // Natives go into a per-version folder, natives/<versionId>, the same path buildGameArgs
        // uses for ${natives_directory}.
        Path nativesDir = gameDir.resolve("natives").resolve(versionId);
        Files.createDirectories(nativesDir);
        String osKey = detectOs(); // windows / linux / osx
        // Examples: os.arch amd64 gives 64, aarch64 gives arm64, x86 gives 32; the arm check comes
        // first because aarch64 also contains 64.
        String arch = System.getProperty("os.arch", "").toLowerCase();
        String bits = (arch.contains("aarch64") || arch.contains("arm64")) ? "arm64"
                : (arch.contains("64") ? "64" : "32");

        // Обходим цепь inheritsFrom: natives-библиотеки берём из любого JSON цепи.
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>(List.of(versionId));

        while (!queue.isEmpty()) {
            String vid = queue.poll();
            if (!visited.add(vid)) continue;
            Path jp = gameDir.resolve("versions").resolve(vid).resolve(vid + ".json");
            if (!Files.exists(jp)) continue;

            // Unlike readJvmArgsFromJson, a parse failure here propagates and aborts the launch.
            Map<String, Object> json = parseJson(jp);
            String inheritsFrom = (String) json.get("inheritsFrom");
            if (inheritsFrom != null) queue.add(inheritsFrom);

            @SuppressWarnings("unchecked")
            List<Object> libs = (List<Object>) json.get("libraries");
            if (libs == null) continue;

            for (Object libObj : libs) {
                @SuppressWarnings("unchecked")
                Map<String, Object> lib = (Map<String, Object>) libObj;
                // Library-level rules go through isAllowed, which, unlike isRuleAllowed, does not
                // skip rules that carry features.
                if (!isAllowed(lib)) continue;

                @SuppressWarnings("unchecked")
                Map<String, Object> natives = (Map<String, Object>) lib.get("natives");
                if (natives == null) continue;
                // The natives map is keyed by the detectOs name, and a library without an entry
                // for this OS is skipped; e.g. natives-windows-${arch} becomes natives-windows-64
                // on 64-bit Windows.
                String nativeKey = (String) natives.get(osKey);
                if (nativeKey == null) continue;
                nativeKey = nativeKey.replace("${arch}", bits);

                Path jar = null;

                // modern: downloads.classifiers[nativeKey].path
                @SuppressWarnings("unchecked")
                Map<String, Object> dl = (Map<String, Object>) lib.get("downloads");
                if (dl != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> cl = (Map<String, Object>) dl.get("classifiers");
                    if (cl != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> obj = (Map<String, Object>) cl.get(nativeKey);
                        if (obj != null) {
                            String path = (String) obj.get("path");
                            // The classifier path is relative to the libraries folder.
                            if (path != null) jar = gameDir.resolve("libraries").resolve(path);
                        }
                    }
                }

                // legacy: Maven-имя «groupId:artifactId:version» + nativeKey
                if (jar == null) {
                    String name = (String) lib.get("name");
                    if (name != null) {
                        // Example: name a.b:c:1.0 with key natives-linux maps to
                        // a/b/c/1.0/c-1.0-natives-linux.jar under libraries.
                        String[] p = name.split(":");
                        if (p.length >= 3) {
                            String groupPath = p[0].replace('.', '/');
                            String artId = p[1];
                            String ver = p[2];
                            jar = gameDir.resolve("libraries").resolve(groupPath + "/" + artId + "/" + ver
                                    + "/" + artId + "-" + ver + "-" + nativeKey + ".jar");
                        }
                    }
                }

                // A missing jar is only logged; extraction goes on with the remaining libraries.
                if (jar == null || !Files.exists(jar)) {
                    log.warn("Native JAR not found: {}", jar);
                    continue;
                }
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        String n = e.getName();
                        // Only files with a native library extension outside META-INF are taken.
                        if (e.isDirectory() || n.startsWith("META-INF")) continue;
                        if (!(n.endsWith(".dll") || n.endsWith(".so")
                                || n.endsWith(".dylib") || n.endsWith(".jnilib"))) continue;
                        // Entries are flattened to their file name, so a/b/x.so lands directly in
                        // the natives folder; because existing files are never overwritten, the
                        // first copy of a name stays, including one left by an earlier launch.
                        Path dest = nativesDir.resolve(Paths.get(n).getFileName());
                        if (!Files.exists(dest)) {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, dest);
                            }
                        }
                    }
                }
                log.debug("Extracted natives from {}", jar.getFileName());
            }
        }

        // Files.list holds an open directory handle, so it is closed by try-with-resources after
        // counting.
        try (var dir = Files.list(nativesDir)) {
            log.info("Natives directory: {} ({} files)", nativesDir, dir.count());
        }
        return nativesDir;
    }

    // -----------------------------------------------------------------------
    // Classpath
    // -----------------------------------------------------------------------

    /**
     * True, если в {@code arguments.jvm} версии есть {@code -p}, {@code --add-modules}
     * или bootstraplauncher, т.е. игра грузится через module path.
     */
    private boolean versionUsesModuleSystem(String versionId) {
        // Only the JSON named by versionId is inspected, not its inheritsFrom parents, and a
        // missing or unreadable file counts as no module system.
        Path jp = gameDir.resolve("versions").resolve(versionId).resolve(versionId + ".json");
        if (!Files.exists(jp)) return false;
        try {
            Map<String, Object> json = parseJson(jp);
            @SuppressWarnings("unchecked")
            Map<String, Object> args = (Map<String, Object>) json.get("arguments");
            if (args == null) return false;
            @SuppressWarnings("unchecked")
            List<Object> jvm = (List<Object>) args.get("jvm");
            if (jvm == null) return false;
            for (Object a : jvm) {
                // E.g. an entry "-p" or any string containing bootstraplauncher returns true at
                // once.
                if (a instanceof String s
                        && (s.equals("--add-modules") || s.equals("-p") || s.contains("bootstraplauncher"))) {
                    return true;
                }
            }
        } catch (IOException ignored) {}
        return false;
    }

    private String buildClasspath(String versionId, String mcVersion, boolean includeVanillaJar)
            throws IOException {
        List<Path> jars = new ArrayList<>();
        // Libraries are added child JSON first, then each parent, with duplicates dropped, and the
        // vanilla jar last.
        collectLibraries(versionId, jars, new HashSet<>());

        // Vanilla client jar (versions/<mc>/<mc>.jar) добавляем только без module path.
        Path clientJar = gameDir.resolve("versions").resolve(mcVersion)
                .resolve(mcVersion + ".jar");
        if (includeVanillaJar) {
            if (Files.exists(clientJar)) {
                jars.add(clientJar);
            } else {
                log.warn("Vanilla client jar not found: {}", clientJar);
            }
        } else {
            log.info("Skipping vanilla JAR from classpath (module system active).");
        }

        // Joined with the platform path separator into one -cp value; an empty list yields an
        // empty string.
        String cp = jars.stream()
                .map(p -> p.toAbsolutePath().toString())
                .collect(Collectors.joining(File.pathSeparator));
        log.debug("Classpath entries: {}", jars.size());
        return cp;
    }

    private void collectLibraries(String versionId, List<Path> jars, Set<String> seen)
            throws IOException {
        // seen prevents endless recursion on an inheritsFrom cycle.
        if (!seen.add(versionId)) return;
        Path jp = gameDir.resolve("versions").resolve(versionId).resolve(versionId + ".json");
        // A missing JSON ends the chain with a warning instead of failing, while a present but
        // unparsable one throws.
        if (!Files.exists(jp)) {
            log.warn("Version JSON not found: {}", jp);
            return;
        }
        Map<String, Object> json = parseJson(jp);

        @SuppressWarnings("unchecked")
        List<Object> libs = (List<Object>) json.get("libraries");
        if (libs != null) {
            for (Object libObj : libs) {
                @SuppressWarnings("unchecked")
                Map<String, Object> lib = (Map<String, Object>) libObj;
                if (!isAllowed(lib)) continue;
                Path jar = resolveLibraryJar(lib);
                // A library whose jar is absent on disk is left out without a log; contains
                // compares Path objects, so a path listed by both a child and a parent is added
                // once.
                if (jar != null && Files.exists(jar) && !jars.contains(jar)) {
                    jars.add(jar);
                }
            }
        }

        // Recursion comes after this JSON's own libraries, which gives the child-before-parent
        // order.
        String inheritsFrom = (String) json.get("inheritsFrom");
        if (inheritsFrom != null) {
            collectLibraries(inheritsFrom, jars, seen);
        }
    }

    private Path resolveLibraryJar(Map<String, Object> lib) {
        // new format: downloads.artifact.path
        @SuppressWarnings("unchecked")
        Map<String, Object> downloads = (Map<String, Object>) lib.get("downloads");
        // downloads.artifact.path wins over the name field when both are present.
        if (downloads != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> artifact = (Map<String, Object>) downloads.get("artifact");
            if (artifact != null) {
                String relPath = (String) artifact.get("path");
                if (relPath != null) {
                    return gameDir.resolve("libraries").resolve(relPath);
                }
            }
        }
        // old format: Maven coordinates in "name", including the classifier suffix
        String name = (String) lib.get("name");
        if (name != null) {
            // Fallback for entries without downloads.artifact; the caller drops the result if no
            // file exists at that path.
            String relPath = mavenCoordToPath(name);
            if (relPath != null) {
                return gameDir.resolve("libraries").resolve(relPath);
            }
        }
        return null;
    }

    private String mavenCoordToPath(String coord) {
        // groupId:artifactId:version[:classifier]
        String[] parts = coord.split(":");
        // Fewer than three parts means the name cannot be mapped. E.g. a.b:c:1.0:x gives
        // a/b/c/1.0/c-1.0-x.jar and a.b:c:1.0 gives a/b/c/1.0/c-1.0.jar; parts after the fourth
        // are ignored.
        if (parts.length < 3) return null;
        String group    = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version  = parts[2];
        String classifier = (parts.length >= 4) ? "-" + parts[3] : "";
        return group + "/" + artifact + "/" + version
                + "/" + artifact + "-" + version + classifier + ".jar";
    }

    private boolean isAllowed(Map<String, Object> lib) {
        @SuppressWarnings("unchecked")
        List<Object> rules = (List<Object>) lib.get("rules");
        // Same last-match-wins order as isRuleAllowed, but rules with features are judged on their
        // action and os like any other; a library without rules is allowed.
        if (rules == null) return true;
        boolean allowed = false;
        for (Object ruleObj : rules) {
            @SuppressWarnings("unchecked")
            Map<String, Object> rule = (Map<String, Object>) ruleObj;
            String action = (String) rule.get("action");
            @SuppressWarnings("unchecked")
            Map<String, Object> os = (Map<String, Object>) rule.get("os");
            if (os == null) {
                allowed = "allow".equals(action);
            } else {
                String osName = (String) os.get("name");
                if (detectOs().equals(osName)) {
                    allowed = "allow".equals(action);
                }
            }
        }
        return allowed;
    }

    private String detectOs() {
        // Anything matching neither win nor mac is treated as linux; these three strings are the
        // keys used for natives maps and os rules.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win"))  return "windows";
        if (os.contains("mac"))  return "osx";
        return "linux";
    }

    private String readAssetIndex(String versionId, String mcVersion) {
        // The first JSON with assetIndex.id wins; if none has one, the mcVersion string itself is
        // used as the index name.
        for (String vid : List.of(versionId, mcVersion)) {
            Path jp = gameDir.resolve("versions").resolve(vid).resolve(vid + ".json");
            if (!Files.exists(jp)) continue;
            try {
                Map<String, Object> json = parseJson(jp);
                @SuppressWarnings("unchecked")
                Map<String, Object> assetIndex = (Map<String, Object>) json.get("assetIndex");
                if (assetIndex == null) continue;
                String id = (String) assetIndex.get("id");
                if (id == null) continue;
                return id;
            } catch (IOException ignored) {}
        }
        return mcVersion;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseJson(Path path) throws IOException {
        // Reads the whole file into memory and parses it into a generic map; I/O errors propagate
        // and each caller decides whether to skip or abort.
        return JsonUtil.fromJson(Files.readString(path), Map.class);
    }

    /**
     * Ищет java нужной мажорной версии. Если текущая JVM — нужной версии, берём её же;
     * иначе проверяем JAVA_HOME и установленные JDK/JRE по типовым путям. Если нужной
     * не нашлось — откатываемся на текущую и пишем предупреждение в лог.
     */
    private String findJava(int requiredMajor) {
        // 1) текущая JVM уже нужной версии — используем её.
        String running = currentJavaExe();
        // Each detectJavaMajor call starts a java -version process, so every candidate checked
        // here costs one process start.
        if (requiredMajor <= 0 || detectJavaMajor(running) == requiredMajor) {
            return running;
        }

        // 2) JAVA_HOME, если указывает на нужный мажор.
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            String byHome = resolveJavaExe(Paths.get(javaHome));
            // JAVA_HOME is used only when its java reports exactly the required major.
            if (byHome != null && detectJavaMajor(byHome) == requiredMajor) {
                return byHome;
            }
        }

        // 3) установленные JDK под типовыми путями (Win/Linux/macOS). Ищем java
        //    требуемого мажора; берём первый, что подходит ровно.
        List<String> roots = List.of(
                "C:/Program Files/Java",
                "C:/Program Files/BellSoft",
                "C:/Program Files/Eclipse Adoptium",
                "C:/Program Files/Microsoft",
                "C:/Program Files/Amazon Corretto",
                "C:/Program Files/Zulu",
                "/usr/lib/jvm",
                "/Library/Java/JavaVirtualMachines");
        // Для Java 8 в имени каталога ищем «1.8».
        String reqStr = requiredMajor == 8 ? "1.8" : String.valueOf(requiredMajor);
        // Name filter examples: for 8, folders such as jdk1.8.0 or jdk-8.0 pass; for 21, any name
        // containing 21 passes, and the version is then confirmed by running the executable.
        for (String root : roots) {
            Path rootPath = Paths.get(root);
            if (!Files.isDirectory(rootPath)) continue;
            try (var jdir = Files.newDirectoryStream(rootPath)) {
                for (Path jdk : jdir) {
                    String name = jdk.getFileName().toString().toLowerCase();
                    // Only folder names containing jdk or jre are considered.
                    if (!name.contains("jdk") && !name.contains("jre")) continue;
                    if (!name.contains(reqStr)
                            && !name.contains("-" + requiredMajor + "-")
                            && !name.contains("-" + requiredMajor + ".")) continue;
                    // Кандидаты: сам каталог; на mac — Contents/Home.
                    for (Path base : List.of(jdk, jdk.resolve("Contents/Home"))) {
                        // Each candidate is confirmed by running it, so a name match alone never
                        // selects an executable.
                        String exe = resolveJavaExe(base);
                        if (exe != null && detectJavaMajor(exe) == requiredMajor) {
                            return exe;
                        }
                    }
                }
            } catch (IOException ignored) {}
        }

        // With no exact match, the launcher's own java is returned even though its major differs
        // from the required one.
        log.warn("Java {} not found — falling back to current JVM (Java {}). "
                + "Game may not work. Install Java {} and restart.",
                requiredMajor, detectJavaMajor(running), requiredMajor);
        return running;
    }

    /** java текущей JVM лаунчера; иначе просто "java". */
    private String currentJavaExe() {
        // java.home points at the runtime the launcher runs in; the bare "java" fallback is
        // resolved through PATH when the process starts.
        String home = System.getProperty("java.home");
        if (home != null) {
            String exe = resolveJavaExe(Paths.get(home));
            if (exe != null) return exe;
        }
        return "java";
    }

    /** Ищет bin/java(.exe) внутри JDK/JRE-корня; null, если не найден. */
    private String resolveJavaExe(Path base) {
        // bin/java.exe is tried before bin/java, and the first existing file is returned as an
        // absolute path.
        for (String rel : List.of("bin/java.exe", "bin/java")) {
            Path p = base.resolve(rel);
            if (Files.exists(p)) return p.toAbsolutePath().toString();
        }
        return null;
    }

    /** Извлекает мажор версии из «java -version» (1.8 → 8, 11/17/21 как есть).
     *  Если вывод не распознан или произошла ошибка — версия текущей JVM. */
    private int detectJavaMajor(String javaExe) {
        try {
            // stderr is merged because java -version prints its banner there.
            Process p = new ProcessBuilder(javaExe, "-version")
                    .redirectErrorStream(true).start();
            // The whole output is read before waitFor, so the child cannot block on a full pipe;
            // bytes are decoded with the platform default charset.
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            // Examples: version "1.8.0_392" yields groups 1 and 8 and returns 8; version "21.0.2"
            // returns 21; version "17" returns 17.
            Matcher m = Pattern
                    .compile("version \"(\\d+)(?:\\.(\\d+))?")
                    .matcher(out);
            if (m.find()) {
                int major = Integer.parseInt(m.group(1));
                if (major == 1 && m.group(2) != null) {
                    // старая схема 1.8 → мажор 8
                    return Integer.parseInt(m.group(2));
                }
                return major;
            }
        } catch (Exception ignored) {}
        // Any failure, including an executable that cannot be started or output without a match,
        // reports the launcher's own feature version instead.
        return Runtime.version().feature();
    }
}
