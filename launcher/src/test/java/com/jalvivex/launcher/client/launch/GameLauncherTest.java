/*
 * Builds a game directory in a temp folder from version JSON files and jars, then launches it for
 * real through GameLauncher and checks the resulting command line. Every jar written here holds
 * the compiled EchoMain, which is also the profile's main class, so whichever jar gets run prints
 * its JVM options, classpath and arguments. launch() puts an agent jar in place first, waits for
 * the process, and reads the output from logs/launch.log. Each test writes its own files before
 * calling launch.
 */
package com.jalvivex.launcher.client.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivex.launcher.common.model.ClientProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launch: the command built from a modern version JSON (inheriting from a parent) and from a
 * legacy one, run for real with EchoMain as the game, which prints what it was started with.
 */
class GameLauncherTest {

    /**
     * Given here with dashes; the game is expected to receive it without them as ${auth_uuid}.
     */
    private static final String UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";

    @TempDir
    Path gameDir;

    @Test
    void modernVersionJsonWithParent() throws Exception {
        // The child version inherits from 1.21.1 and lists one library that exists on disk and one
        // that doesn't, so the classpath must leave out the missing one.
        write("versions/custom/custom.json", """
                {"inheritsFrom": "1.21.1",
                 "arguments": {"jvm": ["-Dchild=${version_name}"], "game": []},
                 "libraries": [{"name": "com.example:lib:1.0"}, {"name": "com.example:absent:1.0"}]}
                """);
        // The parent supplies the natives and classpath placeholders, an argument gated on an OS
        // that never matches, the game arguments, and asset index "17".
        write("versions/1.21.1/1.21.1.json", """
                {"arguments": {
                   "jvm": ["-Dnatives=${natives_directory}", "-cp", "${classpath}",
                           {"rules": [{"action": "allow", "os": {"name": "no-such-os"}}], "value": "-Dskipped"}],
                   "game": ["--username", "${auth_player_name}", "--uuid", "${auth_uuid}",
                            "--assetIndex", "${assets_index_name}", "--gameDir", "${game_directory}"]},
                 "assetIndex": {"id": "17"}}
                """);
        Path lib = jar("libraries/com/example/lib/1.0/lib-1.0.jar", null);
        Path client = jar("versions/1.21.1/1.21.1.jar", null);

        // The profile's version id names the child JSON, while the client jar comes from the
        // parent's version folder.
        List<String> out = launch(profile("custom", "1.21.1"));

        assertTrue(out.contains("-Dchild=custom"), out::toString);
        // Natives go to natives/<version id>, resolved to an absolute path.
        assertTrue(out.contains("-Dnatives=" + gameDir.resolve("natives/custom").toAbsolutePath()), out::toString);
        // The classpath is the present library followed by the parent's client jar, joined with
        // the platform path separator.
        assertTrue(out.contains("classpath=" + lib.toAbsolutePath() + File.pathSeparator + client.toAbsolutePath()), out::toString);
        assertTrue(!out.contains("-Dskipped"), out::toString);
        // The agent option points at authlib-injector.jar in the game directory, with the auth URL
        // given to the launcher after '='.
        assertTrue(out.contains("-javaagent:" + gameDir.resolve("authlib-injector.jar").toAbsolutePath()
                + "=http://auth.test/authlib/"), out::toString);
        // Placeholders resolve to the player name, the undashed UUID, the inherited asset index id
        // and the absolute game directory.
        assertTrue(out.containsAll(List.of("Steve", "5627dd98e6be3c21b8a8e92344183641",
                "17", gameDir.toAbsolutePath().toString())), out::toString);
    }

