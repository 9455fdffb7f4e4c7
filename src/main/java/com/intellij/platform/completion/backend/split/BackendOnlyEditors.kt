package com.intellij.platform.completion.backend.split

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

/** Editors whose completion stays on the backend while frontend completion is on. */
class BackendOnlyEditors {
  private val editors: MutableSet<Editor> = ConcurrentHashMap.newKeySet()

  fun registerBackendOnlyEditor(editor: Editor) {
    editors += editor
  }

  fun isBackendOnlyEditor(editor: Editor): Boolean = editor in editors
}
