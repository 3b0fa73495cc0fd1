/*
 * Gradle plugin that chooses how each Java compile task targets a JDK version. If crossCompile is
 * set, each JavaCompile task forks onto the JDK whose home is in JAVA_<version>, with the version
 * taken from its source compatibility. Otherwise Gradle itself must run on JDK 9 or later:
 * configurations are set up, and each compile task gets --release with its target version.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.GradleException
import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.internal.execution.BuildOutputCleanupRegistry

class JdksPlugin implements Plugin<Project>{

	@Override
	void apply(Project project) {
		JavaPluginConvention convention = project.convention.getPlugin(JavaPluginConvention)
		BuildOutputCleanupRegistry registry = project.services.get(BuildOutputCleanupRegistry)

		// Only the presence of the flag counts, never its value, and any one of the three sources
		// is enough.
		if (project.hasProperty('crossCompile')
			|| System.getProperty('crossCompile') != null
			|| System.getenv('ORG_GRADLE_PROJECT_crossCompile') != null) {
			project.afterEvaluate {
				// fork each compile task onto the JDK named by the JAVA_<version> environment variable
				project.tasks.withType(JavaCompile) {
					def version = toIntString(sourceCompatibility)
					def jdkHome = System.getenv("JAVA_$version")
					if (!jdkHome) {
						println("Warning: mrJar detected it's running in JDK ${version}.")
						println("To avoid incompatibilities, please create an environment variable JAVA_${version} with its value set to the location of JDK ${version}")
						// Returning ends the closure for this task only, so it compiles in-process
						// with the current JDK while the other tasks are still configured.
						return println("mrJar will use JDK ${version} for project ${project.name}'s ${name} task")
					}
					options.fork = true
					options.forkOptions.javaHome = project.file(jdkHome)
					doFirst {
						println("${name} compiles using JDK $version")
					}
				}
			}
		} else { //check if it's running on JDK 9
			if(!JavaVersion.current().java9Compatible)
				throw new GradleException('You must use -PcrossCompile to enable cross compilation, or run Gradle with JDK 9')

			project.afterEvaluate {
				ConfigurationConfigurator.configureConfigurations(convention, registry)

				project.tasks.withType(JavaCompile){
					def projTrgtCompat = toIntString(project.getProperties().get('targetCompatibility').toString())
					// compileJava and compileTestJava use the project-wide targetCompatibility,
					// and other compile tasks use their own.
					def version = "${name}" == 'compileJava' || "${name}" == 'compileTestJava' ?
							projTrgtCompat : toIntString("${it.targetCompatibility}")
					def javacArgs = ['--release', version]
					options.compilerArgs.addAll(javacArgs)
				}
			}
		}
	}

	/**
	 * Keeps the text after the last dot, so "1.8" becomes "8" and "11" stays "11".
	 */
	def toIntString(String src){
		return src.contains('.') ? src.substring(src.lastIndexOf('.') + 1) : src
	}
}
