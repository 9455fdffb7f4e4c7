// Host IDE stand-in: its logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(category: String) {
  private val logger = java.util.logging.Logger.getLogger(category)

  fun debug(message: () -> String) = logger.fine(message)

  fun error(t: Throwable) = logger.log(Level.SEVERE, t.toString(), t)
}
