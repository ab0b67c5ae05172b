/*
 * Shows one file's download progress as a card holding the file name, a progress bar and a status
 * label. The bar and label are created in the constructor and kept as fields, so setProgress and
 * setStatus can update them whether or not build() has run. Each build() call makes a new card and
 * moves those same two nodes into it.
 */
package com.jalvivex.launcher.client.ui.component;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ProgressCard {

    private final String fileName;
    private final ProgressBar progressBar;
    private final Label statusLabel;

    public ProgressCard(String fileName) {
        this.fileName = fileName;
        this.progressBar = new ProgressBar(0);
        this.progressBar.setPrefWidth(300);
        this.statusLabel = new Label("Ожидание...");
    }

    public Node build() {
        HBox card = new HBox(12);
        card.setPadding(new Insets(8, 12, 8, 12));
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("progress-card");

        Text name = new Text(fileName);
        name.getStyleClass().add("progress-filename");
        name.setWrappingWidth(200);

        VBox info = new VBox(4);
        info.getChildren().addAll(progressBar, statusLabel);

        card.getChildren().addAll(name, info);
        return card;
    }

    /**
     * Values of 1.0 or more show "Готово". Lower values show a rounded percentage, e.g. 0.456
     * gives "46%".
     */
    public void setProgress(double value) {
        progressBar.setProgress(value);
        if (value >= 1.0) {
            statusLabel.setText("Готово");
        } else {
            statusLabel.setText(String.format("%.0f%%", value * 100));
        }
    }

    /**
     * Replaces whatever text the last setProgress wrote, until the next setProgress call
     * overwrites it.
     */
    public void setStatus(String status) {
        statusLabel.setText(status);
    }
}
