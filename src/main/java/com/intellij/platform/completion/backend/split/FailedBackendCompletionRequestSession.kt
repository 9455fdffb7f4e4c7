/*
 * Represents a completion request whose session could not be set up. runSession forwards the
 * events of failedCompletion for the request id to the sink, and nothing else does any work.
 * Queries return null, an empty list or false, and the remaining methods do nothing.
 * getCurrentArrangement, project and session throw UnsupportedOperationException instead, because
 * there is no live session behind them.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo

/**
 * Session for a completion request that could not be set up:
 * it only reports a failed completion and ignores all other calls.
 */
internal class FailedBackendCompletionRequestSession(override val request: RpcCompletionRequest) : BackendCompletionRequestSession {
  /**
   * Suspends while collecting the flow and passes each event to sink in order. It returns when the
   * flow completes.
   */
  override suspend fun runSession(sink: suspend (RpcCompletionResponseEvent) -> Unit) {
    failedCompletion(request.id).collect {
      sink(it)
    }
  }

  override fun completeItemSync(lookupElement: LookupElement, completionChar: Char) {
    // ignore
  }

  /**
   * Throws rather than inventing an arrangement, since this session never produced any items.
   */
  override fun getCurrentArrangement(): RpcCompletionArrangement {
    throw UnsupportedOperationException("getCurrentArrangement is not supported for a failed backend completion request session")
  }

  /**
   * Every id resolves to null because no completion results exist here.
   */
  override fun findCompletionResult(id: RpcCompletionItemId): CompletionResult? {
    return null
  }

  override fun getDocumentationTargets(lookupElementId: RpcCompletionItemId): List<DocumentationTarget> {
    return emptyList()
  }

  override fun stop() {
    // ignore
  }

  override fun scheduleExpensiveRenderers(lookupElementIds: List<RpcCompletionItemId>) {
    // ignore
  }

  override suspend fun scheduleModCommands(lookupElementIds: List<RpcCompletionItemId>) {
    // ignore
  }

  override suspend fun computePreview(lookupElementId: RpcCompletionItemId): RdIntentionPreviewInfo? {
    // ignore
    return null
  }

  override fun prefixChanged(update: RpcPrefixUpdate) {
    // ignore
  }

  override val project: Project
    get() = throw UnsupportedOperationException("project is not available for a failed backend completion request session")

  /**
   * Always false, which marks this session as never running.
   */
  override val isAlive: Boolean
    get() = false

  override val session: BackendCompletionSession
    get() = throw UnsupportedOperationException("session is not available for a failed backend completion request session")
}
