// Stand-in for the host IDE's SSH layer: a remote machine's OS, sessions and port forwarding, on JSch.
package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jetbrains.rd.util.lifetime.Lifetime

data class DeployTargetOS(val osKind: OSKind, val osArch: OSArch) {
  enum class OSKind { Unknown, Windows, Linux, MacOs }

  enum class OSArch { X86_64, ARM_64, UNKNOWN }
}

// The loopback host's key is not checked.
internal fun RemoteCredentials.openSession(): Session = JSch().run {
  addIdentity(privateKeyFile)
  getSession(userName, host, port).apply {
    setConfig("StrictHostKeyChecking", "no")
    setDaemonThread(true)
    connect()
  }
}

fun RemoteCredentials.forwardPort(lifetime: Lifetime, remotePort: Int, localPort: Int): Int {
  val session = openSession()
  lifetime.onTermination { session.disconnect() }
  return session.setPortForwardingL("127.0.0.1", localPort, "127.0.0.1", remotePort)
}
