// Host IDE stand-in: an editor, its text and caret.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.openEditors
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

private val lastId = AtomicInteger()

/**
 * Unlike IntelliJ's Editor interface, the text and caret offset are fixed values here.
 */
class Editor(val project: Project, val text: String, val caretOffset: Int = text.length) {
  val id = EditorId(lastId.incrementAndGet())

  init {
    openEditors[id] = this
  }

  fun release() {
    openEditors.remove(id)
  }
}
