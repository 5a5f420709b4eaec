package com.intellij.gateway.eel

import com.intellij.platform.util.progress.RawProgressReporter
import com.jetbrains.gateway.ssh.deploy.ProgressTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Reports an upload's share of bytes sent; stops it once the progress is cancelled.
internal class ReporterProgressTrackerAdapter(
  private val progressReporter: RawProgressReporter,
  private val coroutineScope: CoroutineScope,
  private val totalBytes: Long,
) : ProgressTracker {
  override fun bytesSent(sent: Long) {
    coroutineScope.ensureActive()
    progressReporter.fraction(sent.toDouble() / totalBytes)
  }
}
