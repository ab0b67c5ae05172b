/*
 * Builds the JavaFX login screen: a branding column and a fixed-width form card placed side by
 * side in one HBox, returned as a Scene. The login button validates the input, records the
 * remember-me choice in storage, disables itself and runs authentication on a virtual thread.
 * Results come back to the FX thread through Platform.runLater, which either moves to client
 * selection or shows an error and re-enables the button. Two more background fetches reveal
 * optional password-reset and registration links and a server status pill once their data arrives.
 * The password field shares its text with a plain-text twin, and only one of the pair is visible
 * at a time.
 */
package com.jalvivex.launcher.client.ui.scene;

import com.jalvivex.launcher.client.api.HttpStatusException;
import com.jalvivex.launcher.client.api.LauncherInfoApi;
import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.client.ui.component.Ui;
import com.jalvivex.launcher.common.protocol.response.AuthResponse;

import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** The login screen: a split layout — branding left, a glass-styled form right. */
public class LoginScene {

    /**
     * Button label that both failure paths restore, so the in-progress text "ВХОЖУ…" does not stay
     * after an error.
     */
    private static final String LOGIN_TEXT = "ВОЙТИ";

    /**
     * Supplies the config, storage, auth and info APIs, and the scene switch used on a successful
     * login.
     */
    private final App app;

    public LoginScene(App app) {
        this.app = app;
    }

    /**
     * Each call creates fresh controls and starts two new background fetches, so building the
     * scene again repeats those network requests.
     */
    public Scene build() {
        HBox root = new HBox();
        root.getStyleClass().add("login-root");
        root.setAlignment(Pos.CENTER_LEFT);

        // ---------- left: branding ----------
        VBox brand = new VBox(0);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(0, 32, 0, 64));
        // ALWAYS lets the branding column take any spare width while the card keeps its fixed
        // 372-pixel width.
        HBox.setHgrow(brand, Priority.ALWAYS);

        StackPane emblem = Ui.emblem(92);

        Label brandName = new Label(app.getConfig().getLauncherName().toUpperCase());
        brandName.getStyleClass().add("login-brand");
        VBox.setMargin(brandName, new Insets(26, 0, 0, 0));

        Label brandSub = new Label("MINECRAFT  ·  LAUNCHER");
        brandSub.getStyleClass().add("brand-sub");
        VBox.setMargin(brandSub, new Insets(4, 0, 0, 0));

        Region underline = new Region();
        underline.getStyleClass().add("brand-underline");
        underline.setMinSize(72, 2);
        underline.setPrefSize(72, 2);
        underline.setMaxSize(72, 2);
        VBox.setMargin(underline, new Insets(18, 0, 0, 0));

        Label desc = new Label("Войди в аккаунт, выбери сборку и играй. "
                + "Обновления и моды подтянутся сами.");
        desc.getStyleClass().add("brand-desc");
        desc.setWrapText(true);
        desc.setMaxWidth(380);
        VBox.setMargin(desc, new Insets(20, 0, 0, 0));

        Label version = new Label("Версия " + app.getConfig().getLauncherVersion());
        version.getStyleClass().add("brand-version");
        VBox.setMargin(version, new Insets(26, 0, 0, 0));

        // Starts hidden and unmanaged so it takes no layout space until loadLoginExtras has a
        // result; hiding it without unmanaging would leave a blank gap.
        Label statusPill = new Label();
        statusPill.getStyleClass().add("chip");
        statusPill.setVisible(false);
        statusPill.setManaged(false);
        VBox.setMargin(statusPill, new Insets(22, 0, 0, 0));

        brand.getChildren().addAll(emblem, brandName, brandSub, underline, desc, statusPill, version);
        // Replaces the 26-pixel top margin set above, because setMargin overwrites the constraint;
        // the version label ends up 14 pixels below whichever node precedes it in the layout.
        VBox.setMargin(version, new Insets(14, 0, 0, 0));

        // ---------- right: login card ----------
        VBox card = new VBox(0);
        card.getStyleClass().add("glass");
        card.setPadding(new Insets(34, 32, 34, 32));
        card.setMinWidth(372);
        card.setPrefWidth(372);
        card.setMaxWidth(372);
        // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the card's maximum height is its
        // preferred height; it does not stretch to fill cardHolder, which is what lets the
        // StackPane centre it vertically.
        card.setMaxHeight(Double.NEGATIVE_INFINITY);

        Label title = new Label("Вход");
        title.getStyleClass().add("card-title");

        Label subtitle = new Label("Используй аккаунт с сайта " + app.getConfig().getLauncherName());
        subtitle.getStyleClass().add("card-subtitle");
        subtitle.setWrapText(true);
        VBox.setMargin(subtitle, new Insets(6, 0, 24, 0));

