// Stand-in for the host IDE's background progress: runs the task and logs its title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

object TaskCancellation {
  fun cancellable() = this
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T {
  Logger.getLogger("progress").info(title)
  return coroutineScope(action)
}
