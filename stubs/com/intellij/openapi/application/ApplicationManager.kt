// Stand-in for the host IDE's access to its one application.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx

interface Application

object ApplicationManager {
  private val application = ComponentManagerEx()

  fun getApplication(): Application = application
}