        Label loginLabel = new Label("Логин");
        loginLabel.getStyleClass().add("field-label");

        TextField loginField = new TextField();
        loginField.setPromptText("Имя персонажа");
        loginField.getStyleClass().add("with-icon");
        StackPane loginBox = withLeadingIcon(loginField,
                "M12 12a5 5 0 1 0 0-10 5 5 0 0 0 0 10zm0 2c-4.4 0-8 2.2-8 5v3h16v-3c0-2.8-3.6-5-8-5z");
        VBox.setMargin(loginBox, new Insets(7, 0, 14, 0));

        Label passLabel = new Label("Пароль");
        passLabel.getStyleClass().add("field-label");

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("••••••••••");
        passwordField.getStyleClass().add("with-action");

        // Plain-text twin of the password field, toggled by the eye button.
        TextField passwordPlain = new TextField();
        passwordPlain.setPromptText("••••••••••");
        passwordPlain.getStyleClass().add("with-action");
        // The bidirectional binding keeps both fields' text identical, so the login handler can
        // read passwordField alone whichever one is shown, and typing in either updates the other.
        passwordPlain.textProperty().bindBidirectional(passwordField.textProperty());
        passwordPlain.setVisible(false);
        passwordPlain.setManaged(false);

        Button eyeBtn = Ui.iconButton("M12 5C6 5 2 12 2 12s4 7 10 7 10-7 10-7-4-7-10-7zm0 11a4 4 0 1 1 0-8 4 4 0 0 1 0 8zm0-2a2 2 0 1 0 0-4 2 2 0 0 0 0 4z", 16, "small", "bare");
        eyeBtn.setTooltip(new Tooltip("Показать пароль"));
        // Swaps both visible and managed flags so only one field of the pair takes part in the
        // StackPane layout. Focus then moves to the newly shown field with the caret at the end;
        // after typing "abc", the caret sits at index 3 in the revealed field.
        eyeBtn.setOnAction(e -> {
            boolean show = !passwordPlain.isVisible();
            passwordPlain.setVisible(show);
            passwordPlain.setManaged(show);
            passwordField.setVisible(!show);
            passwordField.setManaged(!show);
            // Crossed-out eye path when the password is revealed.
            eyeBtn.setGraphic(Ui.icon(show
                    ? "M2.7 3.3 1.3 4.7l3.1 3.1C2.9 9.3 2 11 2 12c0 0 4 7 10 7 1.8 0 3.4-.6 4.8-1.4l2.5 2.5 1.4-1.4L2.7 3.3zM12 16a4 4 0 0 1-3.5-5.9l1.5 1.5a2 2 0 0 0 2.4 2.4l1.5 1.5c-.6.3-1.2.5-1.9.5zm0-11c-1.3 0-2.5.3-3.6.8l2.2 2.2c.5-.1.9-.1 1.4 0a4 4 0 0 1 4 4c0 .5 0 .9-.1 1.4l3 3C21.2 14.7 22 13 22 12c0 0-4-7-10-7z"
                    : "M12 5C6 5 2 12 2 12s4 7 10 7 10-7 10-7-4-7-10-7zm0 11a4 4 0 1 1 0-8 4 4 0 0 1 0 8zm0-2a2 2 0 1 0 0-4 2 2 0 0 0 0 4z",
                    16));
            eyeBtn.getTooltip().setText(show ? "Скрыть пароль" : "Показать пароль");
            TextField target = show ? passwordPlain : passwordField;
            target.requestFocus();
            target.positionCaret(target.getText().length());
        });

        // Children draw in insertion order, so the lock icon and eye button added later sit on top
        // of both fields at the left and right edges.
        StackPane passBox = new StackPane(passwordField, passwordPlain);
        Region lockIcon = Ui.icon("M6 10V8a6 6 0 1 1 12 0v2h1a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V11a1 1 0 0 1 1-1h1zm2 0h8V8a4 4 0 1 0-8 0v2z", 16, "field-icon");
        StackPane.setAlignment(lockIcon, Pos.CENTER_LEFT);
        StackPane.setMargin(lockIcon, new Insets(0, 0, 0, 15));
        StackPane.setAlignment(eyeBtn, Pos.CENTER_RIGHT);
        StackPane.setMargin(eyeBtn, new Insets(0, 8, 0, 0));
        passBox.getChildren().addAll(lockIcon, eyeBtn);
        VBox.setMargin(passBox, new Insets(7, 0, 0, 0));

