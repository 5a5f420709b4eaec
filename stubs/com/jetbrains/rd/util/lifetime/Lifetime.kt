// Stand-in for the host IDE's lifetimes: runs what was registered on one when it terminates.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = mutableListOf<() -> Unit>()
  private var terminated = false

  fun onTermination(action: () -> Unit) {
    if (synchronized(this) { terminated || !actions.add(action) }) action()
  }

  fun terminate() = synchronized(this) { terminated = true; actions.toList().also { actions.clear() } }.forEach { it() }
}
