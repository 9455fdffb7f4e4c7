// Host IDE stand-in: what releases its resources.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
