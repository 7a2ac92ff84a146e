/*
 * Stand-in for React Native's resources, which cannot run on the JVM: the id of the tag under
 * which React Native keeps a view's nativeID.
 */
package com.facebook.react;

public final class R {
  public static final class id {
    public static final int view_tag_native_id = 0x7f0b0001;
  }
}
