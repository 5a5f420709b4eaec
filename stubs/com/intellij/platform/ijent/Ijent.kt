// Stand-in for the host IDE's remote agent binaries: every platform gets the script stubs/ijent.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path

object IjentExecFileProvider {
  fun getInstance() = this

  fun getIjentBinary(platform: EelPlatform): Path = Path.of("stubs", "ijent")
}

object IjentProcessUtil {
  fun getIjentGrpcArgv(ijentPath: String, selfDelete: Boolean, debug: Boolean, deployInfo: TcpDeployInfo) =
    listOf(ijentPath, "--port", deployInfo.port.toString())
}
