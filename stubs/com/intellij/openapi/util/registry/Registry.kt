// Host IDE stand-in: registry flags, off until set.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  val flags = ConcurrentHashMap<String, Boolean>()

  fun `is`(key: String): Boolean = flags[key] ?: false
}
