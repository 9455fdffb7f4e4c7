// Host IDE stand-in: its code completion and split-mode completion support.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

enum class CompletionType { BASIC, SMART }

/**
 * Holds only the element, unlike IntelliJ's CompletionResult, which also carries a prefix matcher
 * and a sorter.
 */
class CompletionResult(val lookupElement: LookupElement)

/** Each word of the editor's text that starts with the prefix before the caret, but the one typed. */
fun performCompletion(editor: Editor): List<CompletionResult> {
  val prefix = editor.text.substring(0, editor.caretOffset).takeLastWhile { it.isLetterOrDigit() || it == '_' }
  return Regex("\\w+").findAll(editor.text)
    .filter { it.range.last + 1 != editor.caretOffset && it.value.startsWith(prefix) }
    .map { it.value }.distinct()
    .map { CompletionResult(LookupElement(it)) }.toList()
}

interface NewRdCompletionSupport {
  val isFrontendForIntelliJBackend: Boolean

  fun isFrontendRdCompletionOnImpl(editor: Editor?): Boolean

  fun scheduleAutopopupOnFrontend(project: Project, editor: Editor, completionType: CompletionType): Boolean

  fun noPsiAvailable(editor: Editor)

  fun isBackendCompletionActionAvailableImpl(editor: Editor): Boolean

  fun isNewFrontendLookup(lookup: Lookup): Boolean

  companion object {
    private val logger = Logger("NewRdCompletionSupport")

    fun reportSuboptimalUsage(message: () -> String) {
      logger.debug(message)
    }
  }
}

object NewRdCompletionVetoSupport {
  val vetoedEditors: MutableSet<Editor> = ConcurrentHashMap.newKeySet()

  fun isAllowed(editor: Editor?): Boolean = editor == null || editor !in vetoedEditors
}
