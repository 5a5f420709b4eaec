// Stand-in for the host IDE's SSH configuration, as a host fills it in.
package com.intellij.ssh.config.unified

import com.intellij.remote.RemoteCredentials

class SshConfig(val host: String, val port: Int, val username: String, val keyPath: String) {
  fun copyToCredentials() = RemoteCredentials(host, port, username, keyPath)
}
