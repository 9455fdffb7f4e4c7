/*
 * Messages of split completion: a request names an editor, the backend answers with items, each
 * with its id and lookup string, then End or Failed, and the frontend sends lookup events back
 * that refer to items by those ids; both kinds are logged at debug level.
 */
package com.intellij.platform.completion.common.protocol

import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.platform.project.ProjectId

data class RpcCompletionRequest(val id: Int, val editorId: EditorId)

/**
 * The item's position in the completion's results, counted from 0.
 */
data class RpcCompletionItemId(val value: Int)

class RpcCompletionArrangement(val itemIds: List<RpcCompletionItemId>)

class RpcPrefixUpdate

sealed interface RpcCompletionResponseEvent {
  data class NewItem(val id: RpcCompletionItemId, val lookupString: String) : RpcCompletionResponseEvent

  data object End : RpcCompletionResponseEvent

  data class Failed(val requestId: Int) : RpcCompletionResponseEvent
}

// A null field means unchanged.
sealed interface RpcLookupElementEvent {
  data class Cancel(val projectId: ProjectId, val requestId: Int) : RpcLookupElementEvent

  data class ItemSelected(val projectId: ProjectId, val selectedItemId: RpcCompletionItemId?) : RpcLookupElementEvent

  data class LookupStateChanged(
    val requestId: Int,
    val focusDegree: LookupFocusDegree?,
    val sortedItemIds: List<RpcCompletionItemId>?,
    val selectedItemId: Selection?,
  ) : RpcLookupElementEvent

  data class Selection(val value: RpcCompletionItemId)
}

/**
 * The message is built only when debug logging is on.
 */
fun logRpcCompletionResponseEvent(logger: Logger, event: RpcCompletionResponseEvent) {
  logger.debug { "Completion response event: $event" }
}

fun logLookupElementEvent(logger: Logger, event: RpcLookupElementEvent) {
  logger.debug { "Lookup element event: $event" }
}
