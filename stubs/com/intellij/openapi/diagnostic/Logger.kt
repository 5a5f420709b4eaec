// Stand-in for the host IDE's logger, onto java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  fun info(message: String) = log.info(message)

  fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)

  fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

  companion object {
    // The logger category here is the bare class name, unlike IntelliJ's getInstance(Class), which
    // prefixes it with '#'.
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
