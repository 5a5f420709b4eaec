// Stand-in for the host IDE's SSH layer: running remote commands and uploading files, on JSch.
package com.jetbrains.gateway.ssh.deploy.impl

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SftpProgressMonitor
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ProgressTracker
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.openSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Path

class SshCommandExecutor(credentials: RemoteCredentials) {
  internal val session by lazy { credentials.openSession() }

  fun executeCommand(lifetime: Lifetime, vararg args: ShellArgument, usePty: Boolean, redirectStderr: Boolean): CommandExecutionResultWithRawStreams {
    val channel = session.openChannel("exec") as ChannelExec
    channel.setCommand(args.joinToString(" ") { quote(it.text) })
    channel.setPty(usePty)
    val result = CommandExecutionResultWithRawStreams(channel, channel.inputStream, channel.extInputStream)
    lifetime.onTermination { channel.disconnect() }
    channel.connect()
    return result
  }

  private fun quote(text: String) = if (text.matches(Regex("[\\w./:=@+-]+"))) text else "'" + text.replace("'", "'\\''") + "'"
}

class SshSftpFileAccessor(private val executor: SshCommandExecutor) : HostFileAccessor {
  override fun uploadFile(localPath: Path, remotePath: String, tracker: ProgressTracker) {
    val sftp = executor.session.openChannel("sftp") as ChannelSftp
    sftp.connect()
    try {
      val parts = remotePath.split('/').dropLast(1)
      for (dir in parts.indices.map { parts.take(it + 1).joinToString("/") }.filter { it.isNotEmpty() }) {
        try {
          sftp.stat(dir)
        }
        catch (e: SftpException) {
          sftp.mkdir(dir)
        }
      }
      var sent = 0L
      sftp.put(localPath.toString(), remotePath, object : SftpProgressMonitor {
        override fun init(op: Int, src: String, dest: String, max: Long) {}

        override fun count(count: Long) = true.also { sent += count; tracker.bytesSent(sent) }

        override fun end() {}
      })
    }
    finally {
      sftp.disconnect()
    }
  }
}
