package com.jalvivex.launcher.client.ui.component;

import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.net.ServerPinger;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Баннер сборки: чипы загрузчика и версии и название сборки над вуалью поверх
 * фоновой картинки. Возвращается одним узлом {@link StackPane}, чтобы его можно
 * было и кадрировать (clip), и наложить статус-чип сервера в правый верхний угол.
 *
 * <p>Декоративная геометрия видна, пока не показана ни одна картинка.</p>
 *
 * <p>{@code profile.getBanners()} — список http(s)-URL <b>или</b> root-путей;
 * root-пути лаунчер достраивает baseUrl'ом сайта.</p>
 *
 * <p>В развёрнутом виде при нескольких картинках крутится <b>слайдшоу</b>: следующий
 * кадр проявляется поверх текущего, панель точек позволяет листать вручную.
 * Последний показанный кадр запоминается на сборку. В свёрнутом виде фон статичен.</p>
 *
 * <p>Картинки кэшируются по URL для всех сборок; следующий кадр слайдшоу
 * прогревается заранее.</p>
 */
public final class BuildBanner {

    private BuildBanner() {}

    /** Как часто слайдшоу листает картинки. */
    static final Duration SLIDE_INTERVAL = Duration.seconds(6);
    /** Длительность проявления следующего кадра поверх предыдущего. */
    static final Duration CROSSFADE = Duration.millis(800);

    /**
     * Общий кэш фоновых картинок по URL. {@code backgroundLoading = true} — загрузка
     * в фоновом потоке, UI не блокируется.
     */
    private static final java.util.Map<String, Image> IMAGE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Последний показанный кадр слайдшоу на сборку (build id → индекс) — пока лаунчер
     * открыт: при следующем появлении баннера показ продолжается с того же кадра.
     * Сбрасывается при рестарте.
     */
    private static final java.util.Map<String, Integer> LAST_SLIDE = new java.util.concurrent.ConcurrentHashMap<>();

    // ---------------------------------------------------------------- Разрешение URL (без JavaFX)

    /**
     * Приводит значение из {@code banners[]} к полному URL (или {@code null}, если
     * пусто/невалидно). Абсолютные http(s)-URL — как есть; root-пути вида
     * {@code /database/.../banner.png} — через {@code baseUrl}, причём <b>каждый сегмент пути
     * percent-кодируется</b> (в том числе кириллические имена файлов). Слеши пути остаются.
     */
    static String resolveUrl(String baseUrl, String bannerUrl) {
        if (bannerUrl == null || bannerUrl.isBlank()) return null;
        String u = bannerUrl.trim();
        String lower = u.toLowerCase();
        if (lower.startsWith("https://") || lower.startsWith("http://")) return u;
        if (baseUrl != null && u.startsWith("/")) {
            String base = baseUrl.replaceAll("/+$", "");
            StringBuilder sb = new StringBuilder(base);
            // Each segment is encoded on its own, so the slashes between them stay as they are.
            // The -1 limit keeps empty segments, so a trailing or doubled slash in the path is
            // kept too.
            for (String seg : u.substring(1).split("/", -1)) {
                // URLEncoder writes form encoding, where a space becomes "+". In a path "+" is a
                // literal plus, so it is turned into %20 ("my file.png" → "my%20file.png"). A real
                // "+" in a name was already encoded as %2B, so only spaces are affected.
                sb.append('/')
                  .append(java.net.URLEncoder.encode(seg, java.nio.charset.StandardCharsets.UTF_8)
                        .replace("+", "%20"));
            }
            return sb.toString();
        }
        return null; // относительный путь без baseUrl — разрешить нельзя
    }

    /**
     * Полные URL всех картинок баннера сборки (без дублей, в порядке API): сначала
     * массив {@code banners[]}, а если он пуст — одиночный {@code bannerUrl};
     * все значения разрешаются через {@link #resolveUrl}.
     */
    static List<String> imageUrls(ClientSummary s, String baseUrl) {
        // A non-empty banners list always wins, and bannerUrl is only the fallback. If both are
        // empty the result is empty and build() starts no slideshow.
        List<String> raw = (s.getBanners() != null && !s.getBanners().isEmpty()) ? s.getBanners()
                : (s.getBannerUrl() != null ? List.of(s.getBannerUrl()) : List.of());
        List<String> out = new ArrayList<>();
        for (String r : raw) {
            String u = resolveUrl(baseUrl, r);
            // Duplicates are dropped after resolving, so two raw values that resolve to the same
            // URL count once.
            if (u != null && !out.contains(u)) out.add(u);
        }
        return out;
    }

    // ---------------------------------------------------------------- Сборка баннера