        HBox errorRow = new HBox();
        errorRow.getStyleClass().add("error-box");
        errorRow.setVisible(false);
        errorRow.setManaged(false);
        Label errorLabel = new Label();
        errorLabel.getStyleClass().add("error-label");
        errorLabel.setWrapText(true);
        errorRow.getChildren().addAll(
                Ui.icon("M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 15h-2v-2h2v2zm0-4h-2V7h2v6z", 15),
                errorLabel);
        VBox.setMargin(errorRow, new Insets(14, 0, 0, 0));

        CheckBox remember = new CheckBox("Запомнить меня");
        // Mirrors the stored persistence setting; the new choice is written back only when a login
        // attempt passes validation.
        remember.setSelected(app.getStorage().isPersistent());
        remember.setFocusTraversable(false);
        // Accept clicks anywhere within the checkbox bounds.
        remember.setPickOnBounds(true);

        Region optSpacer = new Region();
        HBox.setHgrow(optSpacer, Priority.ALWAYS);
        Label forgotLink = new Label("Забыли пароль?");
        forgotLink.getStyleClass().add("link");
        forgotLink.setPickOnBounds(true);
        forgotLink.setVisible(false); // shown once the site's reset-password URL is known
        forgotLink.setManaged(false);

        HBox optionsRow = new HBox(remember, optSpacer, forgotLink);
        optionsRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(optionsRow, new Insets(14, 0, 0, 0));

        Button loginButton = new Button(LOGIN_TEXT);
        loginButton.setDefaultButton(true);
        loginButton.getStyleClass().addAll("primary-button", "big");
        loginButton.setPickOnBounds(false);
        loginButton.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(loginButton, new Insets(20, 0, 0, 0));

        Label noAccount = new Label("Нет аккаунта?");
        noAccount.getStyleClass().add("card-subtitle");
        Label registerLink = new Label("Регистрация на сайте");
        registerLink.getStyleClass().add("link");
        registerLink.setPickOnBounds(true);
        HBox registerRow = new HBox(6, noAccount, registerLink);
        registerRow.setAlignment(Pos.CENTER);
        registerRow.setVisible(false); // shown once the site's registration URL is known
        registerRow.setManaged(false);
        VBox.setMargin(registerRow, new Insets(18, 0, 0, 0));

        // Runs on the FX thread. It trims the login but not the password and rejects either one
        // when empty. For example, "  steve " becomes "steve", and a password of a single space is
        // accepted as is. The button is disabled before the worker starts, so a further click or
        // Enter cannot launch a second attempt in parallel.
        loginButton.setOnAction(e -> {
            String login = loginField.getText().trim();
            String password = passwordField.getText();
            if (login.isEmpty() || password.isEmpty()) {
                showError(errorRow, errorLabel, "Заполни все поля");
                return;
            }
            // Set before the request is made, so the flag changes even if this attempt then fails.
            app.getStorage().setPersistent(remember.isSelected());
            loginButton.setDisable(true);
            loginButton.setText("ВХОЖУ…");
            Thread.ofVirtual().start(() -> doLogin(login, password, loginButton, errorRow, errorLabel));
        });

        // Enter in either password field goes through fire(), reusing the same validation; fire()
        // does nothing while the button is disabled.
        passwordField.setOnAction(e -> loginButton.fire());
        passwordPlain.setOnAction(e -> loginButton.fire());

        card.getChildren().addAll(title, subtitle, loginLabel, loginBox, passLabel, passBox,
                optionsRow, errorRow, loginButton, registerRow);

        // Called once the card's children exist, so the callbacks only toggle the visibility of
        // nodes already in place.
        loadLoginExtras(statusPill, forgotLink, registerRow, registerLink);

        // Wrap the card so it stays vertically centred regardless of root height.
        StackPane cardHolder = new StackPane(card);
        cardHolder.setPadding(new Insets(0, 64, 0, 0));
        cardHolder.setAlignment(Pos.CENTER);

        root.getChildren().addAll(brand, cardHolder);

