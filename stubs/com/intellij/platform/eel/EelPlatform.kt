// Stand-in for the host IDE's description of a machine's OS and architecture.
package com.intellij.platform.eel

sealed interface EelPlatform {
  enum class Arch { X86_64, ARM_64, Unknown }

  data class Windows(val arch: Arch) : EelPlatform

  data class Linux(val arch: Arch) : EelPlatform

  data class Darwin(val arch: Arch) : EelPlatform
}
