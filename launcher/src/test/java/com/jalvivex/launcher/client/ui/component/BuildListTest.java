/*
 * Reads the build list and the player's roles from a stubbed "/api/clients" endpoint, picks each
 * build's group through Roles, and works out each build's install state from its folder and the
 * index hash InstallState recorded.
 */
package com.jalvivex.launcher.client.ui.component;

import static com.jalvivex.launcher.TestHttp.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvivex.launcher.TestHttp;
import com.jalvivex.launcher.client.api.ClientApi;
import com.jalvivex.launcher.client.api.LauncherApiClient;
import com.jalvivex.launcher.client.storage.InstallState;
import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.protocol.response.ClientListResponse;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build list: builds and roles from the server, each build's install state, the role. */
class BuildListTest {

    /**
     * The JSON has an unknown field ("extra"), a build with only an id and serverPort 0, and roles
     * where one build's group is blank.
     */
    private static final String LIST = """
            {"clients":[{"id":"aurora","name":"Aurora","indexHash":"h1","fileCount":3,"extra":1},
                        {"id":"classic","serverPort":0}],
             "roles":{"siteRole":"Модератор","builds":{"aurora":{"group":"Строитель"},"classic":{"group":" "}}}}
            """;

    @Test
    void clientsAndRolesAreRead() throws Exception {
        HttpServer server = TestHttp.start();
        server.createContext("/api/clients", ex -> reply(ex, 200, LIST));
        try {
            ClientListResponse resp = new ClientApi(new LauncherApiClient(TestHttp.url(server))).getClients();
            ClientSummary aurora = resp.getClients().get(0);
            assertEquals("Aurora", aurora.getName());
            assertEquals(3, aurora.getFileCount());
            // A serverPort of 0 is read back as 25565.
            assertEquals(25565, resp.getClients().get(1).getServerPort());

            // An App is created directly just to hold the roles Roles.groupFor reads.
            App app = new App();
            app.setPlayerRoles(resp.getRoles());
            assertEquals("Строитель", Roles.groupFor(app, "aurora"));
            // A blank group, an unknown build and no roles at all fall back to the default group.
            assertEquals(Roles.DEFAULT_GROUP, Roles.groupFor(app, "classic"));
            assertEquals(Roles.DEFAULT_GROUP, Roles.groupFor(app, "other"));
            app.setPlayerRoles(null);
            assertEquals(Roles.DEFAULT_GROUP, Roles.groupFor(app, "aurora"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void recordedSyncIsReadBackAfterRestart() {
        // Two separate InstallState instances, so the recorded hash must be saved and read back
        // rather than kept in memory.
        new InstallState().recordSynced("restart-test", "hash-1");
        assertEquals("hash-1", new InstallState().syncedIndexHash("restart-test"));
    }

    /**
     * A build is INSTALLED only when its folder under the game directory exists and the recorded
     * hash equals the server's, UPDATE when both exist but the hashes differ, and NOT_INSTALLED
     * when either is missing.
     */
    @Test
    void buildStateFollowsFolderAndRecordedIndexHash(@TempDir Path gameDir) throws Exception {
        ClientSummary s = new ClientSummary();
        s.setId("state-test");
        s.setIndexHash("h1");
        InstallState state = new InstallState();
        state.recordSynced("state-test", "h1");
        // Recorded, but the build's folder is gone.
        assertEquals(Ui.BuildState.NOT_INSTALLED, Ui.buildState(gameDir.toString(), s, state));

        Files.createDirectories(gameDir.resolve("state-test"));
        assertEquals(Ui.BuildState.INSTALLED, Ui.buildState(gameDir.toString(), s, state));
        // The server's hash changes from h1 to h2 while h1 stays recorded, which turns the state
        // into UPDATE.
        s.setIndexHash("h2");
        assertEquals(Ui.BuildState.UPDATE, Ui.buildState(gameDir.toString(), s, state));

        // A folder without a recorded complete sync.
        s.setId("never-synced");
        Files.createDirectories(gameDir.resolve("never-synced"));
        assertEquals(Ui.BuildState.NOT_INSTALLED, Ui.buildState(gameDir.toString(), s, state));
    }
}
