/*
 * Queues each auto-popup request as the editor's id with the completion type, in scheduling order,
 * for the frontend to receive from requests; getInstance gives each project its own scheduler.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** Hands a project's auto-popup requests on to the frontend, which collects [requests]. */
class BackendAutopopupScheduler {
  /**
   * Unlimited, so a send never waits or fails for lack of room.
   */
  private val channel = Channel<Pair<EditorId, CompletionType>>(Channel.UNLIMITED)
  val requests: ReceiveChannel<Pair<EditorId, CompletionType>> = channel

  fun scheduleAutopopup(editor: Editor, completionType: CompletionType) {
    channel.trySendToleratingClosure(editor.id to completionType)
  }

  companion object {
    fun getInstance(project: Project): BackendAutopopupScheduler = project.service()
  }
}
