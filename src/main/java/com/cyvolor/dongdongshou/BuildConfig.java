package com.cyvolor.dongdongshou;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = true;
  public final static String SERVER = System.getProperty("dongdongshou.server", "http://203.0.113.10:7070");
  public final static String CITY_API = System.getProperty("dongdongshou.cityApi", "http://api.example");
}
