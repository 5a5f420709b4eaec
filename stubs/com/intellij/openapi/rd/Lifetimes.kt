// Stand-in for the host IDE's bridge from disposables to lifetimes.
package com.intellij.openapi.rd

import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createLifetime() = this
