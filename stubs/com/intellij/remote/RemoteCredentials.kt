// Stand-in for the host IDE's SSH credentials.
package com.intellij.remote

data class RemoteCredentials(val host: String, val port: Int, val userName: String, val privateKeyFile: String)
