/*
 * Checks the backend's split completion against the stubbed host: when frontend completion is on,
 * where auto-popup requests go, what a request session streams and how the lookup mirror applies
 * the frontend's lookup events. splitMode puts every setting back to the state in which frontend
 * completion is on before each test, and the UI-thread scope is cancelled after each. The
 * completion service is application-wide and keyed by request id, so each test uses its own id.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionType.*
import com.intellij.codeInsight.completion.NewRdCompletionVetoSupport
import com.intellij.codeInsight.lookup.*
import com.intellij.codeInsight.lookup.LookupFocusDegree.*
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.completion.backend.split.mirror.BackendCompletionLookupMirror
import com.intellij.platform.completion.common.protocol.*
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent.*
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.*
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.flowOf
import kotlin.test.*

private const val FLAG = "remdev.completion.on.frontend"

class BackendCompletionTest {
  private val support = BackendNewRdCompletionSupportImpl()
  private val project = Project("test")
  private val editor = Editor(project, "alpha alps altitude al")
  /**
   * alpha, alps and altitude get ids 0, 1, 2; al itself ends at the caret and is left out.
   */
  private val ids = (0..2).map(::RpcCompletionItemId)
  /**
   * runBlocking because the service getter suspends.
   */
  private val service = runBlocking { BackendCompletionService.getInstanceAsync() }
  private val scope = CoroutineScope(Dispatchers.EDT)
  private val mirror = BackendCompletionLookupMirror(object : ClientAppSession {}, scope)

  @BeforeTest
  fun splitMode() {
    Registry.flags[FLAG] = true
    IdeProductMode.isMonolith = false
    PlatformUtils.platformPrefix = "idea"
    NewRdCompletionVetoSupport.vetoedEditors.clear()
  }

  @AfterTest
  fun cancelScope() = scope.cancel()

  private fun create(requestId: Int) = service.createRequestSession(RpcCompletionRequest(requestId, editor.id))

  /**
   * Runs the session to its end and returns every event in order.
   */
  private suspend fun BackendCompletionRequestSession.events() =
    mutableListOf<RpcCompletionResponseEvent>().also { events -> runSession { events += it } }

  // The mirror handles its events on the UI thread: a pass there waits for those sent before.
  private suspend fun send(event: RpcLookupElementEvent): LookupImpl? {
    mirror.streamLookupEvents(flowOf(event))
    return withContext(Dispatchers.EDT) { LookupManager.getInstance(project).activeLookup as LookupImpl? }
  }

  @Test
  fun `each condition turns frontend completion off`() {
    assertTrue(support.isFrontendRdCompletionOnImpl(editor))
    // splitMode before each lambda turns the previous one back, so only one setting is off per
    // check.
    for (turnOff in listOf({ Registry.flags[FLAG] = false }, { IdeProductMode.isMonolith = true }, { PlatformUtils.platformPrefix = "CLion" },
                           { PlatformUtils.platformPrefix = "Rider" }, { NewRdCompletionVetoSupport.vetoedEditors += editor })) {
      splitMode()
      turnOff()
      assertFalse(support.isFrontendRdCompletionOnImpl(editor))
    }
  }

  @Test
  fun `backend action is available with frontend completion off or for backend-only editors`() {
    // Frontend completion is on and the editor is not yet backend-only.
    assertFalse(support.isBackendCompletionActionAvailableImpl(editor))
    service<BackendOnlyEditors>().registerBackendOnlyEditor(editor)
    assertTrue(support.isBackendCompletionActionAvailableImpl(editor))
    IdeProductMode.isMonolith = true
    // A new editor, never registered, passes because frontend completion is now off.
    assertTrue(support.isBackendCompletionActionAvailableImpl(Editor(project, "")))
  }

  @Test
  fun `auto-popup goes to the frontend unless the backend action is available`() = runBlocking {
    val requests = BackendAutopopupScheduler.getInstance(project).requests
    assertTrue(support.scheduleAutopopupOnFrontend(project, editor, SMART))
    assertEquals(editor.id to SMART, requests.receive())
    IdeProductMode.isMonolith = true
    assertFalse(support.scheduleAutopopupOnFrontend(project, editor, BASIC))
    assertTrue(requests.isEmpty)
  }

  @Test
  fun `live session streams the words that complete the prefix`() = runBlocking {
    assertEquals(listOf(NewItem(ids[0], "alpha"), NewItem(ids[1], "alps"), NewItem(ids[2], "altitude"), End), create(100).events())
  }

  @Test
  fun `request for a released editor fails`() = runBlocking {
    editor.release()
    // With the editor released its id is no longer found, so the service gives the failed session.
    assertEquals(listOf<RpcCompletionResponseEvent>(Failed(101)), create(101).events())
  }

  @Test
  fun `closing the completion session stops its request session and drops its sends`() = runBlocking {
    val session = create(102)
    // The session id equals the request id, 102, for sessions the service creates.
    service.closeCompletionSession(session.session.id)
    assertNull(service.findRequestSession(102))
    assertTrue(session.events().isEmpty())
  }

  @Test
  fun `state change shows the items in the frontend's order`() = runBlocking {
    // Running the session first stores all three results before the mirror looks them up.
    create(200).events()
    // Reversed ids show altitude, alps, alpha, and Selection of id 1 makes alps current.
    val lookup = send(LookupStateChanged(200, SEMI_FOCUSED, ids.reversed(), Selection(ids[1])))!!
    assertEquals(listOf("altitude", "alps", "alpha"), lookup.items.map { it.lookupString })
    assertEquals("alps", lookup.currentItem.lookupString)
    assertEquals(SEMI_FOCUSED, lookup.lookupFocusDegree)
    assertTrue(support.isNewFrontendLookup(lookup))
    assertFalse(support.isNewFrontendLookup(LookupImpl(LookupArranger.DefaultArranger())))
    // From a background scope as well.
    BackendCompletionLookupMirror(object : ClientAppSession {}, scope + Dispatchers.Default)
      .streamLookupEvents(flowOf(LookupStateChanged(200, FOCUSED, ids, Selection(ids[2]))))
    // This mirror's events are not followed by a UI-thread pass here, so the check polls every 10
    // ms and gives up after 5 seconds.
    withTimeout(5000) { while (lookup.currentItem?.lookupString != "altitude") delay(10) }
  }

  @Test
  fun `selected item becomes the current one`() = runBlocking {
    create(201).events()
    // Fills the lookup with all three items before the selection is sent.
    send(LookupStateChanged(201, null, ids, null))
    assertEquals("altitude", send(ItemSelected(project.projectId, ids[2]))!!.currentItem.lookupString)
  }

  @Test
  fun `cancel hides the lookup of its own request only`() = runBlocking {
    create(202).events()
    send(LookupStateChanged(202, null, ids, null))
    // A cancel for another request id leaves the lookup shown.
    assertNotNull(send(Cancel(project.projectId, 201)))
    assertNull(send(Cancel(project.projectId, 202)))
  }

  @Test
  fun `hiding the created lookup closes the completion session`() = runBlocking {
    val session = create(203)
    mirror.createLookupIfNecessary(project, editor, FOCUSED, session)
    // Hidden on the UI thread; the test then expects the request session stopped.
    withContext(Dispatchers.EDT) { LookupManager.getInstance(project).hideActiveLookup() }
    assertFalse(session.isAlive)
  }
}
