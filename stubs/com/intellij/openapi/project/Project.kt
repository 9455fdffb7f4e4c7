// Host IDE stand-in: an open project.
package com.intellij.openapi.project

import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.openProjects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val lastId = AtomicInteger()

class Project(val name: String) {
  @PublishedApi
  internal val services = ConcurrentHashMap<Class<*>, Any>()
  val projectId = ProjectId(lastId.incrementAndGet())

  init {
    openProjects[projectId] = this
  }
}
