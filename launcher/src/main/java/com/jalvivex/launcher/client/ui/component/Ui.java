package com.jalvivex.launcher.client.ui.component;

import com.jalvivex.launcher.client.storage.InstallState;
import com.jalvivex.launcher.common.model.ClientSummary;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * Общие помощники UI: сцена со стилями, иконки из SVG-путей, чипы, эмблема, аватар,
 * форматирование и состояние установки сборки.
 */
public final class Ui {

    private Ui() {}

    /** Размер содержимого каждого экрана; App добавляет свою полосу заголовка. */
    public static final double SCENE_W = 900;
    public static final double SCENE_H = 560;

    private static final String STYLESHEET = "/css/launcher.css";

    /** Состояние сборки на диске относительно сервера. */
    public enum BuildState { INSTALLED, UPDATE, NOT_INSTALLED }

    /** Сцена экрана фиксированного размера с листом стилей лаунчера. */
    public static Scene scene(Parent root) {
        Scene scene = new Scene(root, SCENE_W, SCENE_H);
        scene.getStylesheets().add(Ui.class.getResource(STYLESHEET).toExternalForm());
        return scene;
    }

    /**
     * Иконка: SVG-путь на сетке 24×24, отмасштабированный до {@code size} и залитый цветом
     * текста (классы стиля — на самой панели).
     */
    public static Region icon(String svgPath, double size, String... styleClasses) {
        SVGPath shape = new SVGPath();
        shape.setContent(svgPath);
        shape.getStyleClass().add("icon-shape");
        shape.setScaleX(size / 24);
        shape.setScaleY(size / 24);
        StackPane icon = new StackPane(shape);
        icon.getStyleClass().add("icon");
        icon.getStyleClass().addAll(styleClasses);
        icon.setMinSize(size, size);
        icon.setPrefSize(size, size);
        icon.setMaxSize(size, size);
        return icon;
    }

    /**
     * Иконка с обводкой толщиной {@code strokeWidth} единиц сетки, чтобы тонкие фигуры
     * (полоска «свернуть») оставались видны на малом размере.
     */
    public static Region icon(String svgPath, double size, double strokeWidth) {
        Region icon = icon(svgPath, size);
        icon.getStyleClass().add("stroked");
        ((SVGPath) icon.getChildrenUnmodifiable().get(0)).setStrokeWidth(strokeWidth);
        return icon;
    }

    /** Кнопка-иконка. */
    public static Button iconButton(String svgPath, double size, String... styleClasses) {
        Button b = new Button();
        b.setGraphic(icon(svgPath, size));
        b.getStyleClass().add("icon-button");
        b.getStyleClass().addAll(styleClasses);
        return b;
    }

    /** Эмблема лаунчера: ромб-контур с ромбом-ядром (те же повёрнутые квадраты, что в баннере). */
    public static StackPane emblem(double size) {
        double outerSide = size / Math.sqrt(2);
        Rectangle outer = new Rectangle(outerSide * 0.92, outerSide * 0.92);
        outer.getStyleClass().add("emblem-outer");
        outer.setStrokeWidth(Math.max(1.5, size / 24));
        outer.setRotate(45);
        Rectangle core = new Rectangle(outerSide * 0.42, outerSide * 0.42);
        core.getStyleClass().add("emblem-core");
        core.setRotate(45);
        StackPane emblem = new StackPane(outer, core);
        emblem.getStyleClass().add("emblem");
        emblem.setMinSize(size, size);
        emblem.setPrefSize(size, size);
        emblem.setMaxSize(size, size);
        return emblem;
    }

    /** Чип: метка с классами {@code chip} и {@code chip-<variant>}. */
    public static Label chip(String text, String variant) {
        Label chip = new Label(text);
        chip.getStyleClass().addAll("chip", "chip-" + variant);
        // Чип не сжимается: рядом сжимается текст, а не статус.
        chip.setMinWidth(Region.USE_PREF_SIZE);
        return chip;
    }

    /** Мелкая подпись секции заглавными буквами. */
    public static Label caps(String text) {
        Label l = new Label(text.toUpperCase());
        l.getStyleClass().add("caps");
        return l;
    }

    /** Аватар: квадрат с первой буквой ника. */
    public static StackPane avatar(String username, double size) {
        String letter = username == null || username.isBlank() ? "?" : username.substring(0, 1).toUpperCase();
        Label l = new Label(letter);
        l.getStyleClass().add("avatar-letter");
        l.setStyle("-fx-font-size: " + Math.round(size * 0.45) + "px;");
        StackPane avatar = new StackPane(l);
        avatar.getStyleClass().add("avatar");
        avatar.setMinSize(size, size);
        avatar.setPrefSize(size, size);
        avatar.setMaxSize(size, size);
        return avatar;
    }

    /** Имя сборки, иначе её id, иначе пустая строка. */
    public static String displayName(ClientSummary s) {
        if (s.getName() != null && !s.getName().isBlank()) return s.getName();
        return s.getId() != null ? s.getId() : "";
    }

    /** Класс стиля загрузчика: имя в нижнем регистре, «vanilla» без загрузчика. */
    public static String loaderVariant(String modloader) {
        if (modloader == null || modloader.isBlank()) return "vanilla";
        return modloader.trim().toLowerCase(Locale.ROOT);
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Размер в КБ, МБ или ГБ: 512 КБ, 12.3 МБ, 1.4 ГБ. */
    public static String formatSize(long bytes) {
        double kb = bytes / 1024.0;
        if (kb < 1024) return Math.round(kb) + " КБ";
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f МБ", mb);
        return String.format("%.1f ГБ", mb / 1024.0);
    }

    /** Открыть ссылку в системном браузере, вне FX-потока; ошибки игнорируются. */
    public static void openInBrowser(String url) {
        Thread.ofVirtual().start(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(url));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * NOT_INSTALLED, если папки {@code <gameDir>/<id>} нет или полная синхронизация сборки не
     * записана; INSTALLED, если записанный хэш индекса совпадает с серверным; иначе UPDATE.
     */
    public static BuildState buildState(String gameDir, ClientSummary s, InstallState state) {
        if (s.getId() == null || !Files.isDirectory(Paths.get(gameDir).resolve(s.getId()))) {
            return BuildState.NOT_INSTALLED;
        }
        String recorded = state.syncedIndexHash(s.getId());
        if (recorded == null) return BuildState.NOT_INSTALLED;
        return recorded.equals(s.getIndexHash()) ? BuildState.INSTALLED : BuildState.UPDATE;
    }
}