        // Deferred so the focus request runs on a later FX pulse, after build() has returned its
        // scene.
        Platform.runLater(loginField::requestFocus);
        return Ui.scene(root);
    }

    /**
     * Fetches the login-screen extras in the background: the site's password-reset
     * and registration links, and a server status pill. The links stay hidden on
     * any failure; an HTTP error status keeps the pill hidden, while other
     * failures show it as unavailable.
     */
    private void loadLoginExtras(Label statusPill, Label forgotLink, HBox registerRow, Label registerLink) {
        // Links and status are fetched on separate virtual threads so a slow call does not delay
        // the other; each thread touches JavaFX nodes only inside Platform.runLater.
        Thread.ofVirtual().start(() -> {
            try {
                LauncherInfoApi.Links links = app.getInfoApi().links();
                Platform.runLater(() -> {
                    // A link appears only for a non-null, non-blank URL, and its click handler
                    // captures that URL. A blank reset URL with a valid registration URL shows
                    // just the registration row.
                    if (links.resetPasswordUrl() != null && !links.resetPasswordUrl().isBlank()) {
                        forgotLink.setOnMouseClicked(clickEvent -> Ui.openInBrowser(links.resetPasswordUrl()));
                        forgotLink.setVisible(true);
                        forgotLink.setManaged(true);
                    }
                    if (links.registerUrl() != null && !links.registerUrl().isBlank()) {
                        registerLink.setOnMouseClicked(clickEvent -> Ui.openInBrowser(links.registerUrl()));
                        registerRow.setVisible(true);
                        registerRow.setManaged(true);
                    }
                });
            } catch (Exception ignored) {
                // Leave the links hidden.
            }
        });

        Thread.ofVirtual().start(() -> {
            String text;
            String variant;
            try {
                LauncherInfoApi.ServerStatus status = app.getInfoApi().serverStatus();
                // Returning here skips the runLater below, so the pill keeps its initial hidden,
                // unmanaged state.
                if (!status.configured()) return; // feature unused -- keep the pill hidden entirely
                if (status.online()) {
                    // Player counts are appended only when max is positive. With 3 players and a
                    // max of 20 the text reads "●  Сервер онлайн  ·  3 / 20"; with a max of 0 it
                    // is just "●  Сервер онлайн".
                    text = "●  Сервер онлайн"
                            + (status.max() > 0 ? "  ·  " + status.players() + " / " + status.max() : "");
                    variant = "chip-teal";
                } else {
                    text = "●  Сервер недоступен";
                    variant = "chip-grey";
                }
            } catch (HttpStatusException e) {
                return; // HTTP error status -- keep the pill hidden
            } catch (Exception e) {
                text = "●  Сервер недоступен";
                variant = "chip-grey";
            }
            // Copied into effectively final locals because text and variant are assigned in
            // several branches, and a lambda can only capture effectively final variables.
            String pillText = text;
            String pillVariant = variant;
            Platform.runLater(() -> {
                statusPill.setText(pillText);
                // Removes both variants before adding one, so the pill carries a single colour
                // class even if its classes already held one; style class lists allow duplicates.
                statusPill.getStyleClass().removeAll("chip-teal", "chip-grey");
                statusPill.getStyleClass().add(pillVariant);
                statusPill.setVisible(true);
                statusPill.setManaged(true);
            });
        });
    }

    /** Stacks a field under a decorative leading icon. */
    private static StackPane withLeadingIcon(TextField field, String iconPath) {
        // The icon is added after the field so it paints on top at the left edge, using the same
        // 15-pixel inset as the lock icon in the password box.
        Region icon = Ui.icon(iconPath, 16, "field-icon");
        StackPane box = new StackPane(field, icon);
        StackPane.setAlignment(icon, Pos.CENTER_LEFT);
        StackPane.setMargin(icon, new Insets(0, 0, 0, 15));
        return box;
    }

    /**
     * Runs on the virtual thread started by the login button and blocks on the auth call. On
     * success it writes the token, username and UUID to storage and saves before switching screens
     * on the FX thread; the button stays disabled on that path. A rejected login or a thrown error
     * shows a message and restores the button on the FX thread instead.
     */
    private void doLogin(String login, String password, Button btn, HBox errorRow, Label errorLabel) {
        try {
            AuthResponse response = app.getAuthApi().login(login, password);
            if (response.isSuccess()) {
                app.getStorage().setToken(response.getToken());
                app.getStorage().setUsername(response.getUsername());
                app.getStorage().setUuid(response.getUuid());
                app.getStorage().save();
                Platform.runLater(app::showClientSelect);
            } else {
                Platform.runLater(() -> {
                    showError(errorRow, errorLabel,
                            response.getError() != null ? response.getError() : "Дух не узнаёт тебя");
                    btn.setDisable(false);
                    btn.setText(LOGIN_TEXT);
                });
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            // A malformed reply that fails outside the JSON reader lands here too, so the button
            // never stays disabled.
            Platform.runLater(() -> {
                showError(errorRow, errorLabel, "Ошибка подключения к серверу");
                btn.setDisable(false);
                btn.setText(LOGIN_TEXT);
            });
        }
    }

    /**
     * Makes the error row visible and managed. Nothing in this class hides it again, so a message
     * stays on screen until a later error replaces it.
     */
    private void showError(HBox row, Label label, String msg) {
        label.setText(msg);
        row.setVisible(true);
        row.setManaged(true);
    }
}
