/*
 * Runs once per process before any screen is created: takes the ImageLoader singleton, keeps it in
 * a static field and initialises it with the library's default configuration.
 */
package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application. Sets up the shared image loader that screens display their pictures through.
 */
public class ExamApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    public static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }
}
