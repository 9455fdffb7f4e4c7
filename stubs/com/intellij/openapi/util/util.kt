// Host IDE stand-in: the disposable tree and keys.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    children.computeIfAbsent(parent) { CopyOnWriteArrayList() }.add(child)
  }

  fun dispose(disposable: Disposable) {
    // Children go in registration order, unlike IntelliJ, which disposes them in reverse order.
    children.remove(disposable)?.forEach(::dispose)
    disposable.dispose()
  }
}

class Key<T>(val name: String)
