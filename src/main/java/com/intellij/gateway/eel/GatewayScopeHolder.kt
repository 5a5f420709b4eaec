package com.intellij.gateway.eel

import kotlinx.coroutines.CoroutineScope

// Application-level service: its scope outlives each remote agent's process scope.
internal class GatewayScopeHolder(val coroutineScope: CoroutineScope)
