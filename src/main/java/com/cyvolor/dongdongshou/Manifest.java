/*
 * Holds one permission name as a compile-time string constant, grouped under a nested class.
 */
package com.cyvolor.dongdongshou;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String GetuiService="getui.permission.GetuiService";
  }
}
