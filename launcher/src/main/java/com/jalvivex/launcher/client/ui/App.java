package com.jalvivex.launcher.client.ui;

import com.jalvivex.launcher.client.api.AuthApi;
import com.jalvivex.launcher.client.api.ClientApi;
import com.jalvivex.launcher.client.api.LauncherApiClient;
import com.jalvivex.launcher.client.api.LauncherInfoApi;
import com.jalvivex.launcher.client.api.SyncApi;
import com.jalvivex.launcher.client.config.ClientConfig;
import com.jalvivex.launcher.client.storage.InstallState;
import com.jalvivex.launcher.client.storage.LocalStorage;
import com.jalvivex.launcher.client.ui.component.Ui;
import com.jalvivex.launcher.client.ui.scene.ClientSelectScene;
import com.jalvivex.launcher.client.ui.scene.DownloadScene;
import com.jalvivex.launcher.client.ui.scene.LoginScene;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.model.PlayerRoles;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Window shell + scene routing. The window is UNDECORATED: the scene is wrapped so
 * every scene shares a custom title bar (emblem + name, window controls) and an
 * Aurora particle backdrop. Scenes supply only their ROOT content; {@link #switchScene}
 * adds the frame + backdrop. Owns services + app state ({@link InstallState},
 * selected client/roles/caches).
 */
public class App extends Application {

    private Stage primaryStage;
    private AuroraBackground aurora;
    private ClientConfig config;
    private LocalStorage storage;
    private LauncherApiClient apiClient;
    private AuthApi authApi;
    private ClientApi clientApi;
    private SyncApi syncApi;
    private LauncherInfoApi infoApi;

    private final InstallState installState = new InstallState();
    private List<ClientSummary> cachedClients = List.of();
    private String selectedClientId;
    private PlayerRoles playerRoles;

    private double dragOffsetX;
    private double dragOffsetY;

    /** Custom title-bar height; the window frame is content + this. */
    private static final int TITLEBAR_H = 30;

    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        config = ClientConfig.load();
        storage = LocalStorage.load();
        apiClient = new LauncherApiClient(config.getServerHosts());
        authApi = new AuthApi(apiClient, storage);
        clientApi = new ClientApi(apiClient);
        syncApi = new SyncApi(apiClient);
        infoApi = new LauncherInfoApi(apiClient);
        // AuthApi needs apiClient and apiClient's refresh needs authApi, so the callback can only
        // be wired once both exist. Any request before this line has no refresh hook.
        apiClient.setRefreshCallback(authApi::refresh);

        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle(config.getLauncherName());
        stage.setResizable(false);

        aurora = new AuroraBackground();
        // Pause the canvas + timer while the window is minimized (saves CPU/GPU).
        stage.iconifiedProperty().addListener((o, was, is) -> aurora.setActive(!is));

        loadFonts();
        // A missing icon resource just leaves the window without an icon. Read or decode failures
        // are swallowed so startup continues.
        try (InputStream in = getClass().getResourceAsStream("/icon.png")) {
            if (in != null) stage.getIcons().add(new Image(in));
        } catch (Exception ignored) {
        }

        // The stored token is set on the client before the first scene is built, so that scene's
        // API calls go out authenticated.
        if (storage.hasSession()) {
            apiClient.setToken(storage.getToken());
            showClientSelect();
        } else {
            showLogin();
        }
        // Shown only after the first switchScene, while the stage is not yet showing. That is what
        // makes switchScene center the window exactly once.
        primaryStage.show();
    }

    public void showLogin() {
        switchScene(new LoginScene(this).build());
    }

    public void showClientSelect() {
        switchScene(new ClientSelectScene(this).build());
    }

    /**
     * Drops the dead session and returns to login.
     */
    public void sessionExpired() {
        try {
            // A failed clear is ignored. The in-memory token is still dropped and login is still
            // shown.
            storage.clear();
        } catch (IOException ignored) {
        }
        apiClient.setToken(null);
        showLogin();
    }

    public void showDownload(ClientSummary profile) {
        switchScene(new DownloadScene(this, profile).build());
    }

    /**
     * Wraps the incoming scene's content in the custom frame (title bar on top,
     * content below) in front of the Aurora backdrop. The window height grows by the
     * title-bar height so the content area stays the scene's intended size.
     */
    private void switchScene(Scene incoming) {
        // The incoming scene is only a carrier for size, root and stylesheets. It is never shown
        // itself.
        double w = incoming.getWidth();
        double h = incoming.getHeight();
        Parent content = incoming.getRoot();

        VBox wrapper = new VBox(0);
        wrapper.getStyleClass().add("app-frame");
        // A scene marks ownBrand when it draws its own brand; the title bar then
        // omits the generic brand to avoid a double brand.
        boolean ownBrand = content.getProperties().containsKey(OWN_BRAND);
        // Only the key's presence counts. The stored value is ignored.
        HBox titleBar = buildTitleBar(!ownBrand);
        // Render and pick the title bar above the content.
        titleBar.setViewOrder(-1);
        wrapper.getChildren().addAll(titleBar, content);
        VBox.setVgrow(content, Priority.ALWAYS);

        // The Aurora backdrop sits behind the framed content, shared across all scenes.
        StackPane root = new StackPane(aurora, wrapper);

        // Only the height grows. For example, a 900×560 scene gives a 900×590 window, with content
        // keeping 900×560 below the 30px bar.
        Scene scene = new Scene(root, w, h + TITLEBAR_H);
        // Same base colour as the Aurora backdrop, so no different colour shows where nothing
        // paints.
        scene.setFill(Color.web("#100d19"));
        // Styles such as title-bar and win-btn resolve only through these copied sheets, because
        // the new scene has none of its own.
        scene.getStylesheets().addAll(incoming.getStylesheets());

        // Center the window on its FIRST appearance only. Later transitions keep the
        // stage's position, just resized, so the window isn't moved back to the
        // middle on every scene change.
        boolean firstShow = !primaryStage.isShowing();
        primaryStage.setScene(scene);
        // The stage is not user-resizable, so it must be resized explicitly whenever scenes differ
        // in size.
        primaryStage.sizeToScene();
        if (firstShow) primaryStage.centerOnScreen();
    }

    /**
     * Custom title bar with the window controls docked to its right.
     * {@code showBrand} false (scenes with their own brand) drops the logo/name and
     * only the window controls remain.
     */
    private HBox buildTitleBar(boolean showBrand) {
        HBox bar = new HBox(8);
        bar.getStyleClass().add("title-bar");

        if (showBrand) {
            Label name = new Label(config.getLauncherName().toUpperCase());
            name.getStyleClass().add("title-name");
            bar.getChildren().addAll(Ui.emblem(16), name);
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // pickOnBounds makes each button's whole bounds clickable, not just its icon.
        Button minBtn = new Button();
        minBtn.setGraphic(Ui.icon("M5 11h14v2H5z", 11, 1.6));
        minBtn.getStyleClass().add("win-btn");
        minBtn.setFocusTraversable(false);
        minBtn.setPickOnBounds(true);
        // Iconifying fires the iconified listener in start, which pauses the Aurora timer.
        minBtn.setOnAction(e -> primaryStage.setIconified(true));

        Button closeBtn = new Button();
        closeBtn.setGraphic(Ui.icon("M19 6.41 17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z", 11));
        closeBtn.getStyleClass().addAll("win-btn", "win-btn-close");
        closeBtn.setFocusTraversable(false);
        closeBtn.setPickOnBounds(true);
        // Ends the whole JavaFX application, not just this window.
        closeBtn.setOnAction(e -> Platform.exit());

        bar.getChildren().addAll(spacer, minBtn, closeBtn);

        // Drag the whole window by anywhere on the bar (the buttons consume their own
        // press, so only a press on free bar space reaches here and starts a drag).
        bar.setOnMousePressed(e -> {
            // Keeps the grab point under the cursor. For example, with the stage at x=100 and a
            // press at screen x=340 the offset is -240, so dragging to 400 puts the stage at 160.
            dragOffsetX = primaryStage.getX() - e.getScreenX();
            dragOffsetY = primaryStage.getY() - e.getScreenY();
        });
        bar.setOnMouseDragged(e -> {
            primaryStage.setX(e.getScreenX() + dragOffsetX);
            primaryStage.setY(e.getScreenY() + dragOffsetY);
        });
        return bar;
    }

    private void loadFonts() {
        // A missing font is skipped, and its family then resolves to a fallback. The size 12 only
        // matters for the returned Font; CSS can use the family at any size.
        for (String path : new String[]{"/fonts/Manrope.ttf", "/fonts/Unbounded.ttf", "/fonts/JetBrainsMono.ttf"}) {
            try (InputStream in = getClass().getResourceAsStream(path)) {
                if (in != null) Font.loadFont(in, 12);
            } catch (Exception ignored) {
            }
        }
    }

    public ClientConfig getConfig() { return config; }
    public LocalStorage getStorage() { return storage; }
    public LauncherApiClient getApiClient() { return apiClient; }
    public AuthApi getAuthApi() { return authApi; }
    public ClientApi getClientApi() { return clientApi; }
    public SyncApi getSyncApi() { return syncApi; }
    public LauncherInfoApi getInfoApi() { return infoApi; }
    public InstallState getInstallState() { return installState; }
    public Stage getPrimaryStage() { return primaryStage; }
    /**
     * The returned list is never null and is unmodifiable.
     */
    public List<ClientSummary> getCachedClients() { return cachedClients; }
    public void setCachedClients(List<ClientSummary> list) {
        // Copied so later changes to the caller's list don't leak in. Null becomes an empty list,
        // and List.copyOf rejects null elements.
        cachedClients = list != null ? List.copyOf(list) : List.of();
    }
    public String getSelectedClientId() { return selectedClientId; }
    public PlayerRoles getPlayerRoles() { return playerRoles; }
    public void setPlayerRoles(PlayerRoles r) { playerRoles = r; }
    public void setSelectedClientId(String id) { selectedClientId = id; }

    /**
     * Brand-ownership flag: a scene that draws its own brand sets this property on
     * its root so the title bar omits the generic brand.
     */
    public static final String OWN_BRAND = "launcher.ownBrand";
}
