/*
 * Reconfigures the application plugin's run task to launch the program from the built jar, either
 * as a module or on a classpath. It makes run depend on a packaging task, reads the main class,
 * arguments, modular flag, module name and extra JVM options from MrInitExtension, and builds a
 * module-path command line right away. The choice between modular and classpath setup is deferred
 * to afterEvaluate.
 */
package com.norritro.plugin.mrjar

import com.norritro.mrjar.support.project.FileCollectionMapper
import com.norritro.mrjar.support.project.StandardFileCollectionMapper
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ApplicationPluginConvention
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.bundling.Jar
import org.gradle.internal.execution.BuildOutputCleanupRegistry
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RunTaskConfigurator {
	private static final Logger LOG = LoggerFactory.getLogger(RunTaskConfigurator.class)

	static void configureRun(final ApplicationPluginConvention pluginConvention, final BuildOutputCleanupRegistry buildOutputCleanupRegistry) {
			final Project project = pluginConvention.getProject()
			final TaskContainer tasks = project.getTasks()
			final FileCollectionMapper mapper = new StandardFileCollectionMapper()
			final FileCollection mainSrcSetOutput = mapper.useDefault(project)
			FileCollection projectArtifact = mapper.map(project)

			// prefer the publish task when the project has one
			String publish = 'publish'
			// Run depends on 'publish' when a task of that name exists, otherwise on 'jar'.
			final String jar = tasks.findByName(publish) != null ? publish : 'jar'

			JavaExec originalRun = tasks.getByName('run')
			originalRun.dependsOn(jar)

			Jar jarTask = tasks.getByName('jar')
			jarTask.enabled = true
			// Enables jar and adds a condition that always passes.
			jarTask.onlyIf {
				true
			}

			FileCollection classpath = originalRun.getClasspath()
			// The archive path is resolved now, so later changes to the jar's name are not seen.
			RegularFile archiveFile = jarTask.getArchiveFile().get()
			projectArtifact = project.files(archiveFile, projectArtifact)

			// MrInit extension
			final MrInitExtension mrjar = project.extensions.getByType(MrInitExtension.class)

			// extract main
			final Provider<String> mainProvider = mrjar.main
			// Fails here if main has no value.
			final String main = mainProvider.get()
			// extract args
			ListProperty<String> argsProvider = mrjar.args

			List<String> args = argsProvider.getOrElse(Collections.emptyList())
			// jar modular...?
			Property<Boolean> isModular = mrjar.isModular
			Boolean isMod = isModular.isPresent() ? isModular.get() : false

			final Provider<String> modName = mrjar.moduleName
			// For example, with no module name, project "app" and main "a.Main" this gives
			// "app/a.Main".
			final String moduleMain = modName.isPresent() ? modName.get() + '/' + main : project.name + '/' + main

			// Adds --enable-preview only when targetCompatibility prints exactly as '13'.
			List<String> enablePreview = project.convention.getPlugin(JavaPluginConvention.class).targetCompatibility.toString().equals('13') ? ['--enable-preview'] : []

			// Subtracting the main source set output makes the jar supply the project's classes.
			List<String> jvmArgs = enablePreview + mrjar.jpmsOpts.getOrElse(Collections.emptyList()) + ['--module-path', (project.files(projectArtifact, classpath) - mainSrcSetOutput).asPath, '-m', moduleMain]

			// Program args follow -m, so they must come after the module spec.
			jvmArgs.addAll(args)
			// run task setup, modular or classpath based
			project.afterEvaluate {
				it.tasks.named("run", JavaExec.class).configure { run ->
					if (isMod) {
						// The module-path launch replaces any existing JVM args and empties the
						// classpath and main class.
						run.jvmArgs.clear()
						run.jvmArgs.addAll(jvmArgs)
						run.classpath = project.files()
						pluginConvention.setMainClassName('')
					} else {
						run.setClasspath(it.files(projectArtifact, classpath) - mainSrcSetOutput)
						pluginConvention.setMainClassName(main)
						run.setMain(pluginConvention.getMainClassName())

						run.jvmArgs.addAll(enablePreview)
						run.setArgs(args)
					}
				}
			}
	}
}
