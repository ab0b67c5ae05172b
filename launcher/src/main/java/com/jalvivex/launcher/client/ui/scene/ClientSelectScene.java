/*
 * Builds the launcher's main JavaFX screen: a fixed-width sidebar of builds, a central panel for
 * the selected build, and a settings modal stacked above both in one StackPane. build() assembles
 * the layout and starts loadClients on a virtual thread. loadClients fetches the list over the
 * network and hands the results to the FX thread through Platform.runLater, where one ClientCard
 * is created per build and select is called for the initial one. select is the point where the
 * current build is recorded in App, cards are re-highlighted, the central panel is rebuilt and the
 * role displays are refilled. The modal is built once by buildSettingsOverlay, which replaces the
 * openSettings callback. Its Save handler writes ClientConfig and re-runs select, so the action
 * bar reflects the new settings.
 */
package com.jalvivex.launcher.client.ui.scene;

import com.jalvivex.launcher.client.api.UnauthorizedException;
import com.jalvivex.launcher.client.config.ClientConfig;
import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.client.ui.component.AppHeader;
import com.jalvivex.launcher.client.ui.component.BuildBanner;
import com.jalvivex.launcher.client.ui.component.ClientCard;
import com.jalvivex.launcher.client.ui.component.Roles;
import com.jalvivex.launcher.client.ui.component.Ui;
import com.jalvivex.launcher.client.util.SystemInfo;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.protocol.request.RefreshRequest;
import com.jalvivex.launcher.common.protocol.response.ClientListResponse;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Popup;

/**
 * Главный экран лаунчера: шапка, список сборок слева, выбранная сборка с
 * баннером и статистикой, панель действий со статусом, кнопкой памяти и кнопкой
 * ИГРАТЬ. Отсюда выбранную сборку отправляют на скачивание и запуск.
 */
public class ClientSelectScene {

    /**
     * Shared application object: config, API clients, storage, cached builds, roles and the
     * showDownload and sessionExpired transitions are all reached through it.
     */
    private final App app;
    /**
     * One card per loaded build, in the order the server returned them. loadClients clears and
     * refills it, and select walks it to move the highlight.
     */
    private final List<ClientCard> cards = new ArrayList<>();
    /**
     * The central container's children are always replaced as a whole with setAll: the loading
     * state, the empty or error state, or the result of buildMain.
     */
    private StackPane mainHolder;
    /**
     * Last build passed to select. It is null until a non-empty list has loaded, and the Save
     * handler only rebuilds the panel when it is set.
     */
    private ClientSummary selected;
    /**
     * Each buildActionBar call creates this button again, so the field points at the button in the
     * action bar currently shown. refreshRamButton does nothing while it is null.
     */
    private Button ramButton;
    /** Шапка окна; роль игрока в ней обновляется в {@link #refreshRoles()}. */
    private HBox header;
    /** Чипы ролей во вкладке аккаунта — обновляются при выборе сборки. */
    private HBox accountRoleChips;
    /** Серверы с ролями игрока — обновляются при выборе сборки. */
    private VBox accountServers;
    /** Открывает модал настроек на вкладке по индексу (0 = JAVA). Заполняется в {@link #buildSettingsOverlay()}. */
    private IntConsumer openSettings = tab -> {};

    /** Ширина sidebar списка сборок. */
    private static final double SIDEBAR_W = 300;

    /**
     * Only stores app; no nodes exist until build() is called.
     */
    public ClientSelectScene(App app) {
        this.app = app;
    }

    /**
     * Creates every node and starts the loading thread, so it must run on the FX application
     * thread. It returns before the builds arrive.
     */
    public Scene build() {
        StackPane rootStack = new StackPane();
        // Puts the App.OWN_BRAND key with Boolean.TRUE into the root stack's properties map.
        rootStack.getProperties().put(App.OWN_BRAND, Boolean.TRUE);

        BorderPane root = new BorderPane();
        root.getStyleClass().add("main-root");

        // The settings action calls openSettings when clicked, not when the header is built. By
        // the time a click can arrive, buildSettingsOverlay, called later in this method, has
        // already replaced the no-op default.
        header = AppHeader.build(app, this::showProfilePopup, () -> openSettings.accept(0));
        root.setTop(header);

        // левый sidebar со списком сборок
        VBox sidebar = new VBox(0);
        sidebar.getStyleClass().add("sidebar");
        sidebar.setPadding(new Insets(18, 12, 14, 12));
        // Min, pref and max are all SIDEBAR_W, so the sidebar keeps a fixed 300px width while the
        // window resizes.
        sidebar.setMinWidth(SIDEBAR_W);
        sidebar.setPrefWidth(SIDEBAR_W);
        sidebar.setMaxWidth(SIDEBAR_W);

        // заголовок списка: «Сборки» + счётчик
        HBox listHeader = new HBox();
        listHeader.setAlignment(Pos.CENTER_LEFT);
        listHeader.setPadding(new Insets(0, 8, 12, 8));
        Region lhSpacer = new Region();
        HBox.setHgrow(lhSpacer, Priority.ALWAYS);
        // Starts empty and receives the number of builds only when loading returns a non-empty
        // list.
        Label countLabel = new Label("");
        countLabel.getStyleClass().add("sidebar-count");
        listHeader.getChildren().addAll(Ui.caps("Сборки"), lhSpacer, countLabel);

        VBox list = new VBox(6);
        Label placeholder = new Label("Загрузка…");
        placeholder.getStyleClass().add("list-placeholder");
        // The placeholder stays until loadClients clears the list, on success or on error.
        list.getChildren().add(placeholder);

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // The scroll pane takes all the height left between the list header and the version label.
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // версия лаунчера внизу sidebar — приглушённый 11px текст
        Label version = new Label("Лаунчер v" + app.getConfig().getLauncherVersion());
        version.getStyleClass().add("text-dim");
        version.setStyle("-fx-font-size: 11px;");
        version.setPadding(new Insets(10, 8, 0, 8));
        sidebar.getChildren().addAll(listHeader, scroll, version);

        // центральная область: контент выбранной сборки
        mainHolder = new StackPane();
        mainHolder.setPadding(new Insets(22, 24, 22, 24));
        // A non-error empty state is shown until loadClients replaces it.
        mainHolder.getChildren().add(emptyState("Загрузка сборок…", false));

        root.setLeft(sidebar);
        root.setCenter(mainHolder);

        // The overlay is built once and layered above root. Hidden and unmanaged, it neither draws
        // nor takes layout space until openSettings sets both flags back to true.
        StackPane overlay = buildSettingsOverlay();
        overlay.setVisible(false);
        overlay.setManaged(false);

        rootStack.getChildren().addAll(root, overlay);

        // The network request runs on a virtual thread so the FX thread stays responsive. Every
        // node change it triggers goes through Platform.runLater inside loadClients.
        Thread.ofVirtual().start(() -> loadClients(list, countLabel));

        return Ui.scene(rootStack);
    }

