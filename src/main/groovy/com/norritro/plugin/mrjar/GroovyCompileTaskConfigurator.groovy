/*
 * Adjusts and inspects Groovy compilation for the build. configureGroovy waits until the project
 * is evaluated, then writes source and target compatibility onto its 'compileGroovy' task.
 * grooveTonight returns the main Groovy source set's output directory as a file collection, or an
 * empty one when no Groovy plugin is applied.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.internal.plugins.DslObject
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.plugins.PluginContainer
import org.gradle.api.plugins.PluginManager
import org.gradle.api.tasks.GroovySourceSet
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.compile.GroovyCompile

class GroovyCompileTaskConfigurator {
    static void configureGroovy(Project project) {
        TaskContainer tasks = project.getTasks()
        /*
        After evaluation, set the source and target compatibility of the 'compileGroovy' task
         */
        project.afterEvaluate {
            // getByPath throws if the project has no 'compileGroovy' task, so the Groovy plugin
            // must be applied to it.
            GroovyCompile compileGroovy = tasks.getByPath("compileGroovy")

            def srcCompat = project.sourceCompatibility.toString()
            def trgCompat = project.targetCompatibility.toString()

            compileGroovy.sourceCompatibility = srcCompat
            compileGroovy.targetCompatibility = trgCompat
        }
    }

    static FileCollection grooveTonight(JavaPluginConvention pluginConvention) {
        Project project = pluginConvention.project
        // Starting empty gives callers a usable, empty collection when neither plugin check
        // passes.
        FileCollection groovyDestDir = project.files()

        PluginManager pluginManager = project.pluginManager
        PluginContainer pluginContainer = project.plugins
        if ((pluginManager.hasPlugin('groovy') || pluginContainer.hasPlugin(GroovyPlugin))) {
            SourceSet mainSrcSet = pluginConvention.getSourceSets().getByName(SourceSet.MAIN_SOURCE_SET_NAME)
            GroovySourceSet groovySrcSet = new DslObject(mainSrcSet).getConvention().getPlugin(GroovySourceSet)
            groovyDestDir = project.files(groovySrcSet.groovy.outputDir)
        }
        groovyDestDir
    }
}
