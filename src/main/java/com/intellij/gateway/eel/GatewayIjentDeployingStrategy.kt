/*
 * Copies an agent binary to a remote host over SSH, starts it there, and makes it reachable
 * through a forwarded TCP port. The deploy step asks the remote shell for the OS, uploads the
 * matching binary over SFTP to a fresh temp path, and marks it executable. It then launches the
 * binary with a random port argument, reads back the port the process actually listens on from its
 * stdout, and forwards that port locally. Background coroutines log stderr, wait for the process
 * to exit, and destroy it on finalization. When the exit waiter finishes, it completes the exit
 * promise given to the session mediator.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentProcessUtil
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.platform.ijent.spi.IjentThreadPool
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.asDisposable
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.executeAssertSuccess
import com.jetbrains.gateway.ssh.deploy.getFullStdoutLines
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.gateway.ssh.deploy.impl.SshSftpFileAccessor
import com.jetbrains.gateway.ssh.forwardPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.DataInputStream
import java.io.InputStream
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Built only through the companion create, which prepares the credentials off the calling thread.
 */
internal class GatewayIjentDeployingStrategy private constructor(
  private val parentScope: CoroutineScope,
  private val credentials: RemoteCredentials,
) : IjentIsolatedTcpDeployingStrategy() {
  /**
   * One executor serves the upload, the chmod and the launch, so all of them run over the same
   * credentials.
   */
  private val executor = SshCommandExecutor(credentials)
  /**
   * Used as the prefix for every coroutine name and log message about this process.
   */
  internal val ijentLabel: String = "TCP " + credentials.host

  /**
   * Order matters here: the OS reported by the shell picks both the binary and the remote path
   * before anything is uploaded.
   */
  override suspend fun deploy(): IjentConnectionContext {
    val shellFacade = withContext(Dispatchers.IO) {
      ShellFacade.fromExecutor(executor)
    }
    val targetPlatform = shellFacade.os.toEel()
    val accessor = SshSftpFileAccessor(executor)
    val ijentRemotePath = executor.deployIjentToRemoteMachine(accessor, targetPlatform)
    return createDeploymentResult(targetPlatform, ijentRemotePath)
  }

  private suspend fun createDeploymentResult(platform: EelPlatform, remoteIjentPath: String): IjentConnectionContext {
    // Every job below is launched in this scope. Cancelling it on failure tears all of them down
    // together.
    val ijentProcessScope = IjentSessionMediatorUtils.createProcessScope(parentScope, ijentLabel, mediatorLog)

    try {
      // The lifetime ends when the process scope is disposed, which also ends the remote command
      // and the port forward tied to it.
      val lifetime = ijentProcessScope.asDisposable().createLifetime()
      val process = withContext(Dispatchers.IO) {
        // The random port only feeds the launch arguments. The port actually used is read back
        // later from stdout.
        val port = TcpDeployInfo.localRandom()
        val argv = IjentProcessUtil.getIjentGrpcArgv(remoteIjentPath, true, false, port)
        executor.executeCommand(lifetime, *argv.map { ShellArgument.PlainText(it) }.toTypedArray(), usePty = false, redirectStderr = false)
      }

      // Replays up to 30 recent stderr lines and drops the oldest when full, so the exit waiter
      // can report what the process last printed.
      val lastStderrMessages = MutableSharedFlow<String>(30, 0, BufferOverflow.DROP_OLDEST)

      val (stdout, stderr) = process.extractStreams()

      // The stderr logger runs in an application-wide scope, so cancelling the process scope does
      // not stop it from draining stderr.
      val globalScope = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(GatewayScopeHolder::class.java).coroutineScope

      globalScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel stderr logger")) {
        IjentSessionMediatorUtils.ijentProcessStderrLogger(stderr, ijentLabel, lastStderrMessages, mediatorLog)
      }

      val awaiterJob = ijentProcessScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel exit awaiter")) {
        IjentSessionMediatorUtils.ijentProcessExitAwaiter(ijentLabel, lastStderrMessages, mediatorLog) {
          // Waits in one-second slices and calls ensureActive between them, so cancelling the
          // process scope breaks out of an otherwise blocking wait.
          while (!process.await(1.seconds.toJavaDuration())) {
            ensureActive()
          }

          // This is reached only after await returned true, so the exit code is expected to be
          // set.
          process.exitCode!!
        }
      }

      val finalizerJob = ijentProcessScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel finalizer")) {
        IjentSessionMediatorUtils.ijentProcessFinalizer(ijentLabel) {
          // Destruction runs in the application-wide scope, so the process scope being cancelled
          // cannot interrupt the kill.
          globalScope.destroyProcess(process)
        }
      }
      val exitPromise = CompletableDeferred<Unit>()
      // Whether the waiter finishes normally, by error or by cancellation, the exit promise
      // completes and the finalizer is cancelled. If the waiter failed, its error becomes the
      // cause.
      awaiterJob.invokeOnCompletion { err ->
        exitPromise.complete(Unit)
        finalizerJob.cancel(err?.let { CancellationException(it.message, it) })
      }

      // This runs after the waiter and finalizer exist, so a failure during port reading is still
      // covered by the catch that cancels the scope.
      val forwardedPort = forwardRemotePort(lifetime, stdout)

      return IjentConnectionContext(
        mediator = IjentTcpSessionMediator(ijentProcessScope, exitPromise),
        platform = platform,
        ijentPath = remoteIjentPath,
        connectionStrategy = IjentConnectionStrategy.Tcp(TcpDeployInfo.localFixedPort(forwardedPort)),
      )
    }
    catch (e: Throwable) {
      // Stops the jobs and ends the lifetime before rethrowing, so a half-built deployment leaves
      // no coroutines behind.
      ijentProcessScope.cancel("Failed to create IJent deployment", e)
      throw e
    }
  }

  /**
   * Does nothing if the process has already exited. Otherwise a kill(false) is issued at once, and
   * a watchdog waits up to 5 seconds and then calls kill(true) if the process is still alive. The
   * finally block runs that check even if the wait is cancelled.
   */
  private fun CoroutineScope.destroyProcess(process: CommandExecutionResultWithRawStreams) {
    if (process.isAlive) {
      launch(Dispatchers.IO + CoroutineName("$ijentLabel destruction")) {
        try {
          process.await(5.seconds.toJavaDuration())
        }
        finally {
          if (process.isAlive) {
            mediatorLog.warn("The process $ijentLabel is still alive, it will be killed")
            process.kill(true)
          }
        }
      }

      launch(Dispatchers.IO) {
        if (mediatorLog.isDebugEnabled) {
          mediatorLog.debug("Killing $ijentLabel")
        }
        process.kill(false)
      }
    }
  }

  /**
   * Both the read and the forward block, so they run on Dispatchers.IO.
   */
  private suspend fun forwardRemotePort(lifetime: Lifetime, stdout: InputStream): Int {
    return withContext(Dispatchers.IO) {
      // runInterruptible lets the 30-second timeout interrupt a blocked stream read. For example,
      // bytes 0x1F 0x90 read as 8080, and a silent process fails with a timeout.
      val remotePort = withTimeout(30.seconds) {
        runInterruptible {
          stdout.readPort()
        }
      }
      // Passes 0 as the local port. The Int returned is what the connection strategy uses as its
      // fixed local port.
      credentials.forwardPort(lifetime, remotePort, 0)
    }
  }

  // The remote process reports the port it listens on as an unsigned short on its stdout.
  internal fun InputStream.readPort(): Int = DataInputStream(this).readUnsignedShort()

  companion object {
    // This single logger is shared by every instance, and it is keyed to the mediator class.
    internal val mediatorLog = Logger.getInstance(IjentTcpSessionMediator::class.java)

    suspend fun create(parentScope: CoroutineScope, config: SshConfig): GatewayIjentDeployingStrategy {
      val credentials = withContext(Dispatchers.IO) {
        config.copyToCredentials()
      }
      return GatewayIjentDeployingStrategy(parentScope, credentials)
    }
  }
}

