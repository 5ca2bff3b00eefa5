// Stands in for the Velocity API, which no registry here serves: only the members that are called.
package com.velocitypowered.api.plugin.annotation

import com.google.inject.BindingAnnotation

/** Marks the injected Path of the plugin's own data folder. */
@BindingAnnotation
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataDirectory
