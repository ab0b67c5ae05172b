package com.jalvivex.launcher.client;

import com.jalvivex.launcher.client.ui.App;
import com.jalvivex.launcher.client.util.LauncherPaths;

import javafx.application.Application;

/**
 * Точка входа лаунчера.
 *
 * Обычный класс (не extends Application): JavaFX стартует внутри через
 * Application.launch(App.class).
 */
public class Main {
    /**
     * The property is set before launch so it already exists when JavaFX starts App; launch
     * returns only after the application exits.
     */
    public static void main(String[] args) {
        // Имя рабочей папки лаунчера — для App и остального кода.
        System.setProperty("launcher.dir", LauncherPaths.dirName());
        Application.launch(App.class, args);
    }
}