    /**
     * Stores the build and writes its id to app, which lets a later load pick it as the initial
     * build. It then moves the card highlight, rebuilds the central panel and refreshes the role
     * blocks.
     */
    private void select(ClientSummary s) {
        selected = s;
        app.setSelectedClientId(s.getId());
        for (ClientCard c : cards) {
            // Compared by reference: each card received the same ClientSummary object from the
            // loaded list. Only the card built for s is marked selected; a different object with
            // the same id would not match.
            c.setSelected(c.getProfile() == s);
        }
        // The whole panel is rebuilt, including the action bar and ramButton. This is how a Save
        // picks up a new game folder or memory value.
        mainHolder.getChildren().setAll(buildMain(s));
        // Runs after setSelectedClientId, so the Roles helpers, which receive app, see the newly
        // selected build id.
        refreshRoles();
    }

    /** Пересобирает блок ролей в шапке, в карточке аккаунта и список серверов для текущей сборки. */
    private void refreshRoles() {
        // The header exists once build() has run. The two account blocks are null until
        // buildAccountTabContent creates them, so they are only refilled when they exist.
        AppHeader.refreshRole(header, app);
        if (accountRoleChips != null) {
            Roles.fillChips(accountRoleChips, app);
        }
        if (accountServers != null) {
            Roles.fillServers(accountServers, app);
        }
    }

    /**
     * Records the build id and passes the build to app.showDownload. It does not call select, so
     * the highlighted card and the central panel are left unchanged.
     */
    private void play(ClientSummary s) {
        app.setSelectedClientId(s.getId());
        app.showDownload(s);
    }

