// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.plugin

@Target(AnnotationTarget.CLASS)
annotation class Plugin(
    val id: String,
    val name: String = "",
    val version: String = "",
    val description: String = "",
    val authors: Array<String> = []
)