    @Test
    void legacyVersionJsonWithNatives() throws Exception {
        // The legacy format puts all game arguments in one space-separated string and maps each OS
        // to a natives classifier.
        write("versions/1.12.2/1.12.2.json", """
                {"minecraftArguments": "--username ${auth_player_name} --version ${version_name} --userType ${user_type}",
                 "libraries": [{"name": "com.example:nat:1.0", "natives": {"linux": "natives-linux",
                                "windows": "natives-windows", "osx": "natives-osx"}}]}
                """);
        String os = System.getProperty("os.name").toLowerCase();
        // Maps the running OS to "windows", "osx" or "linux", the key the natives jar name below
        // must use.
        String key = os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
        Path natives = gameDir.resolve("libraries/com/example/nat/1.0/nat-1.0-natives-" + key + ".jar");
        Files.createDirectories(natives.getParent());
        // The natives jar holds one entry under a "native/" folder and a readme, to show which
        // entries get extracted and where.
        try (JarOutputStream z = new JarOutputStream(Files.newOutputStream(natives))) {
            z.putNextEntry(new JarEntry("native/libgame.so"));
            z.write(1);
            z.putNextEntry(new JarEntry("readme.txt"));
        }
        jar("versions/1.12.2/1.12.2.jar", null);

        List<String> out = launch(profile("1.12.2", "1.12.2"));

        Path nativesDir = gameDir.resolve("natives/1.12.2").toAbsolutePath();
        // The native file lands directly in natives/<version id>, not under "native/", and the
        // readme is not extracted.
        assertTrue(Files.exists(nativesDir.resolve("libgame.so")));
        assertTrue(!Files.exists(nativesDir.resolve("readme.txt")));
        // With no ${natives_directory} in the legacy JSON, the launcher itself adds
        // java.library.path pointing at the natives folder.
        assertTrue(out.contains("-Djava.library.path=" + nativesDir), out::toString);
        // ${user_type} resolves to "msa".
        assertTrue(out.containsAll(List.of("--username", "Steve", "--version", "1.12.2", "--userType", "msa")),
                out::toString);
    }

    @Test
    void profileWithoutVersionIdOrMainClassFails() {
        // A profile without a version id, and one without a main class, must both be rejected with
        // IOException.
        ClientProfile p = profile(null, "1.21.1");
        assertThrows(IOException.class, () -> newLauncher().launch(p, "Steve", UUID, "tok", 64, 256, false));
        ClientProfile q = profile("1.21.1", "1.21.1");
        q.setMainClass(null);
        assertThrows(IOException.class, () -> newLauncher().launch(q, "Steve", UUID, "tok", 64, 256, false));
    }

    /**
     * Each profile has EchoMain as its main class and asks for the Java feature version the tests
     * are running on.
     */
    private ClientProfile profile(String versionId, String version) {
        ClientProfile p = new ClientProfile();
        p.setId("test");
        p.setVersionId(versionId);
        p.setVersion(version);
        p.setMainClass(EchoMain.class.getName());
        p.setJavaVersion(Runtime.version().feature());
        return p;
    }

    private GameLauncher newLauncher() {
        // The auth URL passed here is the one expected after '=' in the agent option.
        return new GameLauncher(gameDir, "http://auth.test/authlib/", null);
    }

    /** Launches with a valid authlib-injector jar in place, waits, and returns the game's output. */
    private List<String> launch(ClientProfile p) throws Exception {
        // Premain-Class makes this jar acceptable as a -javaagent, and EchoMain's premain does
        // nothing.
        jar("authlib-injector.jar", EchoMain.class.getName());
        Process process = newLauncher().launch(p, "Steve", UUID, "tok", 64, 256, false);
        // The wait is capped at 60 seconds so a hung game fails the test instead of blocking it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        List<String> out = Files.readAllLines(gameDir.resolve("logs/launch.log"));
        // The output is read before the exit code is checked, so a non-zero exit reports what the
        // game printed.
        assertEquals(0, process.exitValue(), out::toString);
        return out;
    }

    /** A jar holding EchoMain; with {@code premainClass} it is also a valid agent jar. */
    private Path jar(String rel, String premainClass) throws IOException {
        Path jar = gameDir.resolve(rel);
        Files.createDirectories(jar.getParent());
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (premainClass != null) mf.getMainAttributes().putValue("Premain-Class", premainClass);
        // The entry name comes from EchoMain's class name, and its bytes are copied from the test
        // classpath into the jar.
        String entry = EchoMain.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream z = new JarOutputStream(Files.newOutputStream(jar), mf);
             InputStream in = EchoMain.class.getResourceAsStream("/" + entry)) {
            z.putNextEntry(new JarEntry(entry));
            in.transferTo(z);
        }
        return jar;
    }

    private void write(String rel, String text) throws IOException {
        Path f = gameDir.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }
}
