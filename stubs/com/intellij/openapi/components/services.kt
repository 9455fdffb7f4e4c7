// Host IDE stand-in: services, each created on first use.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

@PublishedApi
internal val applicationServices = ConcurrentHashMap<Class<*>, Any>()

inline fun <reified T : Any> service(): T = applicationServices.serviceOf(T::class.java)

inline fun <reified T : Any> Project.service(): T = services.serviceOf(T::class.java)

@PublishedApi
internal fun <T : Any> ConcurrentHashMap<Class<*>, Any>.serviceOf(type: Class<T>): T {
  // Builds any class on first request; IntelliJ throws for unregistered services.
  return type.cast(computeIfAbsent(type) { type.getDeclaredConstructor().newInstance() })
}
