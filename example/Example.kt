// Does the host's and the frontend's part for an editor whose text is the arguments.
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.*
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.completion.backend.split.*
import com.intellij.platform.completion.backend.split.mirror.BackendCompletionLookupMirror
import com.intellij.platform.completion.common.protocol.*
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.*
import com.intellij.platform.ide.productMode.IdeProductMode
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.flowOf

fun main(args: Array<String>) = runBlocking {
  val project = Project("example")
  // The joined arguments are the text, with the caret at its end, so the last word is the prefix:
  // for the arguments foo fob fo the words foo and fob are offered, with ids 0 and 1, and fo
  // itself is left out.
  val editor = Editor(project, args.joinToString(" "))
  // Both settings are ones the test turns off, one at a time, to switch frontend completion off.
  Registry.flags["remdev.completion.on.frontend"] = true
  IdeProductMode.isMonolith = false
  val support = BackendNewRdCompletionSupportImpl()
  println("frontend completion: ${support.isFrontendRdCompletionOnImpl(editor)}")
  println("backend action: ${support.isBackendCompletionActionAvailableImpl(editor)}")
  println("auto-popup scheduled: ${support.scheduleAutopopupOnFrontend(project, editor, CompletionType.BASIC)}")
  // The scheduler's channel is unlimited and was just sent to, so this receive returns at once
  // with the editor's id and BASIC.
  println("frontend received: ${BackendAutopopupScheduler.getInstance(project).requests.receive()}")

  val service = BackendCompletionService.getInstanceAsync()
  val session = service.createRequestSession(RpcCompletionRequest(1, editor.id))
  val ids = mutableListOf<RpcCompletionItemId>()
  session.runSession {
    println(it)
    // Adding at index 0 reverses the order: for foo and fob the list ends as ids 1 then 0.
    if (it is RpcCompletionResponseEvent.NewItem) ids.add(0, it.id)
  }

  val scope = CoroutineScope(Dispatchers.EDT)
  val mirror = BackendCompletionLookupMirror(object : ClientAppSession {}, scope)
  mirror.createLookupIfNecessary(project, editor, LookupFocusDegree.FOCUSED, session)
  // With ids 1 and 0, the state change shows fob then foo with foo current, ItemSelected makes fob
  // current, and Cancel for request 1 hides the lookup; the null entry only prints the lookup just
  // created.
  for (event in listOf(null, LookupStateChanged(1, null, ids, ids.lastOrNull()?.let(::Selection)),
                       ItemSelected(project.projectId, ids.firstOrNull()), Cancel(project.projectId, 1))) {
    event?.let { mirror.streamLookupEvents(flowOf(it)) }
    // A pass on the UI thread, where the mirror handles its events, waits for this one.
    val lookup = withContext(Dispatchers.EDT) { LookupManager.getInstance(project).activeLookup as LookupImpl? }
    println("${event ?: "created"}: lookup ${lookup?.items?.map { it.lookupString }}, current ${lookup?.currentItem?.lookupString}" +
            ", mirror ${lookup?.let(support::isNewFrontendLookup)}, request session alive ${session.isAlive}")
  }
  scope.cancel()

  // A copy whose id is no longer among the open editors, so no live session is made for request 2.
  val released = Editor(project, editor.text).apply { release() }
  service.createRequestSession(RpcCompletionRequest(2, released.id)).runSession { println("released editor: $it") }
}