/**
 * Created lazily and used only by the upload and chmod steps of deployment.
 */
private val gatewayStrategyLog by lazy { Logger.getInstance(GatewayIjentDeployingStrategy::class.java) }

/**
 * An unknown architecture is passed through as Unknown, but an unknown OS kind throws
 * IllegalStateException.
 */
internal fun DeployTargetOS.toEel(): EelPlatform {
  val platformArch = when (osArch) {
    DeployTargetOS.OSArch.X86_64 -> EelPlatform.Arch.X86_64
    DeployTargetOS.OSArch.ARM_64 -> EelPlatform.Arch.ARM_64
    DeployTargetOS.OSArch.UNKNOWN -> EelPlatform.Arch.Unknown
  }

  return when (osKind) {
    DeployTargetOS.OSKind.Unknown -> error("Unknown OS")
    DeployTargetOS.OSKind.Windows -> EelPlatform.Windows(platformArch)
    DeployTargetOS.OSKind.Linux -> EelPlatform.Linux(platformArch)
    DeployTargetOS.OSKind.MacOs -> EelPlatform.Darwin(platformArch)
  }
}

// Creates a temporary file via PowerShell and takes its directory from the "Directory:" line of the output.
private suspend fun SshCommandExecutor.getWinTempDir(): String {
  // Has a two-second timeout, so a slow PowerShell start makes this step fail.
  val lines = executeAndWait(arrayOf(
    ShellArgument.PlainText("powershell.exe"),
    ShellArgument.PlainText("-NoProfile"),
    ShellArgument.PlainText("-Command"),
    ShellArgument.PlainText("New-TemporaryFile"),
  ), Duration.ofSeconds(2), true, false).getFullStdoutLines()

  // A line such as "    Directory: C:\Temp\x" becomes "C:/Temp/x". If no such line appears, an
  // error is thrown.
  return lines.firstOrNull { it.trimStart().startsWith("Directory:") }
    ?.substringAfter("Directory:")
    ?.trim()
    ?.replace("\\", "/")
    ?: error("Temp directory not found")
}

