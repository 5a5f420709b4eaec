// Stand-in for the host IDE's bridge from coroutine scopes to disposables, here lifetimes.
package com.intellij.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

fun CoroutineScope.asDisposable() = Lifetime().also { coroutineContext.job.invokeOnCompletion { _ -> it.terminate() } }
