// Stand-in for the host IDE's remote agent sessions: the connection context and the process's watchers.
package com.intellij.platform.ijent.spi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.io.InputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

data class IjentConnectionContext(
  val mediator: IjentTcpSessionMediator,
  val platform: EelPlatform,
  val ijentPath: String,
  val connectionStrategy: IjentConnectionStrategy,
)

sealed interface IjentConnectionStrategy {
  data class Tcp(val deployInfo: TcpDeployInfo) : IjentConnectionStrategy
}

class IjentTcpSessionMediator(val ijentProcessScope: CoroutineScope, val processExit: Deferred<Unit>)

object IjentThreadPool {
  val coroutineContext = Dispatchers.IO
}

object IjentSessionMediatorUtils {
  fun createProcessScope(parentScope: CoroutineScope, label: String, log: Logger) = CoroutineScope(
    parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job) + CoroutineName(label) +
    CoroutineExceptionHandler { _, e -> log.warn("$label failed", e) })

  fun ijentProcessStderrLogger(stderr: InputStream, label: String, lastMessages: MutableSharedFlow<String>, log: Logger) =
    stderr.bufferedReader().forEachLine {
      log.info("$label stderr: $it")
      lastMessages.tryEmit(it)
    }

  suspend fun ijentProcessExitAwaiter(label: String, lastMessages: MutableSharedFlow<String>, log: Logger, exitCode: suspend () -> Int) {
    val code = exitCode()
    val stderr = if (code == 0) "" else ", last stderr:\n" + lastMessages.replayCache.joinToString("\n")
    log.info("$label exited with code $code$stderr")
  }

  suspend fun ijentProcessFinalizer(label: String, finalize: suspend () -> Unit) {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable) { finalize() }
    }
  }
}
