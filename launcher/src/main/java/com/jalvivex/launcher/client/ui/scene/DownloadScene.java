/*
 * Shows a three-step progress screen while a build's files are synced with the server, then
 * launches the game and reports its outcome. build() lays out the screen and starts runSync on a
 * virtual thread; runSync creates the FileSyncManager, syncs, records the synced index hash and
 * calls launchGame, passing every UI change back through Platform.runLater. Sync progress
 * callbacks are merged through pending and repaintQueued so the FX thread only paints the newest
 * snapshot. The volatile cancelling, manager and syncThread fields let cancel() on the FX thread
 * reach the sync thread, and the bottom button cancels while cancellable is true and returns to
 * client selection afterwards. After a launch, a second virtual thread waits for the game process
 * and shows the newest crash report if the exit code is non-zero.
 */
package com.jalvivex.launcher.client.ui.scene;

import com.jalvivex.launcher.client.api.UnauthorizedException;
import com.jalvivex.launcher.client.launch.GameLauncher;
import com.jalvivex.launcher.client.sync.FileSyncManager;
import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.client.ui.component.AppHeader;
import com.jalvivex.launcher.client.ui.component.BuildBanner;
import com.jalvivex.launcher.client.ui.component.ClientCard;
import com.jalvivex.launcher.client.ui.component.Ui;
import com.jalvivex.launcher.common.model.ClientProfile;
import com.jalvivex.launcher.common.model.ClientSummary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class DownloadScene {

    /**
     * Step labels, indexed by the STEP_* constants below. The length of this array sets the size
     * of every step array and the number of connector lines.
     */
    private static final String[] STEPS = {"Проверка", "Загрузка", "Запуск"};
    private static final int STEP_CHECK = 0;
    private static final int STEP_DOWNLOAD = 1;
    private static final int STEP_LAUNCH = 2;

    private final App app;
    private final ClientSummary summary;

    private final StackPane[] stepDots = new StackPane[STEPS.length];
    private final Label[] stepNums = new Label[STEPS.length];
    private final Label[] stepNames = new Label[STEPS.length];
    /**
     * Connectors sit between steps, so there is one fewer than the step count: 3 steps give 2
     * lines.
     */
    private final Region[] stepLines = new Region[STEPS.length - 1];
    /**
     * Index of the highlighted step. setStep clamps it to the last index so that showError can
     * always address a real dot.
     */
    private int currentStep = STEP_CHECK;

    private Label phaseLabel;
    private Label detailLabel;
    private Label percentLabel;
    private Label rateLabel;
    private ProgressBar bar;
    private Label fileLabel;

    private Button backButton;
    private Label hintLabel;

    /**
     * These three are volatile because cancel() runs on the FX thread while runSync writes and
     * reads them on the virtual sync thread.
     */
    private volatile FileSyncManager manager;
    private volatile Thread syncThread;
    private volatile boolean cancelling;
    /** Пока true — идёт проверка/загрузка, возможна отмена; потом кнопка НАЗАД. */
    private boolean cancellable = true;

    /**
     * Holds the values of one progress callback, so the FX thread can read them all together from
     * a single reference.
     */
    private record Snapshot(int doneFiles, int totalFiles, long doneBytes, long totalBytes, String file) {}
    /**
     * Latest progress from the sync thread. It is overwritten on every callback and never cleared,
     * so the FX thread only ever paints the newest values.
     */
    private final AtomicReference<Snapshot> pending = new AtomicReference<>();
    /**
     * True while a repaint runnable is queued but has not started yet. This keeps a burst of
     * callbacks from flooding the FX event queue.
     */
    private final AtomicBoolean repaintQueued = new AtomicBoolean();
    /**
     * Speed-sampling state, used only inside onProgress on the FX thread. Zero nanos means no
     * sample has been taken yet.
     */
    private long lastSampleNanos = 0;
    private long lastSampleBytes = 0;
    private double speedBps = 0;

    public DownloadScene(App app, ClientSummary summary) {
        this.app = app;
        this.summary = summary;
    }

    public Scene build() {
        StackPane rootStack = new StackPane();
        rootStack.getProperties().put(App.OWN_BRAND, Boolean.TRUE);

        BorderPane root = new BorderPane();
        root.getStyleClass().addAll("main-root", "download-root");
        root.setTop(AppHeader.build(app, null, null));
        root.setLeft(buildSidebar());

        VBox main = new VBox(16);
        main.setPadding(new Insets(22, 24, 22, 24));

        // The banner is 150 high and receives the API base URL along with the build summary.
        StackPane banner = BuildBanner.build(summary, 150, true, app.getApiClient().getBaseUrl());

        // Карточка прогресса
        VBox card = new VBox(0);
        card.getStyleClass().add("glass-flat");
        card.setPadding(new Insets(20, 22, 20, 22));

        HBox stepper = buildStepper();

        HBox statusRow = new HBox();
        statusRow.setAlignment(Pos.BOTTOM_LEFT);
        VBox.setMargin(statusRow, new Insets(18, 0, 10, 0));

        VBox phaseBox = new VBox(4);
        phaseBox.setMinWidth(0);
        HBox.setHgrow(phaseBox, Priority.ALWAYS);
        phaseLabel = new Label();
        phaseLabel.getStyleClass().add("phase-label");
        detailLabel = new Label();
        detailLabel.getStyleClass().add("phase-detail");
        detailLabel.setWrapText(true);
        detailLabel.setMaxHeight(40);
        phaseBox.getChildren().addAll(phaseLabel, detailLabel);

        percentLabel = new Label("0%");
        percentLabel.getStyleClass().add("percent-value");
        percentLabel.setMinWidth(Region.USE_PREF_SIZE);
        statusRow.getChildren().addAll(phaseBox, percentLabel);

        // -1 makes the bar indeterminate until onProgress or showError sets a real value.
        bar = new ProgressBar(-1);
        bar.getStyleClass().add("big");
        bar.setMaxWidth(Double.MAX_VALUE);

        rateLabel = new Label(" ");
        rateLabel.getStyleClass().add("rate-label");
        rateLabel.setMinWidth(Region.USE_PREF_SIZE);
        fileLabel = new Label("");
        fileLabel.getStyleClass().addAll("rate-label", "mono");
        fileLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        fileLabel.setMinWidth(0);
        fileLabel.setMaxWidth(Double.MAX_VALUE);
        fileLabel.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(fileLabel, Priority.ALWAYS);
        HBox rateRow = new HBox(16, rateLabel, fileLabel);
        rateRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(rateRow, new Insets(10, 0, 0, 0));

        card.getChildren().addAll(stepper, statusRow, bar, rateRow);

        HBox footer = new HBox(12);
        footer.setAlignment(Pos.CENTER_LEFT);
        hintLabel = new Label("Можно свернуть лаунчер — игра запустится сама.");
        hintLabel.getStyleClass().add("download-hint");
        hintLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(hintLabel, Priority.ALWAYS);
        backButton = new Button("ОТМЕНА");
        backButton.getStyleClass().add("ghost-button");
        // The same button serves two roles: it cancels while the sync can still be stopped, and
        // after setBackMode it returns to client selection.
        backButton.setOnAction(e -> {
            if (cancellable) {
                cancel();
            } else {
                app.showClientSelect();
            }
        });
        footer.getChildren().addAll(hintLabel, backButton);

        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        main.getChildren().addAll(banner, card, grow, footer);
        root.setCenter(main);
        rootStack.getChildren().add(root);

        // The initial state is set before the sync thread starts, so the labels already have text
        // when runSync's first runLater arrives.
        setStep(STEP_CHECK);
        phaseLabel.setText("ПОДГОТОВКА");
        detailLabel.setText("Сверяем сборку с сервером…");

        // The thread is started last, after every control exists, because runSync and the progress
        // callbacks write to these labels.
        syncThread = Thread.ofVirtual().start(this::runSync);
        return Ui.scene(rootStack);
    }

    /** Пользователь нажал ОТМЕНА во время проверки/загрузки. */
    private void cancel() {
        // Repeated clicks are ignored, so the manager is cancelled and the thread interrupted only
        // once.
        if (cancelling) {
            return;
        }
        cancelling = true;
        backButton.setDisable(true);
        backButton.setText("ОТМЕНЯЮ…");
        phaseLabel.setText("ОТМЕНА");
        detailLabel.setText("Останавливаем загрузку…");
        // The volatile fields are copied to locals so the null check and the call use the same
        // value. The manager can still be null if runSync has not created it yet; runSync checks
        // cancelling right after creating it for that case.
        FileSyncManager m = manager;
        if (m != null) {
            m.cancel();
        }
        Thread t = syncThread;
        if (t != null) {
            t.interrupt();
        }
    }

    /** После завершения этапа кнопка переключается на НАЗАД к выбору сборки. */
    private void setBackMode(boolean enabled) {
        // Once this is false, the button only navigates back. Passing false for enabled keeps it
        // disabled, which runSync uses while the game is being launched.
        cancellable = false;
        backButton.setText("НАЗАД");
        backButton.setDisable(!enabled);
    }

    private VBox buildSidebar() {
        VBox sidebar = new VBox(0);
        sidebar.getStyleClass().addAll("sidebar", "dimmed");
        sidebar.setPadding(new Insets(18, 12, 14, 12));
        sidebar.setMinWidth(300);
        sidebar.setPrefWidth(300);
        sidebar.setMaxWidth(300);
        sidebar.setMouseTransparent(true); // на этом экране навигация неактивна

        // If the cache is empty, the list falls back to the single build being synced, so the
        // count shows 1 instead of 0.
        List<ClientSummary> clients = app.getCachedClients();
        if (clients.isEmpty()) {
            clients = List.of(summary);
        }

        HBox listHeader = new HBox();
        listHeader.setAlignment(Pos.CENTER_LEFT);
        listHeader.setPadding(new Insets(0, 8, 12, 8));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label count = new Label(String.valueOf(clients.size()));
        count.getStyleClass().add("sidebar-count");
        listHeader.getChildren().addAll(Ui.caps("Сборки"), spacer, count);

        VBox list = new VBox(6);
        String gameDir = app.getConfig().getGameDir();
        for (ClientSummary s : clients) {
            ClientCard c = new ClientCard(s, Ui.buildState(gameDir, s, app.getInstallState()), null, null);
            list.getChildren().add(c.build());
            // Only the card whose id matches this build is selected; a build with a null id is
            // never marked.
            c.setSelected(s.getId() != null && s.getId().equals(summary.getId()));
        }

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Label version = new Label("Лаунчер v" + app.getConfig().getLauncherVersion());
        version.getStyleClass().add("text-dim");
        version.setStyle("-fx-font-size: 11px;");
        version.setPadding(new Insets(10, 8, 0, 8));

        sidebar.getChildren().addAll(listHeader, scroll, version);
        return sidebar;
    }

    private HBox buildStepper() {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        for (int i = 0; i < STEPS.length; i++) {
            // A connector goes before every step except the first, stored at i - 1.
            if (i > 0) {
                Region line = new Region();
                line.getStyleClass().add("step-line");
                line.setMinWidth(20);
                HBox.setHgrow(line, Priority.ALWAYS);
                stepLines[i - 1] = line;
                row.getChildren().add(line);
            }
            StackPane dot = new StackPane();
            dot.getStyleClass().add("step-dot");
            Label num = new Label(String.valueOf(i + 1));
            num.getStyleClass().add("step-num");
            dot.getChildren().add(num);
            stepDots[i] = dot;
            stepNums[i] = num;

            Label name = new Label(STEPS[i]);
            name.getStyleClass().add("step-name");
            name.setMinWidth(Region.USE_PREF_SIZE);
            stepNames[i] = name;

            HBox step = new HBox(8, dot, name);
            step.setAlignment(Pos.CENTER_LEFT);
            row.getChildren().add(step);
        }
        return row;
    }

    private void setStep(int active) {
        // active may be STEPS.length: launchGame passes 3, which marks all three steps and both
        // lines done, while currentStep stays clamped to 2.
        currentStep = Math.min(active, STEPS.length - 1);
        for (int i = 0; i < STEPS.length; i++) {
            // Steps before active are done, the one at active is active, and later ones have no
            // state. For example, active = 1 gives done, active, "".
            String state = i < active ? "done" : (i == active ? "active" : "");
            applyStepState(i, state);
        }
        for (int i = 0; i < stepLines.length; i++) {
            // The class is removed before the conditional add so that a line never carries "done"
            // twice and can lose it when going back to an earlier step.
            stepLines[i].getStyleClass().remove("done");
            if (i < active) {
                stepLines[i].getStyleClass().add("done");
            }
        }
    }

    private void applyStepState(int i, String state) {
        // All three state classes are cleared first, so each dot and name holds at most one state
        // at a time.
        stepDots[i].getStyleClass().removeAll("done", "active", "error");
        stepNames[i].getStyleClass().removeAll("done", "active", "error");
        if (!state.isEmpty()) {
            stepDots[i].getStyleClass().add(state);
            stepNames[i].getStyleClass().add(state);
        }
        // Пройденный шаг — галка вместо номера.
        if ("done".equals(state)) {
            // A done step shows an icon in its dot; any other state puts the saved number label
            // back, so a step can return from done to numbered.
            stepDots[i].getChildren().setAll(Ui.icon("M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z", 14));
        } else {
            stepDots[i].getChildren().setAll(stepNums[i]);
        }
    }

    private void showError(String message) {
        // The error mark goes on whichever step was active when the failure happened.
        applyStepState(currentStep, "error");
        // Each style class is removed before it is added so that repeated errors do not stack
        // duplicate classes.
        phaseLabel.getStyleClass().remove("error");
        phaseLabel.getStyleClass().add("error");
        phaseLabel.setText("ОШИБКА");
        detailLabel.getStyleClass().remove("error");
        detailLabel.getStyleClass().add("error");
        detailLabel.setText(message);
        percentLabel.setText("");
        rateLabel.setText(" ");
        fileLabel.setText("");
        // A still-indeterminate bar is set to 0 so that it stops animating and can show the error
        // style.
        if (bar.getProgress() < 0) {
            bar.setProgress(0);
        }
        if (!bar.getStyleClass().contains("error")) {
            bar.getStyleClass().add("error");
        }
        hintLabel.setText("Вернись назад и попробуй ещё раз.");
        setBackMode(true);
    }

    private void runSync() {
        try {
            // Each build syncs into its own folder under the configured game directory, named by
            // the build id.
            Path clientDir = Paths.get(app.getConfig().getGameDir()).resolve(summary.getId());
            manager = new FileSyncManager(app.getSyncApi(), clientDir);
            // Отмена могла прийти до создания менеджера.
            if (cancelling) {
                manager.cancel();
            }

            Platform.runLater(() -> {
                // If the user has already cancelled, this skips the update so the cancel texts
                // stay on screen.
                if (cancelling) return;
                setStep(STEP_CHECK);
                phaseLabel.setText("ПРОВЕРКА ФАЙЛОВ");
                detailLabel.setText("Сверяем сборку с сервером…");
            });
            manager.sync(summary.getId(), this::queueProgress);
            // The sync can return normally after a cancel, so the flag is checked here to keep the
            // cancelled build from being recorded as synced or launched.
            if (cancelling) {
                throw new CancellationException();
            }
            // The index hash is recorded only after a complete, uncancelled sync.
            app.getInstallState().recordSynced(summary.getId(), summary.getIndexHash());

            Platform.runLater(() -> {
                // false keeps the button disabled during the launch; launchGame or showError
                // enables it later.
                setBackMode(false);
                setStep(STEP_LAUNCH);
                bar.setProgress(1);
                percentLabel.setText("100%");
                phaseLabel.setText("ЗАПУСК ИГРЫ");
                detailLabel.setText("Запускаем Minecraft…");
                rateLabel.setText(" ");
                fileLabel.setText("");
            });
            // launchGame runs on this sync thread inside this try block, so a RuntimeException it
            // throws is handled by the catch below.
            launchGame();
        } catch (CancellationException e) {
            // Отмена: тихо возвращаемся к выбору сборки, без ошибки.
            Platform.runLater(app::showClientSelect);
        } catch (UnauthorizedException e) {
            Platform.runLater(app::sessionExpired);
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The interrupt and manager cancel from cancel() can surface as these exceptions, so
            // during a cancel they lead back to client selection instead of an error. Any other
            // failure, such as a build without an id, shows the error and the back button.
            if (cancelling) {
                Platform.runLater(app::showClientSelect);
            } else {
                Platform.runLater(() -> showError(
                        e.getMessage() != null ? e.getMessage() : "Не удалось синхронизировать файлы"));
            }
        }
    }

    /**
     * Called on the sync thread. The snapshot is stored first and a repaint is queued only if none
     * is pending. The flag is cleared before the snapshot is read, so a snapshot stored after that
     * point queues a fresh repaint and is not lost.
     */
    private void queueProgress(int doneFiles, int totalFiles, long doneBytes, long totalBytes, String file) {
        pending.set(new Snapshot(doneFiles, totalFiles, doneBytes, totalBytes, file));
        if (repaintQueued.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                repaintQueued.set(false);
                Snapshot s = pending.get();
                // Progress that arrives after a cancel is dropped so it does not overwrite the
                // cancel texts.
                if (s != null && !cancelling) {
                    onProgress(s.doneFiles(), s.totalFiles(), s.doneBytes(), s.totalBytes(), s.file());
                }
            });
        }
    }

    private void onProgress(int done, int total, long doneBytes, long totalBytes, String file) {
        // The first progress paint switches the stepper from check to download; later paints skip
        // this branch.
        if (currentStep != STEP_DOWNLOAD) {
            setStep(STEP_DOWNLOAD);
            phaseLabel.setText("ЗАГРУЗКА ФАЙЛОВ");
        }
        // A total of zero files means nothing needed syncing, which shows as complete.
        if (total <= 0) {
            bar.setProgress(1);
            percentLabel.setText("100%");
            detailLabel.setText("Все файлы актуальны");
            return;
        }
        // Byte progress is preferred and capped at the total. For example, 30 MiB done of 120 MiB
        // gives 0.25, shown as "25%". Without byte totals it falls back to a file count, so 3 of 4
        // files gives 75%.
        long bytes = totalBytes > 0 ? Math.min(doneBytes, totalBytes) : 0L;
        double progress = totalBytes > 0
                ? (double) bytes / totalBytes
                : (double) done / total;
        // Once every file is counted, the bar is forced to full even if the byte count lags
        // behind.
        if (done >= total) {
            progress = 1.0;
        }
        bar.setProgress(progress);
        percentLabel.setText((int) (progress * 100) + "%");

        String detail = done + " из " + total + " файлов";
        if (totalBytes > 0) {
            detail += "  ·  " + mb(bytes) + " / " + mb(totalBytes) + " МБ";
        }
        detailLabel.setText(detail);
        // The current file name is hidden once all files are done.
        fileLabel.setText(file != null && done < total ? file : "");

        long now = System.nanoTime();
        // The first call only takes a baseline. After that, a new sample is taken only when at
        // least 0.5 s have passed, which smooths out jitter from very frequent callbacks.
        if (lastSampleNanos == 0) {
            lastSampleNanos = now;
            lastSampleBytes = bytes;
        } else {
            double dt = (now - lastSampleNanos) / 1e9;
            if (dt >= 0.5) {
                double inst = (bytes - lastSampleBytes) / dt;
                // Exponential smoothing that gives the new reading a weight of 0.3. For example, 2
                // MiB/s before and a new reading of 4 MiB/s give 2.6 MiB/s.
                speedBps = speedBps == 0 ? inst : speedBps * 0.7 + inst * 0.3;
                lastSampleNanos = now;
                lastSampleBytes = bytes;
            }
        }
        if (speedBps > 0 && totalBytes > 0 && done < total) {
            // The remaining bytes divided by the speed give the ETA in seconds. For example, 300
            // MiB left at 2 MiB/s is 150 s, shown as "2:30".
            long etaSec = Math.round((totalBytes - bytes) / speedBps);
            rateLabel.setText(String.format("%.1f МБ/с  ·  осталось ~%d:%02d",
                    speedBps / (1024.0 * 1024.0), etaSec / 60, etaSec % 60));
        } else if (done >= total) {
            rateLabel.setText(" ");
        }
    }

    private static String mb(long bytes) {
        double v = bytes / (1024.0 * 1024.0);
        // Values of 100 MiB or more are shown without decimals, so 150.4 becomes "150" and 42.37
        // becomes "42.4". The decimal separator follows the default locale.
        return v >= 100 ? String.format("%.0f", v) : String.format("%.1f", v);
    }

    /**
     * Runs on the sync thread, so every screen change inside it goes through Platform.runLater.
     */
    private void launchGame() {
        // Without a stored session the game is not started and the app moves to its
        // expired-session handling.
        if (!app.getStorage().hasSession()) {
            Platform.runLater(app::sessionExpired);
            return;
        }
        Path clientDir = Paths.get(app.getConfig().getGameDir()).resolve(summary.getId());
        // Trailing slashes are stripped so the joined URL has a single slash: a base ending in
        // "//" gets "/authlib/" added after the bare host path.
        String base = app.getApiClient().getBaseUrl().replaceAll("/+$", "");
        String authlibUrl = base + "/authlib/";

        GameLauncher launcher = new GameLauncher(clientDir, authlibUrl, base);
        try {
            // The full profile is fetched just before launch; an UnauthorizedException here is
            // routed to session expiry by the catch below.
            ClientProfile fullProfile = app.getClientApi().getClient(summary.getId());
            Process process = launcher.launch(fullProfile,
                    app.getStorage().getUsername(),
                    app.getStorage().getUuid().toString(),
                    app.getStorage().getToken(),
                    app.getConfig().getMinMemoryMb(),
                    app.getConfig().getMaxMemoryMb(),
                    app.getConfig().isFullscreenByDefault());
            // With close-on-launch set, the FX platform exits straight away, so no success state
            // or exit watcher is set up.
            if (app.getConfig().isCloseOnLaunch()) {
                Platform.runLater(Platform::exit);
                return;
            }
            Platform.runLater(() -> {
                // Passing the step count marks every step and connector done; setStep keeps
                // currentStep in range.
                setStep(STEPS.length);
                phaseLabel.getStyleClass().remove("success");
                phaseLabel.getStyleClass().add("success");
                phaseLabel.setText("ИГРА ЗАПУЩЕНА");
                detailLabel.setText("Удачной игры!");
                hintLabel.setText("Лаунчер можно закрыть.");
                percentLabel.getStyleClass().remove("success");
                percentLabel.getStyleClass().add("success");
                setBackMode(true);
            });

            // Наблюдение за процессом игры в фоновом виртуальном потоке.
            Thread.ofVirtual().start(() -> {
                try {
                    int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        // The report is read on the watcher thread so the file I/O stays off the
                        // FX thread.
                        String crashInfo = readLatestCrashReport(clientDir);
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Ошибка запуска");
                            alert.setHeaderText("Игра упала (код " + exitCode + ")");

                            TextArea ta = new TextArea(crashInfo);
                            ta.setEditable(false);
                            ta.setWrapText(false);
                            ta.setPrefSize(700, 300);
                            alert.getDialogPane().setExpandableContent(ta);
                            // The text area is expanded from the start so the crash text is
                            // visible without an extra click.
                            alert.getDialogPane().setExpanded(true);
                            alert.showAndWait();
                        });
                    }
                } catch (InterruptedException ignored) {}
            });

        } catch (UnauthorizedException e) {
            Platform.runLater(app::sessionExpired);
        } catch (IOException | InterruptedException e) {
            Platform.runLater(() -> {
                showError("Ошибка запуска: " + e.getMessage());
                new Alert(Alert.AlertType.ERROR, "Ошибка запуска:\n" + e.getMessage()).showAndWait();
            });
        }
    }

    /**
     * Turns each I/O failure it catches into message text instead of throwing, so the crash dialog
     * gets a string to show in those cases.
     */
    private String readLatestCrashReport(Path clientDir) {
        try {
            Path crashDir = clientDir.resolve("crash-reports");
            if (!Files.isDirectory(crashDir)) {
                return "Crash-report не найден.\nПроверь консоль лаунчера для деталей.";
            }
            try (Stream<Path> stream = Files.list(crashDir)) {
                return stream
                        .filter(p -> p.getFileName().toString().endsWith(".txt"))
                        .max(Comparator.comparingLong(p -> {
                            try {
                                return Files.getLastModifiedTime(p).toMillis();
                            } catch (IOException e) {
                                // A file whose modification time cannot be read counts as 0, so it
                                // only wins when no other .txt file has a readable time.
                                return 0L;
                            }
                        }))
                        .map(p -> {
                            try {
                                // Обрезаем crash-report до 3000 символов
                                String content = Files.readString(p);
                                // Reports longer than 3000 characters are cut to their first 3000
                                // and marked as truncated.
                                return content.length() > 3000
                                        ? content.substring(0, 3000) + "\n... (обрезано)"
                                        : content;
                            } catch (IOException e) {
                                return "Не удалось прочитать crash-report: " + e.getMessage();
                            }
                        })
                        .orElse("Crash-report не найден.\nПроверь консоль лаунчера.");
            }
        } catch (IOException e) {
            return "Ошибка чтения crash-reports: " + e.getMessage();
        }
    }
}
