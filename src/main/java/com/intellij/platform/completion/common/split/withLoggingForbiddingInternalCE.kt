package com.intellij.platform.completion.common.split

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/** Logs any failure of [action] as an error, a [CancellationException] too, but the cancellation of [scope]. */
suspend fun withLoggingForbiddingInternalCE(logger: Logger, scope: CoroutineScope, action: suspend () -> Unit) {
  try {
    action()
  }
  catch (e: Throwable) {
    if (e is CancellationException && !scope.isActive) throw e
    logger.error(e)
  }
}
