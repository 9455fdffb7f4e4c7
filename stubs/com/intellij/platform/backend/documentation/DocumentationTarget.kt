// Host IDE stand-in: a documentation target.
package com.intellij.platform.backend.documentation

interface DocumentationTarget
