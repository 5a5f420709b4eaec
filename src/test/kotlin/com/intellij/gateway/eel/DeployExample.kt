/*
 * Deploys the agent over SSH to the machine named by the environment, sends one line through the
 * local forwarded TCP port and prints the line that comes back. It then cancels the scope given to
 * deploy and waits on the mediator's processExit, which completes once the agent has stopped.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.ssh.config.unified.SshConfig
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

// The SSH config of the machine that stubs/sshd runs.
internal fun sshConfigFromEnv() = System.getenv().run {
  // Map.getValue throws NoSuchElementException when a variable is unset, and SSH_PORT must parse
  // as an Int.
  SshConfig(getValue("SSH_HOST"), getValue("SSH_PORT").toInt(), getValue("SSH_USER"), getValue("SSH_KEY"))
}

fun main() = runBlocking {
  val scope = CoroutineScope(SupervisorJob())
  val context = GatewayIjentDeployingStrategy.create(scope, sshConfigFromEnv()).deploy()
  // The cast throws ClassCastException unless deploy chose the TCP connection strategy.
  val port = (context.connectionStrategy as IjentConnectionStrategy.Tcp).deployInfo.port
  println("Deployed for ${context.platform} to ${context.ijentPath}, local TCP port $port")
  Socket("127.0.0.1", port).use { socket ->
    socket.getOutputStream().write("Hello, agent\n".toByteArray())
    // readLine blocks until a newline arrives, which is why the line sent ends in a newline.
    println("Came back: " + socket.getInputStream().bufferedReader().readLine())
  }
  scope.cancel()
  // Without this await, main could return before the agent has actually stopped.
  context.mediator.processExit.await()
  println("The remote agent stopped")
}
