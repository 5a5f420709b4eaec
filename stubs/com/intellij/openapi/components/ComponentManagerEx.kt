// Stand-in for the host IDE's application: creates each service once, handing it the application-wide scope.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ComponentManagerEx : Application {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    serviceClass.getDeclaredConstructor(CoroutineScope::class.java).newInstance(coroutineScope)
  })
}
