/*
 * Holds shared constants for finding the bundled web assets, the update and static copies under
 * app storage, and their manifest file, plus a settable URL prefix.
 */
package com.galbenex.common;

public class Config {
    /* Directory define */
    public static final String ASSETS_FOLDER = "www/";
    public static final String UPDATE_DIR = "/jrwd/update/";
    public static final String STATIC_DIR = "/jrwd/static/";

    public static final String VERSION_FILE_NAME = "config.json";

    /* 以http开头的网址用于JS中加载本地化图片文件 */
    public static String HTTP_PREFIX = "";
}
