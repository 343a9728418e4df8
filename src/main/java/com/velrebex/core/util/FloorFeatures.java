/*
 * Tests a floor-feature bitmask in which bit 1 means video, 2 chat and 4 screen sharing, and 0
 * means none.
 */
package com.velrebex.core.util;

/**
 * Each check masks with the flag's value. For example, hasVideo(3) computes 3 & 1 == 1, which is
 * true.
 */
public class FloorFeatures {

  public static enum Flags {
    FFNone(0),
    FFVideo(1),
    FFChat(2),
    FFScreen(4),
    FFAll(255);

    private final int value;

    Flags(int status) {
      this.value = status;
    }
  }

  public static boolean hasVideo(int floorFeatures) {
    return (floorFeatures & Flags.FFVideo.value) == Flags.FFVideo.value;
  }

  public static boolean hasChat(int floorFeatures) {
    return (floorFeatures & Flags.FFChat.value) == Flags.FFChat.value;
  }

  public static boolean hasScreenShearing(int floorFeatures) {
    return (floorFeatures & Flags.FFScreen.value) == Flags.FFScreen.value;
  }

  /**
   * Uses exact equality, so a mask of 4 is not none.
   */
  public static boolean hasNone(int floorFeatures) {
    return floorFeatures == Flags.FFNone.value;
  }

  /**
   * Needs all eight low bits set, so 7 is not all but 255 is.
   */
  public static boolean hasAll(int floorFeatures) {
    return (floorFeatures & Flags.FFAll.value) == Flags.FFAll.value;
  }
}
