package com.jalvivex.launcher.client.ui.component;

import com.jalvivex.launcher.client.ui.App;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Шапка экранов выбора и загрузки сборки: бренд (эмблема и имя лаунчера), ник игрока с
 * чипом роли на сервере выбранной сборки, кнопки профиля и настроек.
 */
public final class AppHeader {

    private AppHeader() {}

    /** Ключ свойства шапки, под которым лежит чип роли. */
    private static final String ROLE_CHIP = "launcher.roleChip";

    /**
     * {@code onProfile} получает кнопку профиля как якорь; при {@code null} кнопки профиля и
     * настроек не показываются.
     */
    public static HBox build(App app, Consumer<Node> onProfile, Runnable onSettings) {
        HBox header = new HBox(10);
        header.getStyleClass().add("app-header");
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10, 20, 10, 20));

        Label brand = new Label(app.getConfig().getLauncherName().toUpperCase());
        brand.getStyleClass().add("header-brand");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        String username = app.getStorage().getUsername() != null ? app.getStorage().getUsername() : "?";
        Label name = new Label(username);
        name.getStyleClass().add("header-user");
        Label role = Ui.chip("", "violet");
        header.getProperties().put(ROLE_CHIP, role);
        refreshRole(header, app);

        header.getChildren().addAll(Ui.emblem(22), brand, spacer, Ui.avatar(username, 28), name, role);

        if (onProfile != null) {
            Button profile = Ui.iconButton(
                    "M12 12a5 5 0 1 0 0-10 5 5 0 0 0 0 10zm0 2c-4.4 0-8 2.2-8 5v3h16v-3c0-2.8-3.6-5-8-5z", 16);
            profile.setTooltip(new Tooltip("Профиль"));
            profile.setOnAction(e -> onProfile.accept(profile));
            header.getChildren().add(profile);
        }
        if (onSettings != null) {
            Button settings = Ui.iconButton(
                    "M19.4 13a7.5 7.5 0 0 0 0-2l2.1-1.6-2-3.5-2.5 1a7.6 7.6 0 0 0-1.7-1L15 3h-4l-.4 2.9a7.6 7.6 0 0 0-1.7 1l-2.5-1-2 3.5L6.5 11a7.5 7.5 0 0 0 0 2l-2.1 1.6 2 3.5 2.5-1c.5.4 1.1.7 1.7 1L11 21h4l.4-2.9c.6-.3 1.2-.6 1.7-1l2.5 1 2-3.5-2.2-1.6zM13 15.5a3.5 3.5 0 1 1 0-7 3.5 3.5 0 0 1 0 7z",
                    16);
            settings.setTooltip(new Tooltip("Настройки"));
            settings.setOnAction(e -> onSettings.run());
            header.getChildren().add(settings);
        }
        return header;
    }

    /** Перерисовать роль игрока под выбранную сборку. */
    public static void refreshRole(HBox header, App app) {
        if (header == null) return;
        Object chip = header.getProperties().get(ROLE_CHIP);
        if (chip instanceof Label role) {
            role.setText(Roles.groupFor(app, app.getSelectedClientId()).toUpperCase());
        }
    }
}
