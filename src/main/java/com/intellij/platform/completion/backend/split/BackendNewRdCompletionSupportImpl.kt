/*
 * Decides, on the backend, whether completion runs on the frontend and which editors keep the
 * backend action. isFrontendRdCompletionOnImpl is the main switch, and
 * isBackendCompletionActionAvailableImpl builds on it. scheduleAutopopupOnFrontend uses that
 * result to choose between leaving the autopopup to the caller and scheduling it through
 * BackendAutopopupScheduler.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.NewRdCompletionSupport
import com.intellij.codeInsight.completion.NewRdCompletionVetoSupport
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.completion.backend.split.mirror.BackendCompletionLookupMirrorArranger
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.PlatformUtils

class BackendNewRdCompletionSupportImpl : NewRdCompletionSupport {
  override val isFrontendForIntelliJBackend: Boolean
    get() = false

  /**
   * All conditions must hold: the registry flag, a non-monolith mode, neither CLion nor Rider, and
   * the veto check for this editor.
   */
  override fun isFrontendRdCompletionOnImpl(editor: Editor?): Boolean {
    return Registry.`is`("remdev.completion.on.frontend") && !IdeProductMode.isMonolith && !PlatformUtils.isCLion() && !PlatformUtils.isRider() &&
           NewRdCompletionVetoSupport.isAllowed(editor)
  }

  override fun scheduleAutopopupOnFrontend(project: Project, editor: Editor, completionType: CompletionType): Boolean {
    // When the backend action is available, it returns false and schedules nothing.
    if (isBackendCompletionActionAvailableImpl(editor)) {
      return false
    }
    NewRdCompletionSupport.reportSuboptimalUsage {
      "Invoke auto-popup from frontend side."
    }
    BackendAutopopupScheduler.getInstance(project).scheduleAutopopup(editor, completionType)
    return true
  }

  override fun noPsiAvailable(editor: Editor) {
  }

  override fun isBackendCompletionActionAvailableImpl(editor: Editor): Boolean {
    // When frontend completion is off, every editor keeps the backend action. When it is on, only
    // editors that BackendOnlyEditors reports keep it.
    return if (isFrontendRdCompletionOnImpl(editor)) {
      service<BackendOnlyEditors>().isBackendOnlyEditor(editor)
    }
    else {
      true
    }
  }

  override fun isNewFrontendLookup(lookup: Lookup): Boolean {
    // A lookup that is not a LookupImpl, or has another arranger, yields false.
    return (lookup as? LookupImpl)?.arranger is BackendCompletionLookupMirrorArranger
  }
}
