/*
 * The mrJar plugin: applies the Java plugin, creates the 'mrinit' extension, targets the JDK
 * releases and packs the multi-release jar. Once the build has set 'mrinit', it configures the test
 * tasks, the application's run task and Groovy compilation, and runs the jar task only when it is
 * needed.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ApplicationPluginConvention
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.internal.execution.BuildOutputCleanupRegistry

class MrInitPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.apply(JavaPlugin)
        project.extensions.create('mrinit', MrInitExtension)
        project.pluginManager.apply(JdksPlugin)
        project.pluginManager.apply(MrsJarPlugin)
        BuildOutputCleanupRegistry registry = project.services.get(BuildOutputCleanupRegistry)
        project.afterEvaluate {
            TestTaskConfigurator.configureTests(project.convention.getPlugin(JavaPluginConvention), registry)
            project.pluginManager.withPlugin('application') {
                RunTaskConfigurator.configureRun(project.convention.getPlugin(ApplicationPluginConvention), registry)
            }
            project.pluginManager.withPlugin('groovy') { GroovyCompileTaskConfigurator.configureGroovy(project) }
        }
        project.tasks.named('jar') { it.onlyIf { JarTaskChecker.jarTaskIsNeeded(project) } }
    }
}
