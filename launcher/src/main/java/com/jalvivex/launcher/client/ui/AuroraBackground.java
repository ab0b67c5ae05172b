/*
 * Draws an animated field of glowing dots behind the launcher's content. The constructor layers
 * translucent radial gradients as the pane background, adds a canvas bound to the pane's size,
 * pre-renders one glow image per tint and starts a timer that calls frame on every pulse. Mote
 * state lives in parallel arrays. seed refills them from the pane's current size whenever width or
 * height changes. frame seeds lazily until the size is positive, then moves each mote upward by
 * its speed times the elapsed seconds and wraps it back below the bottom once it leaves the top.
 */
package com.jalvivex.launcher.client.ui;

import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/**
 * Aurora backdrop: a translucent gradient panel + a single {@link Canvas} driven by
 * an {@link AnimationTimer}, drawing 110 additive violet/cyan/red motes via
 * pre-rendered glow sprites (one {@code drawImage} each — no nodes, no per-mote
 * gradient recompute). {@link #setActive(boolean)} pauses or resumes the timer.
 */
public class AuroraBackground extends Pane {

    private static final int MOTE_COUNT = 110;
    private static final Color[] TINTS = {Color.web("#a98cff"), Color.web("#5fe6de"), Color.web("#f4506e")};

    private final Canvas canvas = new Canvas();
    private final Random rnd = new Random();

    /**
     * Parallel arrays: index i holds one mote's centre, diameter, upward speed and an index into
     * TINTS and glow.
     */
    private final double[] x = new double[MOTE_COUNT];
    private final double[] y = new double[MOTE_COUNT];
    private final double[] size = new double[MOTE_COUNT];
    private final double[] vy = new double[MOTE_COUNT];
    private final int[] tint = new int[MOTE_COUNT];

    private Image[] glow;
    private boolean seeded = false;
    private final AnimationTimer timer;

    public AuroraBackground() {
        setMouseTransparent(true);
        // Layered radial gradients over the app background colour.
        setStyle(
                "-fx-background-color: "
                        + "radial-gradient(center 18% 6%, radius 72%, rgba(90,62,224,0.32), transparent), "
                        + "radial-gradient(center 86% 28%, radius 62%, rgba(30,110,140,0.20), transparent), "
                        + "radial-gradient(center 45% 120%, radius 60%, rgba(139,108,255,0.14), transparent), "
                        + "#100d19;");

        // ADD: overlapping motes brighten each other.
        canvas.setBlendMode(BlendMode.ADD);
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        getChildren().add(canvas);

        // Any resize re-randomizes every mote, so the field covers the new bounds instead of
        // keeping positions picked for the old size.
        widthProperty().addListener((o, a, b) -> seed());
        heightProperty().addListener((o, a, b) -> seed());

        buildSprites();

        timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                frame();
            }
        };
        timer.start();
    }

    /** Pauses or resumes the animation timer, e.g. while the window is minimized. */
    public void setActive(boolean active) {
        if (active) timer.start();
        else timer.stop();
    }

    /** Pre-render one soft radial glow per tint so each mote is a cheap drawImage. */
    private void buildSprites() {
        glow = new Image[TINTS.length];
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        for (int i = 0; i < TINTS.length; i++) {
            Color c = TINTS[i];
            Canvas s = new Canvas(64, 64);
            GraphicsContext g = s.getGraphicsContext2D();
            // The gradient is centred at (32,32) with radius 32, so it exactly fills the 64x64
            // sprite. Alpha falls from 0.9 at the centre to 0.35 at 40% and to 0 at the rim. The
            // transparent snapshot fill keeps the corners empty.
            RadialGradient rg = new RadialGradient(0, 0, 32, 32, 32, false, CycleMethod.NO_CYCLE,
                    new Stop(0.0, Color.color(c.getRed(), c.getGreen(), c.getBlue(), 0.9)),
                    new Stop(0.4, Color.color(c.getRed(), c.getGreen(), c.getBlue(), 0.35)),
                    new Stop(1.0, Color.color(c.getRed(), c.getGreen(), c.getBlue(), 0.0)));
            g.setFill(rg);
            g.fillOval(0, 0, 64, 64);
            glow[i] = s.snapshot(sp, null);
        }
    }

    private void seed() {
        double w = getWidth(), h = getHeight();
        // Before layout the size is zero, so seeding is skipped and seeded stays false; frame then
        // retries on each pulse until the pane has a real size.
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < MOTE_COUNT; i++) {
            x[i] = rnd.nextDouble() * w;
            y[i] = rnd.nextDouble() * h;
            size[i] = 10 + rnd.nextDouble() * 26;     // 10..36 px
            vy[i] = 6 + rnd.nextDouble() * 16;        // px/s upward — gentle
            // For example, r = 0.7 is not below 0.62 but is below 0.85, so it picks tint 1 (cyan).
            double r = rnd.nextDouble();              // tint mix: 62/23/15 violet/cyan/red
            tint[i] = r < 0.62 ? 0 : (r < 0.85 ? 1 : 2);
        }
        seeded = true;
    }

    /**
     * Holds the previous frame's nanoTime; zero means no frame has been drawn yet.
     */
    private long last = 0;

    private void frame() {
        if (!seeded) {
            seed();
            return;
        }
        double w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        long now = System.nanoTime();
        // dt is the seconds since the last frame, capped at 0.05 so a long gap, such as after
        // resuming, moves a mote at most one short step. For example, at 20 px/s a capped frame
        // moves it 1 px. The first frame assumes 0.016 s.
        double dt = last == 0 ? 0.016 : Math.min(0.05, (now - last) / 1e9);
        last = now;

        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, w, h);
        for (int i = 0; i < MOTE_COUNT; i++) {
            y[i] -= vy[i] * dt;
            // A mote wraps once its centre is more than one diameter above the top. For example,
            // with size 20 and h 600, y = -21 becomes 620 and gets a new random x.
            if (y[i] < -size[i]) {
                y[i] = h + size[i];
                x[i] = rnd.nextDouble() * w;
            }
            // Scales the 64 px sprite down to the mote's size and centres it on (x, y).
            g.drawImage(glow[tint[i]], x[i] - size[i] / 2, y[i] - size[i] / 2, size[i], size[i]);
        }
    }
}
