/*
 * Buffers the completion response events for one request. send logs each event, checks for
 * cancellation and then queues it. flow exposes the queue as a flow that can be consumed only
 * once, and close lets that flow complete after it drains the queued events.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.openapi.progress.ProgressManager
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.logRpcCompletionResponseEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow

@Suppress("UnstableApiUsage")
internal class ResponseChannel(val request: RpcCompletionRequest) {

  // unlimited, so sending never fails or suspends for lack of capacity
  private val channel = Channel<RpcCompletionResponseEvent>(Channel.UNLIMITED)

  fun send(event: RpcCompletionResponseEvent) {
    logRpcCompletionResponseEvent(bcLogger, event)
    // Runs after logging, so an event rejected by cancellation is still logged but never queued.
    ProgressManager.checkCanceled()
    channel.trySendToleratingClosure(event)
  }

  fun flow(): Flow<RpcCompletionResponseEvent> {
    return channel.consumeAsFlow()
  }

  fun close() {
    channel.close()
  }
}