    /**
     * Строит баннер. {@code height} — фиксированная высота, {@code compact} — компактный
     * вид (меньшие отступы, без листания и точек). {@code baseUrl} — корень сайта для
     * root-путей из {@code banners[]}. Включает слайдшоу фоновой картинки и (если задан
     * {@code serverIp}) статус-чип сервера.
     */
    public static StackPane build(ClientSummary s, double height, boolean compact, String baseUrl) {
        StackPane banner = new StackPane();
        banner.getStyleClass().addAll("banner", Ui.loaderVariant(s.getModloader()));
        if (compact) banner.getStyleClass().add("compact");
        banner.setMinHeight(height);
        banner.setPrefHeight(height);
        banner.setMaxHeight(height);
        // Скруглённые края — через clip.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(32);
        clip.setArcHeight(32);
        // The clip is bound to the banner's size, so the rounded corners follow any resize.
        clip.widthProperty().bind(banner.widthProperty());
        clip.heightProperty().bind(banner.heightProperty());
        banner.setClip(clip);

        // ----- геометрия (видна, пока фона нет)
        Pane deco = new Pane();
        deco.setMouseTransparent(true);
        deco.setMinSize(0, 0);
        // A zero preferred size keeps the rotated squares from adding to the banner's own size.
        // The StackPane still stretches this pane to fill the banner.
        deco.setPrefSize(0, 0);
        Rectangle big = new Rectangle(240, 240);
        big.getStyleClass().add("banner-deco");
        big.setRotate(45);
        Rectangle mid = new Rectangle(150, 150);
        mid.getStyleClass().add("banner-deco");
        mid.setRotate(45);
        Rectangle core = new Rectangle(56, 56);
        core.getStyleClass().add("banner-deco-fill");
        core.setRotate(45);
        deco.widthProperty().addListener((o, ov, nv) -> {
            // All three squares share one centre, 120 px from the right edge and at 42% of the
            // fixed height. Each is moved by half its side, e.g. width 800, height 200 → centre
            // (680, 84), big square at (560, -36).
            double cx = nv.doubleValue() - 120, cy = height * 0.42;
            big.relocate(cx - 120, cy - 120);
            mid.relocate(cx - 75, cy - 75);
            core.relocate(cx - 28, cy - 28);
        });
        deco.getChildren().addAll(big, mid, core);

        // ----- слой картинок для слайдшоу: два Region (двойной буфер) перекрываются
        // в StackPane — новый проявляется поверх предыдущего.
        StackPane art = new StackPane();
        art.setMouseTransparent(true);
        art.setMinSize(0, 0);

        Region fade = new Region();
        fade.getStyleClass().add("banner-fade");
        fade.setMouseTransparent(true);

        // ----- поверх — чипы и название
        VBox info = new VBox(compact ? 6 : 10);
        info.setAlignment(Pos.BOTTOM_LEFT);
        info.setPadding(compact ? new Insets(0, 20, 16, 20) : new Insets(0, 24, 22, 24));
        info.setMouseTransparent(true);   // чипы не перехватывают клики
        HBox chips = new HBox(6);
        chips.setAlignment(Pos.CENTER_LEFT);
        if (s.getModloader() != null && !s.getModloader().isBlank()
                && !"vanilla".equalsIgnoreCase(s.getModloader())) {
            String loader = s.getModloader().toUpperCase()
                    + (s.getModloaderVersion() != null && !s.getModloaderVersion().isBlank()
                       ? " " + s.getModloaderVersion() : "");
            chips.getChildren().add(Ui.chip(loader,
                    "forge".equals(Ui.loaderVariant(s.getModloader())) ? "amber" : "violet"));
        }
        if (s.getVersion() != null) chips.getChildren().add(Ui.chip("MINECRAFT " + s.getVersion(), "glass"));
        Label title = new Label(Ui.displayName(s));
        title.getStyleClass().add("banner-title");
        info.getChildren().addAll(chips, title);

        // Слои в порядке отрисовки.
        banner.getChildren().addAll(deco, art, fade, info);

        // ----- слайдшоу фоновой картинки (список ссылок из banners[])
        List<String> urls = imageUrls(s, baseUrl);
        if (!urls.isEmpty()) {
            // Листание и панель точек — только в развёрнутом виде.
            new Slideshow(banner, art, deco, urls, s.getId(), !compact).start();
        }

        // ----- статус сервера
        if (s.getServerIp() != null && !s.getServerIp().isBlank()) {
            Label status = Ui.chip("●  проверка сервера…", "glass");
            StackPane.setAlignment(status, Pos.TOP_RIGHT);
            StackPane.setMargin(status, new Insets(14, 14, 0, 0));
            banner.getChildren().add(status);
            String ip = s.getServerIp();
            int port = s.getServerPort();
            // The ping runs off the FX thread so the UI isn't blocked. The label is only changed
            // inside runLater, on the FX thread.
            Thread.ofVirtual().start(() -> {
                ServerPinger.PingResult r = ServerPinger.ping(ip, port);
                javafx.application.Platform.runLater(() -> {
                    // The colour classes are removed first so that only the one added below stays
                    // on the chip.
                    status.getStyleClass().removeAll("chip-glass", "chip-teal", "chip-rose");
                    if (r.online()) {
                        status.setText("●  " + r.playersOnline() + " / " + r.playersMax()
                                + " онлайн  ·  " + r.latencyMs() + " мс");
                        status.getStyleClass().add("chip-teal");
                    } else {
                        status.setText("●  сервер офлайн");
                        status.getStyleClass().add("chip-rose");
                    }
                });
            });
        }
        return banner;
    }

