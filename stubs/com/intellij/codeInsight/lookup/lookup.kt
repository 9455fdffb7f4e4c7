// Host IDE stand-in: the lookup of completion items.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

interface Lookup

class LookupElement(val lookupString: String)

enum class LookupFocusDegree { FOCUSED, SEMI_FOCUSED, UNFOCUSED }

abstract class LookupArranger {
  val items = mutableListOf<LookupElement>()

  open fun arrangeItems(): Pair<List<LookupElement>, Int> = items.toList() to (if (items.isEmpty()) -1 else 0)

  open fun isCompletion(): Boolean = false

  open class DefaultArranger : LookupArranger()
}

class LookupManager {
  @Volatile
  var activeLookup: Lookup? = null
    private set

  /**
   * Ignores editor and prefix and shows no popup, where IntelliJ's manager shows the lookup in
   * that editor.
   */
  fun showLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): Lookup? {
    hideActiveLookup()
    arranger.items += items
    return LookupImpl(arranger).also {
      it.refreshUi(false, false)
      activeLookup = it
    }
  }

  fun hideActiveLookup() {
    val lookup = activeLookup as LookupImpl? ?: return
    activeLookup = null
    Disposer.dispose(lookup)
  }

  companion object {
    fun getInstance(project: Project): LookupManager = project.service()
  }
}
