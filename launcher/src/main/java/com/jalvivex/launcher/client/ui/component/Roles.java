package com.jalvivex.launcher.client.ui.component;

import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.model.PlayerRoles;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Роли игрока по серверам: чип роли на сервере текущей сборки и секция «Сервера»
 * со списком ролей по всем серверам.
 */
public final class Roles {

    private Roles() {}

    /** Роль по умолчанию — если серверной инфы нет или группа пуста. */
    public static final String DEFAULT_GROUP = "Игрок";

    // ---------------------------------------------------------------- Запросы к данным

    /**
     * Роль юзера на сервере сборки {@code buildId}; если данных нет или группа пуста —
     * {@link #DEFAULT_GROUP}.
     */
    public static String groupFor(App app, String buildId) {
        PlayerRoles r = app.getPlayerRoles();
        // A missing roles object, build id or build map all fall back to the default role.
        if (r == null || buildId == null || r.getBuilds() == null) return DEFAULT_GROUP;
        PlayerRoles.ServerRole sr = r.getBuilds().get(buildId);
        return (sr == null || sr.getGroup() == null || sr.getGroup().isBlank()) ? DEFAULT_GROUP : sr.getGroup();
    }

    /** Имя сборки по id из закэшированного списка (или {@code null}, если такой сборки нет). */
    static String buildName(App app, String buildId) {
        // A null buildId never matches, so it returns null like an unknown id does.
        for (ClientSummary s : app.getCachedClients()) {
            if (s.getId() != null && s.getId().equals(buildId)) return Ui.displayName(s);
        }
        return null;
    }

    // ---------------------------------------------------------------- Виджеты

    /**
     * Чипы ролей: роль на сервере выбранной сборки (с её именем, если сборка найдена)
     * и второй чип — роль на сайте, если она есть.
     */
    public static void fillChips(HBox row, App app) {
        // The row is cleared first, so calling this again replaces the chips instead of adding
        // more.
        row.getChildren().clear();
        row.setSpacing(6);
        row.setAlignment(Pos.CENTER_LEFT);

        String id = app.getSelectedClientId();
        String build = buildName(app, id);
        String group = groupFor(app, id);

        // The build name is appended only when the selected id matches a cached build.
        Label chip = Ui.chip(group.toUpperCase() + (build != null ? "  ·  " + build : ""), "violet");
        if (build != null) chip.setTooltip(new Tooltip("Роль на сервере сборки «" + build + "»"));
        row.getChildren().add(chip);

        PlayerRoles r = app.getPlayerRoles();
        if (r != null && r.getSiteRole() != null && !r.getSiteRole().isBlank()) {
            Label staff = Ui.chip(r.getSiteRole().toUpperCase(), "amber");
            staff.setTooltip(new Tooltip("Роль в команде Brightmoor"));
            row.getChildren().add(staff);
        }
    }

    /** Секция «Сервера»: строка на каждый сервер (точка онлайна · имя · «в игре» · роль). */
    public static void fillServers(VBox box, App app) {
        box.getChildren().clear();
        PlayerRoles r = app.getPlayerRoles();
        if (r == null || r.getServers() == null || r.getServers().isEmpty()) {
            // No roles data at all and an empty server list get different texts: the first means
            // nothing is known, the second means no server has been joined yet.
            Label none = new Label(r == null
                    ? "Роли по серверам недоступны."
                    : "Ты ещё не заходил ни на один сервер — роль появится после первого входа.");
            none.getStyleClass().add("note");
            none.setWrapText(true);
            box.getChildren().add(none);
            return;
        }
        for (PlayerRoles.ServerRole sr : r.getServers()) {
            HBox row = new HBox(10);
            row.getStyleClass().add("role-row");
            row.setAlignment(Pos.CENTER_LEFT);

            Region dot = new Region();
            dot.getStyleClass().addAll("online-dot", sr.isOnline() ? "on" : "off");

            Label server = new Label(sr.getServer());
            server.getStyleClass().add("role-server");

            // An offline server still gets an empty label, so every row keeps the same children.
            Label state = new Label(sr.isOnline() ? "в игре" : "");
            state.getStyleClass().add("role-state");

            Region grow = new Region();
            HBox.setHgrow(grow, Priority.ALWAYS);

            // A blank group falls back to the default, the same as in groupFor.
            String g = (sr.getGroup() != null && !sr.getGroup().isBlank()) ? sr.getGroup() : DEFAULT_GROUP;
            row.getChildren().addAll(dot, server, state, grow, Ui.chip(g.toUpperCase(), "violet"));
            box.getChildren().add(row);
        }
    }
}
