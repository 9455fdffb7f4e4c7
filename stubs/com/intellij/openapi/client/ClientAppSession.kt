// Host IDE stand-in: a connected client.
package com.intellij.openapi.client

interface ClientAppSession
