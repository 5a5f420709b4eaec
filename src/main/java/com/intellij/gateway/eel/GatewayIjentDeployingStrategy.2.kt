package com.intellij.gateway.eel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectUtil
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.util.progress.reportRawProgress
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.executeAssertSuccess
import com.jetbrains.gateway.ssh.deploy.getFullStdoutLines
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val gatewayStrategyLog by lazy { Logger.getInstance(GatewayIjentDeployingStrategy::class.java) }

internal fun DeployTargetOS.toEel(): EelPlatform {
  val platformArch = when (osArch) {
    DeployTargetOS.OSArch.X86_64 -> EelPlatform.Arch.X86_64
    DeployTargetOS.OSArch.ARM_64 -> EelPlatform.Arch.ARM_64
    DeployTargetOS.OSArch.UNKNOWN -> EelPlatform.Arch.Unknown
  }

  return when (osKind) {
    // An unknown OS has no Eel platform and throws IllegalStateException, while an unknown
    // architecture is passed through as Unknown.
    DeployTargetOS.OSKind.Unknown -> error("Unknown OS")
    DeployTargetOS.OSKind.Windows -> EelPlatform.Windows(platformArch)
    DeployTargetOS.OSKind.Linux -> EelPlatform.Linux(platformArch)
    DeployTargetOS.OSKind.MacOs -> EelPlatform.Darwin(platformArch)
  }
}

// Creates a temporary file via PowerShell and takes its directory from the "Directory:" line of the output.
private suspend fun SshCommandExecutor.getWinTempDir(): String {
  // The command is bounded to two seconds, and stdout is read only after it ends.
  val lines = executeAndWait(arrayOf(
    ShellArgument.PlainText("powershell.exe"),
    ShellArgument.PlainText("-NoProfile"),
    ShellArgument.PlainText("-Command"),
    ShellArgument.PlainText("New-TemporaryFile"),
  ), Duration.ofSeconds(2), true, false).getFullStdoutLines()

  return lines.firstOrNull { it.trimStart().startsWith("Directory:") }
    ?.substringAfter("Directory:")
    ?.trim()
    ?.replace("\\", "/")
    ?: error("Temp directory not found")
}

private suspend fun SshCommandExecutor.produceRemotePathToIjent(platform: EelPlatform): String {
  // A fresh UUID directory for every deployment keeps repeated deployments to the same host from
  // writing to the same path.
  val uuid = UUID.randomUUID().toString()

  if (platform is EelPlatform.Windows) {
    val winTempDir = getWinTempDir()
    return "$winTempDir/ijent/$uuid/ijent.exe"
  }

  return "/tmp/ijent/$uuid/ijent"
}

internal suspend fun SshCommandExecutor.deployIjentToRemoteMachine(accessor: HostFileAccessor, platform: EelPlatform): String =
  withBackgroundProgress(ProjectUtil.currentOrDefaultProject(null),
                         GatewayBundle.message("modal.progress.title.deploying.ijent.binary"),
                         TaskCancellation.cancellable()) {
    val provider = IjentExecFileProvider.getInstance()
    val ijentBinary = provider.getIjentBinary(platform)
    reportRawProgress { progressReporter ->
      val progressAdapter = ReporterProgressTrackerAdapter(progressReporter, this@withBackgroundProgress, Files.size(ijentBinary))

      val ijentRemotePath = this@deployIjentToRemoteMachine.produceRemotePathToIjent(platform)
      try {
        withContext(Dispatchers.IO) {
          accessor.uploadFile(ijentBinary, ijentRemotePath, progressAdapter)
        }
      }
      catch (e: Throwable) {
        // The failure is logged and rethrown so the caller still gets the original exception.
        gatewayStrategyLog.warn("Failed to upload IJent binary to remote machine", e)
        throw e
      }

      // chmod runs only after the upload returns, because the file must exist at that path.
      try {
        withContext(Dispatchers.IO) {
          this@deployIjentToRemoteMachine.executeAssertSuccess(arrayOf(
            ShellArgument.PlainText("chmod"),
            ShellArgument.PlainText("+x"),
            ShellArgument.PlainText(ijentRemotePath),
          ))
        }
      }
      catch (e: Throwable) {
        // Unlike an upload failure, this one is logged at error level.
        gatewayStrategyLog.error("Failed to make IJent binary executable on remote machine", e)
        throw e
      }

      return@withBackgroundProgress ijentRemotePath
    }
  }
