// Host IDE stand-in: project ids.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

data class ProjectId(val value: Int)

internal val openProjects = ConcurrentHashMap<ProjectId, Project>()

fun ProjectId.findProjectOrNull(): Project? = openProjects[this]
