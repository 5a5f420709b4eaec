// Stand-in for the host IDE's projects: there is only the default one.
package com.intellij.openapi.project

class Project

object ProjectUtil {
  private val defaultProject = Project()

  fun currentOrDefaultProject(project: Project?) = project ?: defaultProject
}
