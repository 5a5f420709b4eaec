// Stand-in for the host IDE's SSH layer: remote commands, their results, the remote shell and file uploads.
package com.jetbrains.gateway.ssh.deploy

import com.jcraft.jsch.ChannelExec
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.InputStream
import java.nio.file.Path
import java.time.Duration

sealed class ShellArgument(val text: String) {
  class PlainText(text: String) : ShellArgument(text)
}

class CommandExecutionResultWithRawStreams(private val channel: ChannelExec, private val stdout: InputStream, private val stderr: InputStream) {
  val isAlive: Boolean get() = !channel.isClosed
  val exitCode: Int? get() = if (isAlive) null else channel.exitStatus

  fun extractStreams() = stdout to stderr

  fun await(timeout: Duration): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (isAlive && System.nanoTime() < deadline) Thread.sleep(10)
    return !isAlive
  }

  // sshd sends root's processes no SSH signals: closing the channel ends the process's stdin.
  fun kill(force: Boolean) = channel.disconnect()
}

class CommandOutput(val exitCode: Int?, val stdout: String, val stderr: String)

fun CommandOutput.getFullStdoutLines() = stdout.lines()

fun SshCommandExecutor.executeAndWait(args: Array<ShellArgument>, timeout: Duration, usePty: Boolean, redirectStderr: Boolean): CommandOutput {
  val lifetime = Lifetime()
  val process = executeCommand(lifetime, *args, usePty = usePty, redirectStderr = redirectStderr)
  try {
    process.await(timeout)
  }
  finally {
    lifetime.terminate()
  }
  val (stdout, stderr) = process.extractStreams()
  return CommandOutput(process.exitCode, stdout.reader().readText(), stderr.reader().readText())
}

fun SshCommandExecutor.executeAssertSuccess(args: Array<ShellArgument>) {
  val output = executeAndWait(args, Duration.ofMinutes(1), false, false)
  check(output.exitCode == 0) { "${args[0].text} failed: ${output.stderr}" }
}

class ShellFacade private constructor(val os: DeployTargetOS) {
  companion object {
    fun fromExecutor(executor: SshCommandExecutor): ShellFacade {
      fun run(vararg args: String) = executor.executeAndWait(args.map { ShellArgument.PlainText(it) }.toTypedArray(), Duration.ofSeconds(10), false, false)

      val uname = run("uname", "-sm")
      val (kind, arch) = uname.stdout.trim().split(" ") + ""
      val os = when {
        uname.exitCode != 0 -> if (run("cmd", "/c", "ver").exitCode == 0) OSKind.Windows else OSKind.Unknown
        kind == "Linux" -> OSKind.Linux
        kind == "Darwin" -> OSKind.MacOs
        else -> OSKind.Unknown
      }
      return ShellFacade(DeployTargetOS(os, when (arch) {
        "x86_64", "amd64" -> OSArch.X86_64
        "aarch64", "arm64" -> OSArch.ARM_64
        else -> OSArch.UNKNOWN
      }))
    }
  }
}

fun interface ProgressTracker {
  fun bytesSent(sent: Long)
}

interface HostFileAccessor {
  fun uploadFile(localPath: Path, remotePath: String, tracker: ProgressTracker)
}
