package com.intellij.platform.completion.backend.split

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.CancellationException

/**
 * Sends [value] via [SendChannel.trySend], tolerating races with cancellation or closure of the channel:
 * a [CancellationException] or [ClosedSendChannelException] is silently ignored,
 * any other failure is logged as an error.
 */
internal fun <T> SendChannel<T>.trySendToleratingClosure(value: T) {
  // trySend never suspends. A full channel gives a failure with no exception, which falls into the
  // null branch, so that value is dropped silently.
  when (val exception = trySend(value).exceptionOrNull()) {
    null -> return
    is CancellationException -> return
    is ClosedSendChannelException -> return
    else -> bcLogger.error(exception)
  }
}
