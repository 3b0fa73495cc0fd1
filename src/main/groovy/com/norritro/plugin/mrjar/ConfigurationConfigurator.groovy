/*
 * Sets up the configurations of the release source sets (java9, java10, ...): each compiles
 * against the main classes and the main dependencies, and its output is cleaned with the build's.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.SourceSet
import org.gradle.internal.execution.BuildOutputCleanupRegistry

class ConfigurationConfigurator {
    static void configureConfigurations(JavaPluginConvention convention, BuildOutputCleanupRegistry registry) {
        def configurations = convention.project.configurations
        SourceSet main = convention.sourceSets.getByName(SourceSet.MAIN_SOURCE_SET_NAME)
        convention.sourceSets.matching { it.name ==~ /java\d+/ }.each { SourceSet release ->
            configurations.getByName(release.implementationConfigurationName).extendsFrom(configurations.getByName(main.implementationConfigurationName))
            release.compileClasspath += main.output
            registry.registerOutputs(release.output)
        }
    }
}
