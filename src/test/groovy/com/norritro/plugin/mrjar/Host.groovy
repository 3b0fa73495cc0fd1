/*
 * The host's part, shared by the tests and the example: Gradle's ProjectBuilder builds a project in
 * a folder, the caller applies and sets what a build script would, and the project is evaluated.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

import javax.tools.ToolProvider

class Host {
    static Project evaluate(File dir, Closure build) {
        Project project = ProjectBuilder.builder().withProjectDir(dir)
                .withGradleUserHomeDir(new File('target/gradle-user-home').absoluteFile).build()
        project.with(build)
        project.evaluate()
        project
    }

    /** A project that applies the mrJar plugin as a build would, with the release source sets java9 to java12 and these mrinit values. */
    static Project mrjar(File dir, Map mrinit, Closure build = {}) {
        evaluate(dir) {
            apply plugin: 'com.norritro.mrjar'
            sourceSets { java9; java10; java11; java12 }
            with(build)
            mrinit.each { name, value -> extensions.mrinit[name].set(value) }
        }
    }

    /** Compiles a source set with the options the plugin gave its compile task, as Gradle's javac would. */
    static void compile(Project project, String sourceSet) {
        def javac = project.tasks.getByName(project.sourceSets[sourceSet].compileJavaTaskName)
        def args = javac.options.compilerArgs + ['-d', javac.destinationDirectory.get().asFile.path,
                                                 '-cp', javac.classpath.asPath ?: '.'] + javac.source.files*.path
        assert ToolProvider.systemJavaCompiler.run(null, null, null, args as String[]) == 0
    }

    /** Runs a task's actions, for tasks whose actions need no more of Gradle than ProjectBuilder has. */
    static void run(Project project, String task) {
        def t = project.tasks.getByName(task)
        t.actions.each { it.execute(t) }
    }
}
