// Host IDE stand-in: cancellation, by thread interruption.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

object ProgressManager {
  fun getInstance(): ProgressManager = this

  fun checkCanceled() {
    // Checks only interruption, unlike IntelliJ's indicator check.
    if (Thread.currentThread().isInterrupted) throw CancellationException()
  }

  fun <T, E : Exception> computeInNonCancelableSection(computation: () -> T): T = computation()
}
