/*
 * Deploys the agent over SSH, using the environment's config, and checks several things: the
 * platform and path it reports, an echo through the forwarded port, a fresh path for each deploy,
 * and that processExit completes when the scope is cancelled or when the agent is killed. It also
 * checks the toEel mapping and readPort's two-byte decoding. The agent helper and the File and
 * os.arch checks look at local processes and files, so the SSH host must be this machine.
 */
package com.intellij.gateway.eel

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelPlatform.Arch
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import java.io.EOFException
import java.io.File
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * JUnit's default unit here is seconds, so any await that never completes fails the test after a
 * minute.
 */
@Timeout(60)
class GatewayIjentDeployingStrategyTest {
  /**
   * JUnit Jupiter creates a new instance for each test method by default, so each test cancels
   * only its own scope and agents.
   */
  private val scope = CoroutineScope(SupervisorJob())
  private fun strategy() = runBlocking { GatewayIjentDeployingStrategy.create(scope, sshConfigFromEnv()) }
  private fun deploy() = runBlocking { strategy().deploy() }
  /**
   * get() throws NoSuchElementException when no local process's command line contains the deployed
   * path.
   */
  private fun agent(context: IjentConnectionContext) =
    ProcessHandle.allProcesses().filter { it.info().commandLine().orElse("").contains(context.ijentPath) }.findFirst().get()

  @Test
  fun `deploy uploads the agent to a fresh executable path and forwards its port`() {
    val context = deploy()
    // Any JVM arch other than aarch64 is expected to be X86_64.
    val arch = if (System.getProperty("os.arch") == "aarch64") Arch.ARM_64 else Arch.X86_64
    assertEquals(EelPlatform.Linux(arch), context.platform)
    // 36 characters is the length of a UUID in hex digits and hyphens.
    assertTrue(context.ijentPath.matches(Regex("/tmp/ijent/[0-9a-f-]{36}/ijent")), context.ijentPath)
    assertTrue(File(context.ijentPath).canExecute())
    Socket("127.0.0.1", (context.connectionStrategy as IjentConnectionStrategy.Tcp).deployInfo.port).use {
      it.getOutputStream().write(byteArrayOf(1, 2, 3))
      assertEquals(listOf<Byte>(1, 2, 3), it.getInputStream().readNBytes(3).toList())
    }
    // A second deploy must not reuse the first agent's directory.
    assertNotEquals(context.ijentPath, deploy().ijentPath)
    scope.cancel()
  }

  @Test
  fun `cancelling the scope stops the agent and completes the exit`() {
    val context = deploy()
    val agent = agent(context)
    scope.cancel()
    runBlocking { context.mediator.processExit.await() }
    // Both the mediator's exit and the local process's own exit must complete.
    agent.onExit().get()
  }

  @Test
  fun `the exit completes when the agent ends by itself`() {
    val context = deploy()
    // The agent is killed outside the scope; processExit must still complete, and the scope is
    // cancelled afterwards only to clean up.
    agent(context).destroyForcibly()
    runBlocking { context.mediator.processExit.await() }
    scope.cancel()
  }

  @Test
  fun `toEel maps every OS and arch and refuses an unknown OS`() {
    assertEquals(EelPlatform.Windows(Arch.X86_64), DeployTargetOS(OSKind.Windows, OSArch.X86_64).toEel())
    assertEquals(EelPlatform.Linux(Arch.ARM_64), DeployTargetOS(OSKind.Linux, OSArch.ARM_64).toEel())
    assertEquals(EelPlatform.Darwin(Arch.Unknown), DeployTargetOS(OSKind.MacOs, OSArch.UNKNOWN).toEel())
    // An unknown arch maps to Arch.Unknown, but an unknown OS fails with this exact message.
    assertEquals("Unknown OS", assertFailsWith<IllegalStateException> { DeployTargetOS(OSKind.Unknown, OSArch.X86_64).toEel() }.message)
  }

  @Test
  fun `readPort reads two bytes high first and needs both`() = with(strategy()) {
    // 0xC3 is 195 and 195 * 256 is 49920; adding 0x50, which is 80, gives 50000.
    assertEquals(50000, byteArrayOf(0xC3.toByte(), 0x50).inputStream().readPort())
    assertFailsWith<EOFException> { byteArrayOf(1).inputStream().readPort() }
    // The function would otherwise return the EOFException from assertFailsWith, and JUnit Jupiter
    // does not run test methods that return a value.
    Unit
  }
}
