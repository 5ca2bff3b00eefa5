// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.event.proxy

class ProxyInitializeEvent