    // ---------------------------------------------------------------- Вспомогательное

    /** Кэшированный фоновый {@link Image} по URL. */
    private static Image image(String url) {
        // One Image is shared per URL across all banners. Broken ones are removed from the cache
        // elsewhere, so a later call makes a fresh Image and loads it again.
        return IMAGE_CACHE.computeIfAbsent(url, u -> new Image(u, true));
    }

    /** Загрузка завершена успешно — есть размеры и готовый кадр для показа. */
    private static boolean ready(Image img) {
        // A width above zero rules out a finished load that has no usable pixels.
        return !img.isError() && img.getProgress() >= 1.0 && img.getWidth() > 0;
    }

    /** Фон-обложка из кэшированного {@link Image}: заполняет баннер с сохранением пропорций (crop-to-fill). */
    private static Background cover(Image img) {
        return new Background(new BackgroundImage(img,
                BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(1, 1, true, true, false, true)));
    }

    /**
     * Слайдшоу одного баннера: двойной буфер на кросс-фейде, автоматическое
     * листание по таймеру, ручное переключение по точкам (с перезапуском таймера),
     * продолжение с последнего кадра по {@code buildId}.
     */
    private static final class Slideshow {

        private final StackPane banner;
        private final Pane deco;
        private final List<String> urls;
        private final String buildId;
        /** Авто-листание только имеет смысл при ≥ 2 картинках. */
        private final boolean cycle;

        /** Двойной буфер кросс-фейда: проявляется новый, гаснет предыдущий. */
        private final Region[] layers = {new Region(), new Region()};
        private final List<Region> dots = new ArrayList<>();

        /** Индекс слоя {@code layers}, который сейчас поверх; {@code -1} — ничего ещё не показано. */
        private int front = -1;
        /** Индекс показанной СЕЙЧАС картинки из {@code urls}; {@code -1} — ничего ещё не показано. */
        private int current = -1;
        private Timeline timer;

        Slideshow(StackPane banner, StackPane layer, Pane deco, List<String> urls, String buildId, boolean dotsVisible) {
            this.banner = banner;
            this.deco = deco;
            this.urls = urls;
            this.buildId = buildId;
            this.cycle = dotsVisible && urls.size() > 1;

            for (Region r : layers) {
                r.setMinSize(0, 0);
                // Both layers start fully transparent, so the decorative squares stay visible
                // until the first frame is shown.
                r.setOpacity(0);
                layer.getChildren().add(r);
            }
        }

