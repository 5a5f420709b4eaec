// Stand-in for the host IDE's message bundle: reads messages/GatewayBundle.properties.
package com.jetbrains.gateway

import java.util.ResourceBundle

object GatewayBundle {
  private val bundle = ResourceBundle.getBundle("messages.GatewayBundle")

  fun message(key: String): String = bundle.getString(key)
}
