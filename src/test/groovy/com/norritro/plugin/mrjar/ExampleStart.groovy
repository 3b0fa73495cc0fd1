/*
 * Starts the example: builds the sample project in the given folder (examples/hello by default) from
 * its build.gradle, under Gradle's ProjectBuilder, and prints what the mrJar plugin configured. It
 * then compiles the classes and runs the jar task, and prints the jar's entries.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.tasks.testing.Test

import java.util.jar.JarFile

class ExampleStart {
    static void main(String[] args) {
        try {
            show(args)
        } catch (e) {
            e.printStackTrace()
            System.exit(1)
        }
        System.exit(0)
    }

    static void show(String[] args) {
        def project = Host.evaluate(new File(args ? args[0] : 'examples/hello').canonicalFile) { apply(from: 'build.gradle') }
        def jar = project.tasks.jar
        println "jar: ${jar.archiveFile.get().asFile}"
        jar.mainSpec.children.each { println "  into ${it.destPath ?: '/'}: ${it.sourcePaths.collect { project.files(it).files }.flatten()}" }
        println "  manifest: ${jar.manifest.effectiveManifest.attributes}"
        def run = project.tasks.run
        println "run: java ${run.jvmArgs.join(' ')} ${run.mainClass.getOrElse('')} ${run.args.join(' ')}".trim()
        project.tasks.withType(Test).each { println "${it.name}: ${it.jvmArgs.join(' ')}" }

        project.sourceSets.names.findAll { it != 'test' && !project.sourceSets[it].java.empty }.each { Host.compile(project, it) }
        jar.destinationDirectory.get().asFile.mkdirs()
        Host.run(project, 'jar')
        println 'jar entries:'
        new JarFile(jar.archiveFile.get().asFile).withCloseable { it.entries().each { println "  ${it.name}" } }
    }
}