    /**
     * Stacks the banner, an optional description, an optional stats row, a flexible spacer and the
     * action bar. A stat tile is only added for a known value: a null version, or a count, size or
     * Java version of zero or below, is skipped, and an empty stats row is not added at all.
     */
    private Node buildMain(ClientSummary s) {
        VBox main = new VBox(16);
        StackPane banner = BuildBanner.build(
                s, 232, false, app.getApiClient().getBaseUrl());

        HBox stats = new HBox(10);
        if (s.getVersion() != null) {
            stats.getChildren().add(statTile("Версия", s.getVersion()));
        }
        if (s.getFileCount() > 0) {
            // "%,d" groups digits with the default locale's separator, and commas are then turned
            // into spaces. For example, 12345 becomes "12,345" and then "12 345". With a locale
            // whose separator is not a comma, the replace changes nothing.
            stats.getChildren().add(statTile("Файлов", String.format("%,d", s.getFileCount()).replace(',', ' ')));
        }
        if (s.getTotalSize() > 0) {
            stats.getChildren().add(statTile("Размер", Ui.formatSize(s.getTotalSize())));
        }
        if (s.getJavaVersion() > 0) {
            stats.getChildren().add(statTile("Java", String.valueOf(s.getJavaVersion())));
        }

        main.getChildren().add(banner);

        // описание: переводы строк и лишние пробелы схлопываются, длинный текст режется с «…»
        if (s.getDescription() != null && !s.getDescription().isBlank()) {
            // Trims the text and folds every whitespace run into one space. For example, "
            // Big\n\n  modpack " becomes "Big modpack".
            String text = s.getDescription().strip().replaceAll("\\s+", " ");
            // JavaFX не умеет ограничивать число строк метки, поэтому режем по символам
            if (text.length() > 160) {
                // Text longer than 160 characters keeps its first 157, drops trailing spaces and
                // gains "…". A 200-character description therefore shows at most 158 characters.
                text = text.substring(0, 157).stripTrailing() + "…";
            }
            Label desc = new Label(text);
            desc.getStyleClass().add("description");
            desc.setWrapText(true);
            // метка не сжимается ниже своей предпочтительной высоты
            desc.setMinHeight(Region.USE_PREF_SIZE);
            main.getChildren().add(desc);
        }
        if (!stats.getChildren().isEmpty()) {
            main.getChildren().add(stats);
        }

        // The always-growing spacer takes the free height, which pins the action bar to the bottom
        // of the panel.
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);
        main.getChildren().addAll(grow, buildActionBar(s));
        return main;
    }

    /** Плитка статистики: подпись и значение. */
    private VBox statTile(String label, String value) {
        VBox tile = new VBox();
        tile.getStyleClass().add("stat-tile");
        tile.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(tile, Priority.ALWAYS);
        Label l = new Label(label.toUpperCase());
        l.getStyleClass().add("stat-label");
        Label v = new Label(value);
        v.getStyleClass().add("stat-value");
        tile.getChildren().addAll(l, v);
        return tile;
    }

    /**
     * The status comes from Ui.buildState for the configured game folder and the app's install
     * state at build time. It only changes when select rebuilds the panel.
     */
    private HBox buildActionBar(ClientSummary s) {
        HBox bar = new HBox();
        bar.getStyleClass().addAll("glass-flat", "action-bar");

        Ui.BuildState state = Ui.buildState(app.getConfig().getGameDir(), s, app.getInstallState());
        boolean installed = state == Ui.BuildState.INSTALLED;
        // значок статуса: галочка для установленной сборки, иначе стрелка загрузки
        StackPane badge = new StackPane(Ui.icon(installed
                ? "M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z"
                : "M5 20h14v-2H5v2zM19 9h-4V3H9v6H5l7 7 7-7z", 18));
        badge.getStyleClass().addAll("status-badge", installed ? "teal" : "violet");

        VBox text = new VBox(2);
        text.setAlignment(Pos.CENTER_LEFT);
        // на узких окнах статус-блок режется, а не выталкивает кнопку «ИГРАТЬ» за правый край
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        // A switch expression over the enum with no default must cover every constant. Adding a
        // BuildState value stops this and the next switch from compiling until a case is added.
        Label title = new Label(switch (state) {
            case INSTALLED -> "Готово к запуску";
            case UPDATE -> "Доступно обновление";
            case NOT_INSTALLED -> "Сборка не скачана";
        });
        title.getStyleClass().add("status-title");
        Label sub = new Label(switch (state) {
            case INSTALLED -> "Файлы будут проверены перед стартом";
            case UPDATE -> "Изменённые файлы загрузятся при запуске";
            // When the size is unknown (zero or below), a generic message replaces the size.
            case NOT_INSTALLED -> s.getTotalSize() > 0
                    ? "При запуске загрузится " + Ui.formatSize(s.getTotalSize())
                    : "Файлы скачаются при запуске";
        });
        sub.getStyleClass().add("status-sub");
        text.getChildren().addAll(title, sub);

        // RAM-кнопка: иконка + «ОЗУ · N ГБ».
        // Открывает модал настроек с активной вкладкой JAVA.
        ramButton = new Button();
        ramButton.getStyleClass().addAll("ghost-button", "tall");
        ramButton.setGraphic(Ui.icon(
                "M15 9H9v6h6V9zm-2 4h-2v-2h2v2zm8-2V9h-2V7a2 2 0 0 0-2-2h-2V3h-2v2h-2V3H9v2H7a2 2 0 0 0-2 2v2H3v2h2v2H3v2h2v2a2 2 0 0 0 2 2h2v2h2v-2h2v2h2v-2h2a2 2 0 0 0 2-2v-2h2v-2h-2v-2h2zm-4 6H7V7h10v10z",
                16));
        ramButton.setTooltip(new Tooltip("Память для игры"));
        ramButton.setOnAction(e -> openSettings.accept(0));
        // Sets the label from the saved config right away.
        refreshRamButton();

        Button playBtn = new Button("ИГРАТЬ");
        playBtn.getStyleClass().addAll("primary-button", "play");
        // With pickOnBounds false, clicks are tested against the button's visible shape rather
        // than its whole bounding rectangle.
        playBtn.setPickOnBounds(false);
        playBtn.setGraphic(Ui.icon("M8 5v14l11-7z", 18));
        // не сжимать ниже предпочтительной ширины — иначе HBox выдавит кнопку за правый край бара
        playBtn.setMinWidth(Region.USE_PREF_SIZE);
        playBtn.setOnAction(e -> play(s));

        bar.getChildren().addAll(badge, text, ramButton, playBtn);
        return bar;
    }

    /** Перерисовать подпись кнопки памяти в нижней панели: «ОЗУ · N ГБ». */
    private void refreshRamButton() {
        if (ramButton == null) return;
        // Rounds megabytes to whole gigabytes. For example, 3072 MB becomes 3 GB, and 3584 MB
        // (3.5) rounds to 4 GB.
        int gb = (int) Math.round(app.getConfig().getMaxMemoryMb() / 1024.0);
        ramButton.setText("ОЗУ  ·  " + gb + " ГБ");
    }

    /**
     * The error flag only chooses between the danger and dim style classes. The text wraps at
     * 420px under the emblem.
     */
    private Node emptyState(String text, boolean error) {
        VBox box = new VBox(14);
        box.setAlignment(Pos.CENTER);
        Label l = new Label(text);
        l.getStyleClass().add(error ? "text-danger" : "text-dim");
        l.setWrapText(true);
        l.setMaxWidth(420);
        box.getChildren().addAll(Ui.emblem(56), l);
        return box;
    }

    // --- модал настроек: вкладки JAVA / ИГРА / АККАУНТ / О ЛАУНЧЕРЕ. Открывается по требованию. ---

    private StackPane buildSettingsOverlay() {
        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("modal-scrim");
        // (обработчик закрытия по клику на подложку вешается в конце, видит `close`)

        VBox modal = new VBox(0);
        // The modal has a fixed 600×470 size; content taller than the body area scrolls inside
        // bodyScroll.
        modal.setPrefSize(600, 470);
        modal.setMaxSize(600, 470);
        modal.getStyleClass().add("modal");

        // header: title + close
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(20, 20, 16, 24));
        Label modalTitle = new Label("Настройки");
        modalTitle.getStyleClass().add("modal-title");
        Region hSpacer = new Region();
        HBox.setHgrow(hSpacer, Priority.ALWAYS);
        Button closeBtn = Ui.iconButton("M19 6.41 17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z", 14, "small");
        header.getChildren().addAll(modalTitle, hSpacer, closeBtn);

        // сегментированные вкладки
        HBox tabStrip = new HBox();
        tabStrip.getStyleClass().add("seg-tabs");
        VBox.setMargin(tabStrip, new Insets(0, 24, 16, 24));
        // The array order defines the tab indexes used by tabContents and openSettings. Index 0 is
        // JAVA, which is what the header and RAM buttons request.
        String[] tabs = {"JAVA", "ИГРА", "АККАУНТ", "О ЛАУНЧЕРЕ"};
        Label[] tabLabels = new Label[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            Label tab = new Label(tabs[i]);
            tab.getStyleClass().add("seg-tab");
            tab.setPickOnBounds(false);
            tab.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(tab, Priority.ALWAYS);
            // The first tab starts active, matching tabBody, which is filled with tabContents[0]
            // further down.
            if (i == 0) tab.getStyleClass().add("active");
            tabLabels[i] = tab;
            tabStrip.getChildren().add(tab);
        }

        // ===== Tab 0: JAVA / Memory =====
        long totalRamMb = SystemInfo.totalRamMb();
        // Integer division floors the value, and the result is at least 1. For example, 16000 MB
        // gives 15 GB, and anything under 1024 MB gives 1.
        int totalGb = (int) Math.max(1L, totalRamMb / 1024L);
        int minGb = 2;
        // maxGb is never below minGb, so the slider range cannot be inverted even when the
        // recommended maximum is under 2.
        int maxGb = Math.max(minGb, SystemInfo.recommendedMaxSliderGb(totalRamMb));

        int currentMax = app.getConfig().getMaxMemoryMb();
        // Rounds the saved maximum to gigabytes and clamps it into [minGb, maxGb]. For example, a
        // saved 1024 MB becomes 2, and with maxGb 12 a saved 20480 MB becomes 12. Save writes the
        // slider value, so the clamped value is stored even if the slider was never moved.
        int initGb = Math.max(minGb, Math.min(maxGb, (int) Math.round(currentMax / 1024.0)));

        HBox memHeader = new HBox();
        memHeader.setAlignment(Pos.CENTER_LEFT);
        VBox memText = new VBox(4);
        Label sysRam = new Label("Система: " + totalGb + " ГБ  ·  параметр -Xmx");
        sysRam.getStyleClass().add("settings-sub");
        memText.getChildren().addAll(Ui.caps("Выделение памяти"), sysRam);
        Region memSpacer = new Region();
        HBox.setHgrow(memSpacer, Priority.ALWAYS);
        Label bigValue = new Label(initGb + " ГБ");
        bigValue.getStyleClass().add("ram-value");
        memHeader.getChildren().addAll(memText, memSpacer, bigValue);

        // snapToTicks with a major unit of 1 and no minor ticks makes the slider settle on whole
        // gigabytes. The value is still read through Math.round wherever it is used.
        Slider memSlider = new Slider(minGb, maxGb, initGb);
        memSlider.setBlockIncrement(1);
        memSlider.setMajorTickUnit(1);
        memSlider.setMinorTickCount(0);
        memSlider.setSnapToTicks(true);
        memSlider.setShowTickMarks(false);          // тик-марки не показываем — только track-fill и thumb
        memSlider.setShowTickLabels(false);
        // слайдер растягивается на всю ширину зоны, чтобы track-fill шёл от левого до правого края
        // вровень с подписями тиков ниже
        memSlider.setMinWidth(0);
        memSlider.setMaxWidth(Double.MAX_VALUE);
        memSlider.getStyleClass().add("sh-slider");

        // своя дорожка под слайдером: фон и заполнение высотой 8px, слайдер лежит поверх
        Region trackBg = new Region();
        trackBg.setMinHeight(8);
        trackBg.setPrefHeight(8);
        trackBg.setMaxHeight(8);
        // без maxWidth StackPane не растянет Region на всю ширину
        trackBg.setMaxWidth(Double.MAX_VALUE);
        trackBg.getStyleClass().add("track-bg");
        Region trackFill = new Region();
        trackFill.setMinHeight(8);
        trackFill.setPrefHeight(8);
        trackFill.setMaxHeight(8);
        trackFill.setMinWidth(0);
        trackFill.getStyleClass().add("track-fill");
        StackPane sliderStack = new StackPane(trackBg, trackFill, memSlider);
        sliderStack.setMaxWidth(Double.MAX_VALUE);
        StackPane.setAlignment(trackBg, Pos.CENTER);
        StackPane.setAlignment(trackFill, Pos.CENTER_LEFT);
        StackPane.setAlignment(memSlider, Pos.CENTER);
        // ширина заполнения = ширина слайдера * (value - min) / (max - min); maxWidth повторяет prefWidth
        trackFill.prefWidthProperty().bind(memSlider.widthProperty()
                 .multiply(memSlider.valueProperty().subtract(minGb)
                         .divide(Math.max(1, maxGb - minGb))));
        // Without this cap, the StackPane would stretch the resizable fill up to the full width.
        trackFill.maxWidthProperty().bind(trackFill.prefWidthProperty());

        // подписи тиков каждые 2 ГБ плюс максимум, разнесены распорками по всей ширине;
        // подпись текущего значения подсвечивается в update
        List<Integer> tickList = new ArrayList<>();
        // Adds a tick every 2 GB starting at minGb, then the maximum if it was not reached. For
        // example, min 2 and max 11 give 2, 4, 6, 8, 10, 11, while max 12 gives 2 to 12 with
        // nothing appended.
        for (int g = minGb; g <= maxGb; g += 2) tickList.add(g);
        if (tickList.isEmpty() || tickList.get(tickList.size() - 1) != maxGb) tickList.add(maxGb);
        int[] tickVals = tickList.stream().mapToInt(Integer::intValue).toArray();
        Label[] tickLabels = new Label[tickVals.length];
        HBox tickRow = new HBox();
        tickRow.setMaxWidth(Double.MAX_VALUE);
        for (int i = 0; i < tickVals.length; i++) {
            // Equal growing spacers go only between labels, so the first label sits at the left
            // edge, the last at the right edge, and the rest are evenly spread.
            if (i > 0) {
                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                tickRow.getChildren().add(spacer);
            }
            Label tl = new Label(tickVals[i] + " ГБ");
            tl.getStyleClass().add("tick");
            tickLabels[i] = tl;
            tickRow.getChildren().add(tl);
        }

        VBox sliderArea = new VBox(8, sliderStack, tickRow);

        // подсказка по объёму памяти и итоговые флаги -Xmx/-Xms
        HBox infoBox = new HBox();
        infoBox.getStyleClass().add("info-box");
        Label infoText = new Label();
        infoText.getStyleClass().add("info-text");
        // на узких окнах длинный текст переносим, а не выпираем за границу модалки
        infoText.setWrapText(true);
        infoText.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(infoText, Priority.ALWAYS);
        Label xmxLabel = new Label();
        xmxLabel.getStyleClass().add("xmx-label");
        // не сжимается ниже предпочтительной ширины
        xmxLabel.setMinWidth(Region.USE_PREF_SIZE);
        infoBox.getChildren().addAll(
                Ui.icon("M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 15h-2v-6h2v6zm0-8h-2V7h2v2z", 16),
                infoText, xmxLabel);

        // ===== Tab 0b: JAVA / строка Java =====
        HBox javaRow = settingCard(
                "M2 21h18v-2H2v2zM20 8h-2V5h2v3zm0-5H4v10a4 4 0 0 0 4 4h6a4 4 0 0 0 4-4v-3h2a2 2 0 0 0 2-2V5a2 2 0 0 0-2-2z",
                "Java", "Подбирается автоматически под версию сборки",
                Ui.chip("АВТО", "teal"));
        // The JAVA tab shows, top to bottom: the memory header, the slider with its ticks, the
        // hint box and the Java card.
        VBox javaContent = new VBox(14, memHeader, sliderArea, infoBox, javaRow);

        // ===== Tab 1: ИГРА (тогглы + папка игры) =====
        boolean[] closeOnLaunch = {app.getConfig().isCloseOnLaunch()};
        boolean[] fullscreen = {app.getConfig().isFullscreenByDefault()};

        HBox closeOnLaunchRow = buildToggleRow(
                "M10 17l1.4-1.4-2.6-2.6H20v-2H8.8l2.6-2.6L10 7l-5 5 5 5zM4 5h6V3H4a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h6v-2H4V5z",
                "Закрывать лаунчер при запуске игры",
                "Экономит ~200 МБ ОЗУ",
                closeOnLaunch);
        HBox fullscreenRow = buildToggleRow(
                "M19 3H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V5a2 2 0 0 0-2-2zm0 16H5V7h14v12z",
                "Полноэкранный режим по умолчанию",
                "Игра сразу откроется на весь экран",
                fullscreen);

        // Same pattern for the folder: buildGameDirBlock writes a new path here only after the
        // user confirms, and the config takes it only on Save.
        String[] gameDirState = {app.getConfig().getGameDir()};
        VBox dirBlock = buildGameDirBlock(gameDirState);
        VBox.setMargin(dirBlock, new Insets(6, 0, 0, 0));
        VBox gameContent = new VBox(10, closeOnLaunchRow, fullscreenRow, dirBlock);

        // ===== Tab 2: АККАУНТ (профиль + роли на серверах + выход) =====
        VBox accountContent = buildAccountTabContent();

        // ===== Tab 3: О ЛАУНЧЕРЕ (эмблема, название, версия, описание, копирайт) =====
        VBox aboutContent = buildAboutTabContent();

        // Indexes must match the tabs array, since selectTab uses the same idx for labels and
        // contents.
        VBox[] tabContents = {javaContent, gameContent, accountContent, aboutContent};
        // тело модала показывает контент одной активной вкладки; ScrollPane нужен, чтобы длинные
        // вкладки не обрезались при фиксированной высоте модала
        VBox tabBody = new VBox();
        tabBody.setPadding(new Insets(2, 24, 16, 24));
        tabBody.getChildren().setAll(tabContents[0]);
        ScrollPane bodyScroll = new ScrollPane(tabBody);
        bodyScroll.setFitToWidth(true);
        bodyScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        bodyScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        VBox.setVgrow(bodyScroll, Priority.ALWAYS);

        // Clears "active" from every label, marks one, swaps the body and scrolls back to the top.
        // An idx outside 0–3 throws ArrayIndexOutOfBoundsException.
        IntConsumer selectTab = idx -> {
            for (Label l : tabLabels) l.getStyleClass().remove("active");
            tabLabels[idx].getStyleClass().add("active");
            tabBody.getChildren().setAll(tabContents[idx]);
            // после переключения прокрутка возвращается к началу
            bodyScroll.setVvalue(0);
        };
        for (int i = 0; i < tabLabels.length; i++) {
            final int idx = i;
            tabLabels[i].setOnMouseClicked(e -> selectTab.accept(idx));
        }

        // footer: подсказка + «Отмена» + «Сохранить»
        HBox footer = new HBox();
        footer.getStyleClass().add("modal-footer");
        footer.setPadding(new Insets(14, 20, 18, 24));
        Label footerHint = new Label("Изменения применяются при следующем запуске");
        footerHint.getStyleClass().add("footer-hint");
        footerHint.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(footerHint, Priority.ALWAYS);
        Button cancelBtn = new Button("Отмена");
        cancelBtn.getStyleClass().add("ghost-button");
        Button saveBtn = new Button("Сохранить");
        saveBtn.getStyleClass().add("primary-button");
        saveBtn.setPickOnBounds(false);
        footer.getChildren().addAll(footerHint, cancelBtn, saveBtn);

        // Only hides the overlay. Slider and toggle values are not reset.
        Runnable close = () -> {
            overlay.setVisible(false);
            overlay.setManaged(false);
        };
        // внешнее открытие модала сразу на нужной вкладке
        openSettings = idx -> {
            selectTab.accept(idx);
            overlay.setVisible(true);
            overlay.setManaged(true);
        };
        closeBtn.setOnAction(e -> close.run());
        cancelBtn.setOnAction(e -> close.run());
        // Only a click landing directly on the scrim closes the modal. A click inside the modal
        // has the modal or one of its children as its target.
        overlay.setOnMouseClicked(e -> {
            if (e.getTarget() == overlay) close.run();
        });
        // Copies every edited value into the config and then writes it. After that it refreshes
        // the RAM label and the central panel, and finally closes the modal.
        saveBtn.setOnAction(e -> {
            int gb = (int) Math.round(memSlider.getValue());
            // For example, a slider value of 6 stores an Xmx of 6144 MB, and Xms is derived from
            // that number by ClientConfig.xmsMbForXmxMb.
            int xmxMb = gb * 1024;
            app.getConfig().setMaxMemoryMb(xmxMb);
            app.getConfig().setMinMemoryMb(ClientConfig.xmsMbForXmxMb(xmxMb));
            app.getConfig().setCloseOnLaunch(closeOnLaunch[0]);
            app.getConfig().setFullscreenByDefault(fullscreen[0]);
            app.getConfig().setGameDir(gameDirState[0]);
            try {
                // If writing fails, the new values stay in the in-memory config, so the steps
                // below still apply them.
                app.getConfig().save();
            } catch (IOException ex) {
                // The new values still apply until the launcher closes; the user is told that
                // they were not written.
                Alert error = new Alert(Alert.AlertType.ERROR,
                        "Не удалось сохранить настройки:\n" + ex.getMessage());
                error.initOwner(app.getPrimaryStage());
                error.showAndWait();
            }
            // Runs after the config setters, because refreshRamButton reads getMaxMemoryMb.
            refreshRamButton();
            // перестроить карточку выбранной сборки под новые настройки (папка игры могла смениться)
            if (selected != null) {
                // Rebuilding through select recomputes the build state against a possibly new game
                // folder.
                select(selected);
            }
            close.run();
        });

        // обновление подписей и подсказки при изменении значения слайдера
        Runnable update = () -> {
            int v = (int) Math.round(memSlider.getValue());
            bigValue.setText(v + " ГБ");
            // Xms считается той же формулой ClientConfig, что и при сохранении
            xmxLabel.setText("-Xmx" + v + "G -Xms" + ClientConfig.xmsMbForXmxMb(v * 1024) / 1024 + "G");
            // подсвечиваем подпись тика, совпадающую с текущим значением
            for (int i = 0; i < tickVals.length; i++) {
                tickLabels[i].getStyleClass().remove("active");
                // Only an exact match is highlighted. A value between ticks, such as 5 when the
                // ticks are 2, 4 and 6, highlights none.
                if (tickVals[i] == v) tickLabels[i].getStyleClass().add("active");
            }
            infoBox.getStyleClass().removeAll("low", "ok", "high");
            // Tiers: under 4 is "low", 4 to 8 inclusive is "ok", above 8 is "high". For example, 3
            // is low, 8 is ok and 9 is high. The old tier classes were removed just above, so only
            // one is ever applied.
            if (v < 4) {
                infoText.setText("Мало памяти — тяжёлые сборки могут вылетать.");
                infoBox.getStyleClass().add("low");
            } else if (v <= 8) {
                infoText.setText("Оптимально для большинства сборок.");
                infoBox.getStyleClass().add("ok");
            } else {
                infoText.setText("Много памяти — нужно только тяжёлым модпакам.");
                infoBox.getStyleClass().add("high");
            }
        };
        // Called once so the labels match the initial slider value before any change event fires.
        update.run();
        memSlider.valueProperty().addListener((obs, oldV, newV) -> update.run());

        modal.getChildren().addAll(header, tabStrip, bodyScroll, footer);
        overlay.getChildren().add(modal);
        return overlay;
    }

    /** Карточка настройки: иконка, заголовок с подписью и элемент справа. */
    private HBox settingCard(String iconPath, String title, String hint, Node trailing) {
        HBox card = new HBox();
        card.getStyleClass().add("setting-card");
        // minWidth 0 позволяет подписям сжиматься на узких окнах, не выталкивая элемент справа
        VBox labels = new VBox(2);
        labels.setMinWidth(0);
        HBox.setHgrow(labels, Priority.ALWAYS);
        Label main = new Label(title);
        main.getStyleClass().add("setting-title");
        labels.getChildren().add(main);
        if (hint != null && !hint.isEmpty()) {
            Label h = new Label(hint);
            h.getStyleClass().add("setting-hint");
            labels.getChildren().add(h);
        }
        // The icon gets the extra "setting-icon" style class.
        card.getChildren().addAll(Ui.icon(iconPath, 18, "setting-icon"), labels, trailing);
        return card;
    }

    /** Карточка-переключатель: клик по всей карточке меняет состояние. */
    private HBox buildToggleRow(String iconPath, String label, String hint, boolean[] state) {
        // переключатель 40×22: дорожка и бегунок 16px
        StackPane toggle = new StackPane();
        toggle.setMinSize(40, 22);
        toggle.setPrefSize(40, 22);
        toggle.setMaxSize(40, 22);
        Region track = new Region();
        track.setPrefSize(40, 22);
        track.setMaxSize(40, 22);
        track.getStyleClass().add("switch-track");
        Region ball = new Region();
        ball.setMinSize(16, 16);
        ball.setPrefSize(16, 16);
        ball.setMaxSize(16, 16);
        ball.getStyleClass().add("switch-thumb");
        // Removes "on" first, so repeated runs never stack duplicate classes. It then moves the
        // thumb to the side that matches the state.
        Runnable refresh = () -> {
            track.getStyleClass().remove("on");
            ball.getStyleClass().remove("on");
            if (state[0]) {
                track.getStyleClass().add("on");
                ball.getStyleClass().add("on");
                // включено: бегунок у правого края с отступом 3px
                StackPane.setAlignment(ball, Pos.CENTER_RIGHT);
                StackPane.setMargin(ball, new Insets(0, 3, 0, 0));
            } else {
                StackPane.setAlignment(ball, Pos.CENTER_LEFT);
                StackPane.setMargin(ball, new Insets(0, 0, 0, 3));
            }
        };
        refresh.run();
        toggle.getChildren().addAll(track, ball);

        HBox row = settingCard(iconPath, label, hint, toggle);
        row.setCursor(Cursor.HAND);
        // клик по любой точке карточки переключает состояние
        row.setPickOnBounds(true);
        row.setOnMouseClicked(e -> {
            state[0] = !state[0];
            refresh.run();
        });
        return row;
    }

    /** Блок папки игры: путь, кнопки «Открыть» и «Изменить», примечание. */
    private VBox buildGameDirBlock(String[] gameDirState) {
        VBox block = new VBox(8);
        // длинный путь обрезается с начала, полный виден в подсказке
        Label pathLabel = new Label(gameDirState[0]);
        pathLabel.getStyleClass().add("path-field");
        pathLabel.setMaxWidth(Double.MAX_VALUE);
        pathLabel.setMinWidth(0);
        // Trims from the start, so the end of a long path stays visible.
        pathLabel.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
        pathLabel.setTooltip(new Tooltip(gameDirState[0]));
        HBox.setHgrow(pathLabel, Priority.ALWAYS);
        Button openBtn = new Button("Открыть");
        openBtn.getStyleClass().add("ghost-button");
        openBtn.setGraphic(Ui.icon("M10 4H4a2 2 0 0 0-2 2v12a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-8l-2-2z", 14));
        openBtn.setMinWidth(Region.USE_PREF_SIZE);
        openBtn.setOnAction(e -> openGameDirInExplorer(gameDirState[0]));
        Button changeBtn = new Button("Изменить");
        changeBtn.getStyleClass().add("ghost-button");
        changeBtn.setMinWidth(Region.USE_PREF_SIZE);
        changeBtn.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Выберите папку для игры");
            File current = new File(gameDirState[0]);
            // The chooser starts in the current folder only if that path is an existing directory;
            // otherwise it uses its own default.
            if (current.isDirectory()) {
                chooser.setInitialDirectory(current);
            }
            File chosen = chooser.showDialog(app.getPrimaryStage());
            // A cancelled chooser returns null, and nothing changes.
            if (chosen == null) {
                return;
            }
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Файлы из текущей папки игры не будут перенесены.\n"
                            + "Сборки будут скачаны заново в новом расположении при следующем запуске.\n\n"
                            + "Продолжить?",
                    ButtonType.YES, ButtonType.NO);
            confirm.setHeaderText("Смена папки игры");
            confirm.initOwner(app.getPrimaryStage());
            // Only YES updates the path, label and tooltip. NO or dismissing the dialog leaves
            // them as they were.
            confirm.showAndWait().ifPresent(res -> {
                if (res == ButtonType.YES) {
                    gameDirState[0] = chosen.getAbsolutePath();
                    pathLabel.setText(gameDirState[0]);
                    pathLabel.getTooltip().setText(gameDirState[0]);
                }
            });
        });
        HBox pathRow = new HBox(8, pathLabel, openBtn, changeBtn);
        pathRow.setAlignment(Pos.CENTER_LEFT);
        Label note = new Label("При смене папки файлы не переносятся — сборки скачаются заново.");
        note.getStyleClass().add("note");
        note.setWrapText(true);
        block.getChildren().addAll(Ui.caps("Папка игры"), pathRow, note);
        return block;
    }

    /** Открыть папку игры в файловом менеджере. */
    private void openGameDirInExplorer(String path) {
        // Does nothing when the path is not an existing directory or Desktop is unsupported. An
        // IOException from open is swallowed, so the user gets no message.
        File dir = new File(path);
        if (dir.isDirectory() && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open(dir);
            } catch (IOException ignored) {
            }
        }
    }

    /** Popup с информацией об игроке (клик по иконке профиля в шапке). */
    private void showProfilePopup(Node anchor) {
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setAutoFix(true);

        VBox panel = new VBox(14);
        panel.setPadding(new Insets(18, 20, 18, 20));
        panel.setMinWidth(300);
        panel.setMaxWidth(320);
        panel.getStyleClass().addAll("root", "profile-popup");
        // A Popup has its own scene, which does not inherit the owner scene's stylesheets, so the
        // panel loads launcher.css itself and takes the "root" class.
        panel.getStylesheets().add(getClass().getResource("/css/launcher.css").toExternalForm());
        // The compact variant is used here, so these role chips are not stored in accountRoleChips
        // and are never refreshed.
        panel.getChildren().add(buildProfileInfoBlock(false));

        popup.getContent().add(panel);
        // позиция: под иконкой, со сдвигом влево на ширину панели и на 8px ниже
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        popup.show(anchor.getScene().getWindow(),
                b.getMaxX() - 300, b.getMaxY() + 8);
    }

    /**
     * Блок профиля: avatar + ник + роли + UUID. Используется и в popup (компактно), и во вкладке
     * АККАУНТ (крупнее, в карточке). Принимает «large» для разных размеров аватара и отступов.
     */
    private VBox buildProfileInfoBlock(boolean large) {
        VBox container = new VBox(14);
        String username = app.getStorage().getUsername() != null ? app.getStorage().getUsername() : "?";

        HBox profileRow = new HBox(large ? 16 : 12);
        profileRow.setAlignment(Pos.CENTER_LEFT);
        // во вкладке профиль оформлен карточкой
        if (large) {
            profileRow.getStyleClass().addAll("glass-flat", "profile-card");
        }
        VBox nameBlock = new VBox(6);
        nameBlock.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(username);
        nameLabel.getStyleClass().add("profile-nick");
        HBox roleRow = new HBox();
        Roles.fillChips(roleRow, app);
        // во вкладке чипы запоминаем (обновляются при выборе сборки), в popup — одноразовые
        if (large) {
            // The large variant is built only by buildAccountTabContent, once per modal, and
            // stored so refreshRoles can refill it.
            accountRoleChips = roleRow;
        }
        nameBlock.getChildren().addAll(nameLabel, roleRow);
        profileRow.getChildren().addAll(Ui.avatar(username, large ? 64 : 44), nameBlock);

        // UUID: поле и кнопка копирования
        String uuid = app.getStorage().getUuid() != null ? app.getStorage().getUuid().toString() : "—";
        Label uuidVal = new Label(uuid);
        uuidVal.getStyleClass().add("uuid-field");
        uuidVal.setMaxWidth(Double.MAX_VALUE);
        uuidVal.setMinWidth(0);
        HBox.setHgrow(uuidVal, Priority.ALWAYS);
        Button copyBtn = Ui.iconButton("M16 1H4a2 2 0 0 0-2 2v14h2V3h12V1zm3 4H8a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h11a2 2 0 0 0 2-2V7a2 2 0 0 0-2-2zm0 16H8V7h11v14z", 14);
        copyBtn.setTooltip(new Tooltip("Скопировать UUID"));
        copyBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(uuid);
            Clipboard.getSystemClipboard().setContent(content);
            // после копирования иконка меняется на галочку
            copyBtn.setGraphic(Ui.icon("M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z", 14));
            // The check keeps "done" from being added twice. The changed icon stays for the rest
            // of this node's life.
            if (!copyBtn.getStyleClass().contains("done")) {
                copyBtn.getStyleClass().add("done");
            }
        });
        HBox uuidRow = new HBox(8, uuidVal, copyBtn);
        uuidRow.setAlignment(Pos.CENTER_LEFT);
        VBox uuidBlock = new VBox(6, Ui.caps("UUID"), uuidRow);

        container.getChildren().addAll(profileRow, uuidBlock);
        return container;
    }

    /** Таб-контент вкладки «АККАУНТ»: профиль карточкой + роли + выйти-кнопка. */
    private VBox buildAccountTabContent() {
        VBox content = buildProfileInfoBlock(true);
        // роли на серверах; обновляются в refreshRoles при выборе сборки
        accountServers = new VBox(6);
        Roles.fillServers(accountServers, app);
        content.getChildren().add(new VBox(6, Ui.caps("Роли на серверах"), accountServers));

        Button logoutBtn = new Button("Выйти из аккаунта");
        logoutBtn.getStyleClass().add("danger-button");
        logoutBtn.setGraphic(Ui.icon("M10 17l1.4-1.4-2.6-2.6H20v-2H8.8l2.6-2.6L10 7l-5 5 5 5zM4 5h6V3H4a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h6v-2H4V5z", 15));
        VBox.setMargin(logoutBtn, new Insets(6, 0, 0, 0));
        logoutBtn.setOnAction(e -> logout());
        content.getChildren().add(logoutBtn);
        return content;
    }

    /** Таб-контент вкладки «О ЛАУНЧЕРЕ». */
    private VBox buildAboutTabContent() {
        VBox content = new VBox(6);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(0, 0, 0, 0));

        StackPane emblem = Ui.emblem(64);
        VBox.setMargin(emblem, new Insets(0, 0, 8, 0));

        Label nameLabel = new Label(app.getConfig().getLauncherName().toUpperCase());
        nameLabel.getStyleClass().add("about-name");

        Label sub = new Label("MINECRAFT  ·  LAUNCHER");
        sub.getStyleClass().add("brand-sub");

        Label versionChip = Ui.chip("Версия " + app.getConfig().getLauncherVersion(), "violet");
        VBox.setMargin(versionChip, new Insets(4, 0, 4, 0));

        Label tagline = new Label(
                "Лаунчер для серверов Blockvale: синхронизация сборок, "
                        + "автообновление модов и вход через выделенный аккаунт-сервер.");
        tagline.getStyleClass().add("about-text");
        tagline.setWrapText(true);
        tagline.setMaxWidth(420);
        tagline.setAlignment(Pos.CENTER);

        // The year is read from the system clock once, when the modal is built.
        Label copyright = new Label("© " + Year.now().getValue() + " Blockvale");
        copyright.getStyleClass().add("about-copy");
        VBox.setMargin(copyright, new Insets(4, 0, 0, 0));

        content.getChildren().addAll(emblem, nameLabel, sub, versionChip, tagline, copyright);
        return content;
    }

    /**
     * Runs on the virtual thread started by build. Only the network call happens here; every node
     * change is posted to the FX thread. There are three outcomes: the list is shown, an expired
     * session goes to app.sessionExpired, or any other failure shows an error state.
     */
    private void loadClients(VBox list, Label countLabel) {
        try {
            ClientListResponse resp = app.getClientApi().getClients();
            List<ClientSummary> clients = resp.getClients();
            Platform.runLater(() -> {
                // The cache and roles are stored before the cards are built, so the refreshRoles
                // call inside select sees the new roles.
                app.setCachedClients(clients);
                app.setPlayerRoles(resp.getRoles());
                list.getChildren().clear();
                // Cleared together with the list, so select never walks stale cards.
                cards.clear();
                if (clients.isEmpty()) {
                    Label empty = new Label("Нет доступных сборок");
                    empty.getStyleClass().add("list-placeholder");
                    list.getChildren().add(empty);
                    mainHolder.getChildren().setAll(emptyState("Нет доступных сборок", false));
                    // With no builds, selected keeps its value and countLabel keeps its empty
                    // text.
                    return;
                }
                countLabel.setText(String.valueOf(clients.size()));
                String gameDir = app.getConfig().getGameDir();
                // The first build is the default. A build whose non-null id equals
                // app.getSelectedClientId() replaces it; if several match, the last one wins. For
                // example, with saved id "b" and builds a, b, c, the initial build is b.
                ClientSummary initial = clients.get(0);
                for (ClientSummary profile : clients) {
                    ClientCard card = new ClientCard(
                            profile,
                            Ui.buildState(gameDir, profile, app.getInstallState()),
                            () -> select(profile),
                            () -> play(profile));
                    cards.add(card);
                    list.getChildren().add(card.build());
                    if (profile.getId() != null && profile.getId().equals(app.getSelectedClientId())) {
                        initial = profile;
                    }
                }
                // Called once, after every card exists, so the highlight loop in select covers
                // them all.
                select(initial);
            });
        } catch (UnauthorizedException e) {
            // This catch has to stay before the general Exception catch; otherwise it would be
            // unreachable and the code would not compile.
            Platform.runLater(app::sessionExpired);
        } catch (Exception e) {
            // The message is read on the worker thread, and a null message is replaced with
            // fallback text.
            String msg = e.getMessage() != null ? e.getMessage() : "неизвестно";
            Platform.runLater(() -> {
                list.getChildren().clear();
                // On error, the sidebar list is left empty and countLabel is left unchanged.
                mainHolder.getChildren().setAll(emptyState("Ошибка загрузки: " + msg, true));
            });
        }
    }

    /**
     * Reads the refresh token on the FX thread, then posts it to the logout endpoint on a virtual
     * thread. Any failure is ignored, and app.sessionExpired always runs afterwards on the FX
     * thread.
     */
    private void logout() {
        String refreshToken = app.getStorage().getRefreshToken();
        Thread.ofVirtual().start(() -> {
            try {
                // The response is parsed as a Map and discarded; only a thrown exception would
                // matter, and that is ignored too.
                app.getApiClient().post("/api/auth/logout", new RefreshRequest(refreshToken), Map.class);
            } catch (Exception ignored) {
                // best-effort — сессия всё равно сбрасывается к логину
            }
            Platform.runLater(app::sessionExpired);
        });
    }
}