        /** Старт: первый кадр (последний показанный для сборки), панель точек и таймер листания. */
        void start() {
            // Продолжаем с последнего показанного кадра этой сборки.
            int first = Math.floorMod(LAST_SLIDE.getOrDefault(key(), 0), urls.size());
            showWhenReady(first, 0);

            // The compact view or a single image gets no dots and no timer; the first frame is
            // still shown.
            if (!cycle) return;

            // Панель точек в правом нижнем углу; каждая точка в своей hover-области.
            // Клик — показать кадр вручную и перезапустить таймер.
            HBox dotBox = new HBox(0);
            dotBox.setAlignment(Pos.CENTER_RIGHT);
            dotBox.setPickOnBounds(false);
            // These values mean USE_PREF_SIZE, so the StackPane can't stretch the dot panel over
            // the whole banner and take its clicks.
            dotBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            for (int i = 0; i < urls.size(); i++) {
                final int idx = i;
                Region dot = new Region();
                dot.getStyleClass().add("banner-dot");
                dot.setMouseTransparent(true);   // хит и курсор — у обёртки
                StackPane hit = new StackPane(dot);
                hit.getStyleClass().add("banner-dot-hit");
                hit.setMinSize(20, 22);
                hit.setPrefSize(Region.USE_COMPUTED_SIZE, 22);
                // Picking isn't by bounds and the dot ignores the mouse, so clicks only land where
                // the "banner-dot-hit" style paints this area.
                hit.setPickOnBounds(false);
                hit.setCursor(Cursor.HAND);
                hit.setOnMouseClicked(e -> {
                    show(idx, true);
                    restartTimer();
                });
                dots.add(dot);
                dotBox.getChildren().add(hit);
            }
            // A first frame that was already cached is shown before the dots exist, so its dot is
            // marked here.
            if (current >= 0) dots.get(current).getStyleClass().add("active");
            StackPane.setAlignment(dotBox, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(dotBox, new Insets(0, 16, 18, 0));
            banner.getChildren().add(dotBox);

            timer = new Timeline(new KeyFrame(SLIDE_INTERVAL, e -> tick()));
            timer.setCycleCount(Timeline.INDEFINITE);
            // Таймер работает только пока баннер на сцене.
            banner.sceneProperty().addListener((o, oldScene, newScene) -> {
                if (newScene != null) timer.play(); else timer.stop();
            });
            if (banner.getScene() != null) timer.play();
        }

        /**
         * Every build without an id shares the same remembered index.
         */
        private String key() { return buildId != null ? buildId : ""; }

        private void restartTimer() {
            if (timer != null && banner.getScene() != null) timer.playFromStart();
        }

        /** Показать {@code index} как только его картинка загрузится; при ошибке — следующую. */
        private void showWhenReady(int index, int attempts) {
            // Each URL is tried at most once per chain, so a list of only broken images ends the
            // recursion.
            if (attempts >= urls.size()) return;   // всё битое — фон остаётся градиентом
            Image img = image(urls.get(index));
            // The frame fades in only if another one is already shown; the first frame appears at
            // once.
            if (ready(img)) { show(index, current >= 0); return; }
            if (img.isError()) {
                // Битую картинку не держим в кэше.
                IMAGE_CACHE.remove(urls.get(index));
                showWhenReady((index + 1) % urls.size(), attempts + 1);
                return;
            }
            // Ждём загрузки; показываем, только если ещё ни один кадр не показан.
            img.progressProperty().addListener((o, ov, nv) -> {
                if (current < 0 && ready(img)) show(index, true);
            });
            img.errorProperty().addListener((o, ov, failed) -> {
                if (Boolean.TRUE.equals(failed)) {
                    IMAGE_CACHE.remove(urls.get(index));   // битую не держим в кэше
                    if (current < 0) showWhenReady((index + 1) % urls.size(), attempts + 1);
                }
            });
        }

        /** Авто-такт: следующий кадр, пропуская битые; ещё не загруженный кадр пропускает такт. */
        private void tick() {
            // Не листаем, пока курсор над баннером.
            if (banner.isHover()) return;
            // В свёрнутом окне не листаем.
            if (banner.getScene() != null && banner.getScene().getWindow() instanceof javafx.stage.Stage st && st.isIconified()) return;
            // Every other image is tried once, starting after the current one; the current frame
            // is never picked again.
            for (int step = 1; step < urls.size(); step++) {
                int next = (current + step) % urls.size();
                Image img = image(urls.get(next));
                if (img.isError()) {
                    IMAGE_CACHE.remove(urls.get(next));   // битую не держим в кэше
                    continue;                              // к следующему
                }
                // The first image that isn't broken decides this tick. If it hasn't loaded yet the
                // tick is skipped rather than jumping further ahead.
                if (ready(img)) show(next, true);
                return;                                    // ещё не загружен → пропуск такта
            }
        }

        /**
         * Показывает кадр {@code index}: новый слой выводится наверх и (при
         * {@code animate}) проявляется поверх текущего, после чего предыдущий гасится.
         */
        private void show(int index, boolean animate) {
            Image img = image(urls.get(index));
            // A click on the active dot, or a frame that isn't ready yet, changes nothing.
            if (!ready(img) || index == current) return;

            // Layers alternate between 0 and 1; the very first frame goes into layer 0.
            int incoming = front < 0 ? 0 : 1 - front;
            Region in = layers[incoming];
            Region out = front < 0 ? null : layers[front];
            in.setBackground(cover(img));
            in.toFront();
            // После первого показанного кадра геометрия больше не нужна.
            deco.setVisible(false);

            if (animate) {
                in.setOpacity(0);
                FadeTransition ft = new FadeTransition(CROSSFADE, in);
                ft.setToValue(1.0);
                // The old layer is hidden only after the fade ends, so the background never shows
                // through halfway.
                ft.setOnFinished(e -> { if (out != null) out.setOpacity(0); });
                ft.play();
            } else {
                in.setOpacity(1); if (out != null) out.setOpacity(0);
            }
            this.front = incoming;
            current = index;
            LAST_SLIDE.put(key(), index);
            for (int i = 0; i < dots.size(); i++) {
                dots.get(i).getStyleClass().remove("active");
                if (i == index) dots.get(i).getStyleClass().add("active");
            }
            // Прогреваем кэш следующего кадра.
            if (cycle) image(urls.get((index + 1) % urls.size()));
        }
    }
}
