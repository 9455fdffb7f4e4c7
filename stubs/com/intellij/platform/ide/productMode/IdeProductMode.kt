// Host IDE stand-in: the product mode.
package com.intellij.platform.ide.productMode

object IdeProductMode {
  @Volatile
  var isMonolith = true
}
