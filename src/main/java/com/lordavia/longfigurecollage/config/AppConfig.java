package com.lordavia.longfigurecollage.config;

public class AppConfig {
    /** Output bounds for reloading a piece's photo. */
    public static final int WIDTH = 1080, HEIGHT = 1080;
}