private suspend fun SshCommandExecutor.produceRemotePathToIjent(platform: EelPlatform): String {
  // A fresh UUID per call gives each deployment its own directory, so repeated deploys to one host
  // do not overwrite each other's binary.
  val uuid = UUID.randomUUID().toString()

  // On Windows this first runs a PowerShell command to find the temp directory. Other platforms
  // use a fixed /tmp base.
  if (platform is EelPlatform.Windows) {
    val winTempDir = getWinTempDir()
    return "$winTempDir/ijent/$uuid/ijent.exe"
  }

  return "/tmp/ijent/$uuid/ijent"
}

/**
 * Runs inside a cancellable background progress task and returns the remote path of the uploaded,
 * executable binary.
 */
internal suspend fun SshCommandExecutor.deployIjentToRemoteMachine(accessor: HostFileAccessor, platform: EelPlatform): String =
  withBackgroundProgress(ProjectUtil.currentOrDefaultProject(null),
                         GatewayBundle.message("modal.progress.title.deploying.ijent.binary"),
                         TaskCancellation.cancellable()) {
    val provider = IjentExecFileProvider.getInstance()
    val ijentBinary = provider.getIjentBinary(platform)
    reportRawProgress { progressReporter ->
      val progressAdapter = ReporterProgressTrackerAdapter(progressReporter, this@withBackgroundProgress, Files.size(ijentBinary))

      val ijentRemotePath = produceRemotePathToIjent(platform)
      try {
        withContext(Dispatchers.IO) {
          accessor.uploadFile(ijentBinary, ijentRemotePath, progressAdapter)
        }
      }
      catch (e: Throwable) {
        // An upload failure is logged as a warning and rethrown, so deploy fails before any launch
        // is attempted.
        gatewayStrategyLog.warn("Failed to upload IJent binary to remote machine", e)
        throw e
      }

      try {
        withContext(Dispatchers.IO) {
          executeAssertSuccess(arrayOf(
            ShellArgument.PlainText("chmod"),
            ShellArgument.PlainText("+x"),
            ShellArgument.PlainText(ijentRemotePath),
          ))
        }
      }
      catch (e: Throwable) {
        // A chmod failure is logged at error level and rethrown, since the binary cannot be
        // started without the execute bit.
        gatewayStrategyLog.error("Failed to make IJent binary executable on remote machine", e)
        throw e
      }

      return@withBackgroundProgress ijentRemotePath
    }
  }
