// Host IDE stand-in: UI thread only.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
