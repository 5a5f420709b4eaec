// Stand-in for the host IDE's raw progress reporting: logs each fraction.
package com.intellij.platform.util.progress

import java.util.logging.Logger

fun interface RawProgressReporter {
  fun fraction(fraction: Double?)
}

inline fun <T> reportRawProgress(action: (RawProgressReporter) -> T): T =
  action { Logger.getLogger("progress").info("Done: $it") }
