/*
 * Builds one clickable row for a build list: a letter tile, the name with a version and loader
 * line, and a status chip picked from the install state given at construction. The row node only
 * exists after build() runs, so setSelected does nothing until then. Clicks on the row are passed
 * to the two callbacks supplied at construction.
 */
package com.jalvivex.launcher.client.ui.component;

import com.jalvivex.launcher.common.model.ClientSummary;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Строка списка сборок: плашка с первой буквой названия, название + «версия · Загрузчик»,
 * справа статус — чип «Установлена», «Обновление» или «Не скачана».
 * Клик — выбрать, двойной — активировать.
 */
public class ClientCard {

    private final ClientSummary profile;
    private final Ui.BuildState state;
    private final Runnable onSelect;
    private final Runnable onActivate;
    /**
     * Stays null until build() runs. Each build() call replaces it with a new row, so setSelected
     * only affects the newest one.
     */
    private HBox row;

    public ClientCard(ClientSummary profile, Ui.BuildState state, Runnable onSelect, Runnable onActivate) {
        this.profile = profile;
        this.state = state;
        this.onSelect = onSelect;
        this.onActivate = onActivate;
    }

    public ClientSummary getProfile() {
        return profile;
    }

    public HBox build() {
        row = new HBox();
        row.getStyleClass().add("build-row");
        row.setPickOnBounds(false);

        String name = Ui.displayName(profile);
        // An empty display name shows "?". Otherwise the tile shows the first character in upper
        // case, e.g. "alpha" gives "A".
        Label tile = new Label(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        tile.getStyleClass().addAll("build-tile", Ui.loaderVariant(profile.getModloader()));

        VBox text = new VBox(2);
        text.setAlignment(Pos.CENTER_LEFT);
        // A zero minimum width lets the text column shrink below its content width when the row is
        // narrow.
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("build-name");
        String loader = profile.getModloader() != null ? Ui.capitalize(profile.getModloader()) : "Vanilla";
        Label meta = new Label((profile.getVersion() != null ? profile.getVersion() : "?")
                + "  ·  " + loader);
        meta.getStyleClass().add("build-meta");
        text.getChildren().addAll(nameLabel, meta);

        // This switch expression has no default, so every BuildState constant needs its own case
        // or the code won't compile.
        Label status = switch (state) {
            case INSTALLED -> Ui.chip("Установлена", "teal");
            case UPDATE -> Ui.chip("Обновление", "violet");
            case NOT_INSTALLED -> Ui.chip("Не скачана", "grey");
        };

        row.getChildren().addAll(tile, text, status);
        // On a double click, the first click runs onSelect, and the second runs onSelect and then
        // onActivate, so selection always comes before activation. Non-primary buttons are
        // ignored.
        row.setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (onSelect != null) onSelect.run();
            if (e.getClickCount() == 2 && onActivate != null) onActivate.run();
        });
        return row;
    }

    public void setSelected(boolean selected) {
        if (row == null) return;
        // The class is removed first, so repeated calls with true still leave only one "selected"
        // class.
        row.getStyleClass().remove("selected");
        if (selected) row.getStyleClass().add("selected");
    }
}
