// Host IDE stand-in: editor ids.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class EditorId(val value: Int)

internal val openEditors = ConcurrentHashMap<EditorId, Editor>()

fun EditorId.findEditorOrNull(): Editor? = openEditors[this]
