// Host IDE stand-in: the platform prefix.
package com.intellij.util

object PlatformUtils {
  @Volatile
  var platformPrefix = "idea"

  fun isCLion(): Boolean = platformPrefix == "CLion"

  fun isRider(): Boolean = platformPrefix == "Rider"
}
