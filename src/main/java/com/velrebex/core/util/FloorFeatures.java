package com.velrebex.core.util;

/**
 * The video and chat checks mask with the flag's ordinal, which equals its value; the screen
 * and all checks mask with the stored constructor argument. For
 * example, hasVideo(3) computes 3 & 1 == 1, which is true.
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
    return (floorFeatures & Flags.FFVideo.ordinal()) == Flags.FFVideo.ordinal();
  }

  public static boolean hasChat(int floorFeatures) {
    return (floorFeatures & Flags.FFChat.ordinal()) == Flags.FFChat.ordinal();
  }

  public static boolean hasScreenShearing(int floorFeatures) {
    return (floorFeatures & Flags.FFScreen.value) == Flags.FFScreen.value;
  }

  public static boolean hasNone(int floorFeatures) {
    return floorFeatures == Flags.FFNone.ordinal();
  }

  public static boolean hasAll(int floorFeatures) {
    return (floorFeatures & Flags.FFAll.value) == Flags.FFAll.value;
  }
}
