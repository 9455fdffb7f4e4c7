/*
 * Lets a host lookup show a backend request session's items in the order the frontend sends, with
 * the arranger found on the lookup under lookupMirrorKey. applySortedItems swaps the items on the
 * UI thread and refreshes the lookup, which asks arrangeItems for the list and the committed
 * item's index, while applySelection sets the current item directly.
 */
package com.intellij.platform.completion.backend.split.mirror

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Key
import com.intellij.platform.completion.backend.split.BackendCompletionRequestSession
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marks a lookup arranger that mirrors backend completion. */
interface BackendCompletionLookupMirrorArranger

internal val lookupMirrorKey = Key<BackendCompletionLookupMirrorArrangerImpl>("completion.lookup.mirror")

internal fun Lookup.completionMirrorArranger(): BackendCompletionLookupMirrorArrangerImpl? {
  return (this as? LookupImpl)?.getUserData(lookupMirrorKey)
}

/** Shows the items of [session] in the frontend's order, with the frontend's committed selection. */
internal class BackendCompletionLookupMirrorArrangerImpl(
  val session: BackendCompletionRequestSession,
  private val lookup: LookupImpl,
) : LookupArranger(), BackendCompletionLookupMirrorArranger {
  private var committedSelection: LookupElement? = null

  /**
   * The index is -1 when nothing is committed or it is not listed: with altitude, alps, alpha and
   * alps committed, it is 1.
   */
  override fun arrangeItems(): Pair<List<LookupElement>, Int> = items.toList() to items.indexOf(committedSelection)

  suspend fun applySortedItems(ids: List<RpcCompletionItemId>) = withContext(Dispatchers.EDT) {
    items.clear()
    // Ids with no stored result are skipped, so the list can be shorter than ids.
    ids.mapNotNullTo(items) { session.findCompletionResult(it)?.lookupElement }
    lookup.refreshUi(false, false)
  }

  suspend fun applySelection(id: RpcCompletionItemId, session: BackendCompletionRequestSession) = withContext(Dispatchers.EDT) {
    session.findCompletionResult(id)?.let { lookup.currentItem = it.lookupElement }
  }

  /**
   * Takes effect only at the next arrangeItems; a null or unknown id clears it.
   */
  fun commitSelection(selectedId: RpcCompletionItemId?) {
    committedSelection = selectedId?.let { session.findCompletionResult(it)?.lookupElement }
  }
}
