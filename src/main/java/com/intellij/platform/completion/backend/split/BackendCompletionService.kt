/*
 * Turns a frontend completion request into a request session that runs the host's completion on a
 * background thread and streams each result to the caller's sink as an id and lookup string, then
 * End. Live sessions stay in a map keyed by request id until closeCompletionSession stops and
 * removes them, and their stored results let the lookup mirror arranger find an item's element by
 * its id. A request whose editor is no longer open gets a failed session that is never stored.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.performCompletion
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.ConcurrentHashMap

internal val bcLogger = Logger("#com.intellij.platform.completion.backend.split")

class BackendCompletionSession(val id: Int)

internal fun failedCompletion(requestId: Int): Flow<RpcCompletionResponseEvent> = flowOf(RpcCompletionResponseEvent.Failed(requestId))

/** Sets up the frontend's completion requests and keeps the live ones until their session is closed. */
class BackendCompletionService {
  // A second request with the same id replaces the first here, and only the newer one is then
  // found or closed.
  private val requestSessions = ConcurrentHashMap<Int, BackendCompletionRequestSession>()

  /** A failed session where the editor is not found, else a registered live one. The caller runs it. */
  fun createRequestSession(request: RpcCompletionRequest): BackendCompletionRequestSession {
    val editor = request.editorId.findEditorOrNull() ?: return FailedBackendCompletionRequestSession(request)
    return BackendCompletionRequestSessionImpl(request, editor, BackendCompletionSession(request.id)).also {
      requestSessions[request.id] = it
    }
  }

  fun findRequestSession(requestId: Int): BackendCompletionRequestSession? = requestSessions[requestId]

  // Sessions created here take their session id from the request id, so this matches at most one;
  // removing from the concurrent map while iterating its values is allowed.
  fun closeCompletionSession(sessionId: Int) {
    for (requestSession in requestSessions.values) {
      if (requestSession.session.id == sessionId) {
        // Stopped before removal, so whoever still holds the session sees it not alive and its
        // channel closed.
        requestSession.stop()
        requestSessions.remove(requestSession.request.id)
      }
    }
  }

  companion object {
    suspend fun getInstanceAsync(): BackendCompletionService = service()
  }
}

/** The backend's side of one frontend completion request. */
interface BackendCompletionRequestSession {
  val request: RpcCompletionRequest
  val project: Project
  val session: BackendCompletionSession
  val isAlive: Boolean

  suspend fun runSession(sink: suspend (RpcCompletionResponseEvent) -> Unit)
  fun getCurrentArrangement(): RpcCompletionArrangement
  fun findCompletionResult(id: RpcCompletionItemId): CompletionResult?
  fun stop()

  // No documentation, preview, renderer or command feature stands behind these.
  fun completeItemSync(lookupElement: LookupElement, completionChar: Char) {}
  fun getDocumentationTargets(lookupElementId: RpcCompletionItemId): List<DocumentationTarget> = emptyList()
  fun scheduleExpensiveRenderers(lookupElementIds: List<RpcCompletionItemId>) {}
  suspend fun scheduleModCommands(lookupElementIds: List<RpcCompletionItemId>) {}
  suspend fun computePreview(lookupElementId: RpcCompletionItemId): RdIntentionPreviewInfo? = null
  fun prefixChanged(update: RpcPrefixUpdate) {}
}

/** Runs the host's completion in the request's editor and sends each result with its id, then the end. */
internal class BackendCompletionRequestSessionImpl(
  override val request: RpcCompletionRequest,
  private val editor: Editor,
  override val session: BackendCompletionSession,
) : BackendCompletionRequestSession {
  private val channel = ResponseChannel(request)
  private val results = ConcurrentHashMap<RpcCompletionItemId, CompletionResult>()

  @Volatile
  override var isAlive: Boolean = true
    private set

  override val project: Project
    get() = editor.project

  /**
   * Completion runs in a child coroutine on a background thread while this coroutine collects the
   * channel, so items reach the sink as they are found; coroutineScope returns after both finish,
   * and a failing sink cancels the completion.
   */
  override suspend fun runSession(sink: suspend (RpcCompletionResponseEvent) -> Unit) {
    coroutineScope {
      launch {
        // Cancelling the collector interrupts the completion, which checkCanceled then stops.
        runInterruptible(Dispatchers.Default) {
          for ((index, result) in performCompletion(editor).withIndex()) {
            // Ids are positions in the completion's list: alpha, alps, altitude get 0, 1, 2.
            val id = RpcCompletionItemId(index)
            // Stored before its NewItem is sent, so a receiver may look the id up as soon as the
            // event arrives.
            results[id] = result
            channel.send(RpcCompletionResponseEvent.NewItem(id, result.lookupElement.lookupString))
          }
          channel.send(RpcCompletionResponseEvent.End)
          channel.close()
        }
      }
      channel.flow().collect { sink(it) }
    }
  }

  override fun getCurrentArrangement(): RpcCompletionArrangement {
    // Sorting by value gives the completion's order whatever the map's order: stored ids 2, 0, 1
    // come out as 0, 1, 2.
    return RpcCompletionArrangement(results.keys.sortedBy { it.value })
  }

  override fun findCompletionResult(id: RpcCompletionItemId): CompletionResult? = results[id]

  override fun stop() {
    // isAlive is set false only here, not when runSession ends, and never back to true.
    isAlive = false
    channel.close()
  }
}
