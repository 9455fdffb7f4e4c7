/*
 * Mirrors a remote completion lookup onto a local LookupImpl driven by lookup events. Events
 * passed to streamLookupEvents are queued in an unbounded channel. A single coroutine in the given
 * scope drains that channel, so events are handled one at a time in arrival order. A cancel
 * commits no selection and hides the lookup. A selection commits and applies the chosen item. A
 * state change ensures a mirror lookup exists for the request's session, then applies sorting and
 * selection. Lookup creation and updates share one mutex, and UI work switches to the EDT.
 * createLookupIfNecessary also closes the completion session when its lookup is disposed.
 */
package com.intellij.platform.completion.backend.split.mirror

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.completion.backend.split.BackendCompletionRequestSession
import com.intellij.platform.completion.backend.split.BackendCompletionService
import com.intellij.platform.completion.backend.split.bcLogger
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.protocol.logLookupElementEvent
import com.intellij.platform.completion.common.split.withLoggingForbiddingInternalCE
import com.intellij.platform.project.findProjectOrNull
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BackendCompletionLookupMirror(session: ClientAppSession, private val scope: CoroutineScope) {
  /**
   * Unlimited capacity means send never suspends, so a slow handler never stalls the incoming
   * event flow.
   */
  private val eventQueue = Channel<RpcLookupElementEvent>(Channel.UNLIMITED)
  private val lookupUpdateMutex = Mutex()

  init {
    scope.launch {
      for (event in eventQueue) {
        // Stops the loop before handling the next queued event once the scope is cancelled.
        ensureActive()
        withLoggingForbiddingInternalCE(bcLogger, scope) {
          logLookupElementEvent(bcLogger, event)
          when (event) {
            is RpcLookupElementEvent.Cancel -> hideLookup(event)
            is RpcLookupElementEvent.ItemSelected -> applySelectedItem(event)
            is RpcLookupElementEvent.LookupStateChanged -> processLookupStateChange(event)
          }
        }
      }
    }
  }

  /**
   * Only enqueues events and suspends until the flow completes; the actual handling happens in the
   * consumer loop started in init.
   */
  suspend fun streamLookupEvents(events: Flow<RpcLookupElementEvent>) {
    events.collect { event ->
      eventQueue.send(event)
    }
  }

  private suspend fun hideLookup(event: RpcLookupElementEvent.Cancel) {
    val project = event.projectId.findProjectOrNull() ?: return
    withContext(Dispatchers.EDT) {
      val lookupManager = LookupManager.getInstance(project)
      // Only lookups carrying a mirror arranger are considered, so an ordinary lookup is left
      // alone.
      val arranger = lookupManager.activeLookup?.completionMirrorArranger()
      if (arranger == null) {
        bcLogger.debug { "No mirror lookup to hide for project: ${project.name}" }
        return@withContext
      }
      // A cancel for an older request can arrive after a newer request's mirror is shown; without
      // this check it would hide the newer lookup.
      if (arranger.session.request.id != event.requestId) {
        bcLogger.debug { "Ignoring stale lookup cancel for request ${event.requestId}; active mirror belongs to ${arranger.session.request.id}" }
        return@withContext
      }

      // The arranger records an empty selection before the lookup goes away.
      arranger.commitSelection(selectedId = null)
      lookupManager.hideActiveLookup()
      bcLogger.debug { "Mirror lookup hidden for project: ${project.name}" }
    }
  }

  private suspend fun applySelectedItem(event: RpcLookupElementEvent.ItemSelected) {
    val project = event.projectId.findProjectOrNull() ?: return
    // The active lookup is read on the EDT, but the commit and apply steps then run back on the
    // consumer coroutine.
    val arranger = withContext(Dispatchers.EDT) {
      LookupManager.getInstance(project).activeLookup?.completionMirrorArranger()
    } ?: return
    arranger.commitSelection(selectedId = event.selectedItemId)
    // A null selected id only commits and applies nothing.
    event.selectedItemId?.let {
      arranger.applySelection(it, arranger.session)
    }
  }

  private suspend fun processLookupStateChange(event: RpcLookupElementEvent.LookupStateChanged) {
    val service = BackendCompletionService.getInstanceAsync()
    // Events whose requestId matches no known session are dropped silently.
    val session = service.findRequestSession(event.requestId) ?: return
    val project = session.project
    val editor = session.request.editorId.findEditorOrNull() ?: return

    // Fallback order is the event's own degree, then the current active lookup's degree, then
    // FOCUSED.
    val focusDegree = event.focusDegree
                      ?: (LookupManager.getInstance(project).activeLookup as? LookupImpl)?.lookupFocusDegree
                      ?: LookupFocusDegree.FOCUSED

    // Uses the same mutex as createLookupIfNecessary, so two callers cannot both decide to create
    // a mirror lookup.
    lookupUpdateMutex.withLock {
      // The return leaves processLookupStateChange entirely, so on null the debug log below is
      // also skipped.
      val (_, arranger) = getOrCreateActiveLookup(project, editor, focusDegree, session) ?: return

      // Sorting is applied before selection, and either one may be absent from the event.
      event.sortedItemIds?.let { sortedItemIds ->
        arranger.applySortedItems(sortedItemIds)
      }

      event.selectedItemId?.let {
        arranger.applySelection(it.value, session)
      }
    }
    bcLogger.debug { "Lookup state updated for project: ${project.name}" }
  }

  /**
   * Resolves the active lookup for the given session, reusing the existing mirror when it belongs to that same session.
   */
  private suspend fun getOrCreateActiveLookup(
    project: Project,
    editor: Editor,
    focusDegree: LookupFocusDegree,
    session: BackendCompletionRequestSession,
  ): Pair<LookupImpl, BackendCompletionLookupMirrorArrangerImpl>? {
    val lookupManager = LookupManager.getInstance(project)
    val currentLookup = lookupManager.activeLookup as LookupImpl?
    val currentArranger = currentLookup?.completionMirrorArranger()

    // Fast path: the mirror already belongs to this session, so at most its focus degree changes.
    if (currentLookup != null && currentArranger != null && currentArranger.session == session) {
      if (currentLookup.lookupFocusDegree != focusDegree) {
        withContext(Dispatchers.EDT) { currentLookup.lookupFocusDegree = focusDegree }
      }
      return currentLookup to currentArranger
    }

    return withContext(Dispatchers.EDT) {
      // A mirror lookup from another session is reused with a fresh arranger; otherwise a new
      // empty lookup is shown.
      val lookup = currentLookup?.takeIf { it.completionMirrorArranger() != null } ?: createLookup(lookupManager, editor)

      // The lookup may have been disposed before this block ran on the EDT.
      if (lookup.isLookupDisposed) return@withContext null

      lookup.lookupFocusDegree = focusDegree

      val arranger = BackendCompletionLookupMirrorArrangerImpl(session, lookup)
      lookup.arranger = arranger
      // Stores the arranger on the lookup under lookupMirrorKey as well.
      lookup.putUserData(lookupMirrorKey, arranger)
      // Redraws the lookup so the newly installed arranger takes effect.
      lookup.refreshUi(true, false)

      lookup to arranger
    }
  }

  @RequiresEdt
  private fun createLookup(
    lookupManager: LookupManager,
    editor: Editor,
  ): LookupImpl {
    // Runs non-cancelable, so progress cancellation cannot interrupt showLookup halfway.
    return ProgressManager.getInstance().computeInNonCancelableSection<LookupImpl, Exception> {
      // Shows the lookup with no items, an empty prefix, and InitialArranger; the caller then
      // swaps in the mirror arranger.
      lookupManager.showLookup(editor, emptyArray<LookupElement>(), "", InitialArranger) as LookupImpl
    }
  }

  /**
   * Creates or reuses the lookup mirror for this completion session and closes the session once the lookup is disposed.
   */
  suspend fun createLookupIfNecessary(
    project: Project,
    editor: Editor,
    focusDegree: LookupFocusDegree,
    session: BackendCompletionRequestSession,
  ) {
    // A null result means the lookup was disposed before setup, and nothing is registered.
    val (lookup, _) = lookupUpdateMutex.withLock {
      getOrCreateActiveLookup(project, editor, focusDegree, session)
    } ?: return

    val service = BackendCompletionService.getInstanceAsync()
    val sessionId = session.session.id
    withContext(Dispatchers.EDT) {
      // Registration is skipped for a disposed lookup, since its disposal has already happened and
      // the callback would never fire.
      if (!lookup.isLookupDisposed) {
        Disposer.register(lookup) {
          service.closeCompletionSession(sessionId)
        }
      }
    }
  }

  /**
   * Serves only while showLookup builds the empty lookup, marking it as a completion lookup until
   * getOrCreateActiveLookup installs the real arranger.
   */
  private object InitialArranger : LookupArranger.DefaultArranger(), BackendCompletionLookupMirrorArranger {
    override fun isCompletion(): Boolean = true
  }
}
