// Stand-in for the host IDE's deployment of a remote agent reached over TCP.
package com.intellij.platform.ijent.tcp

import com.intellij.platform.ijent.spi.IjentConnectionContext

abstract class IjentIsolatedTcpDeployingStrategy {
  abstract suspend fun deploy(): IjentConnectionContext
}

data class TcpDeployInfo(val port: Int) {
  companion object {
    fun localRandom() = TcpDeployInfo(0)

    fun localFixedPort(port: Int) = TcpDeployInfo(port)
  }
}
