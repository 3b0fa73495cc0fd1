/*
 * Builds projects under ProjectBuilder in a temporary folder and checks what the mrJar plugin sets
 * up: the jar's name, release folders and manifest, per-module jars, release flags and forked
 * compiles, the run task, the test tasks and their options, Groovy compatibility, and when the jar
 * task runs. Several tests read JAVA_11 from the environment, so that JDK must be installed.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarFile

class PluginJobsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder()

    /**
     * Writes a declaration for module m so the main sources form a module; the caller's map is
     * added after the defaults, so its keys override main, moduleName and args.
     */
    private Project app(Map mrinit, Closure build = {}) {
        new File(dir.root, 'src/main/java').mkdirs()
        new File(dir.root, 'src/main/java/module-info.java').text = 'module m { }'
        Host.mrjar(dir.root, [main: 'a.Main', moduleName: 'm', args: ['x']] + mrinit) { apply plugin: 'application'; version = '2'; project.with(build) }
    }

    @Test
    void multiReleaseJarCarriesReleasesAndManifest() {
        def jar = app([:]).tasks.jar
        // The name joins moduleName m with version 2.
        assert jar.archiveFileName.get() == 'm-2.jar'
        // Each release source set, java9 through java12, is packed under META-INF/versions/<n>.
        assert jar.mainSpec.children*.destPath.containsAll(['META-INF/versions/9', 'META-INF/versions/12'])
        assert jar.manifest.attributes.subMap(['Multi-Release', 'Automatic-Module-Name', 'Main-Class']) ==
                ['Multi-Release': 'true', 'Automatic-Module-Name': 'm', 'Main-Class': 'a.Main']
    }

    @Test
    void moduleSourcePathPacksOneJarPerModule() {
        // The folders and class files are made after evaluation and the jar task's actions run
        // directly, so no compile takes place.
        def project = app([useModuleSourcePath: true])
        new File(dir.root, 'src/main/java/mod.a').mkdirs()
        new File(dir.root, 'build/classes/java/main/mod.a/a').mkdirs()
        new File(dir.root, 'build/classes/java/main/mod.a/a/A.class').text = 'classes'
        new File(dir.root, 'build/resources/main/mod.a').mkdirs()
        new File(dir.root, 'build/resources/main/mod.a/r.txt').text = 'resource'
        project.tasks.jar.destinationDirectory.get().asFile.mkdirs()
        Host.run(project, 'jar')
        // With a module source path the single m-2.jar is not written; mod.a.jar holds the
        // module's classes and resources at its root, without the mod.a folder.
        assert !project.tasks.jar.archiveFile.get().asFile.exists()
        def modJar = new JarFile(new File(dir.root, 'build/libs/mod.a.jar'))
        assert modJar.getEntry('a/A.class') && modJar.getEntry('r.txt')
        // Closing releases the file before TemporaryFolder deletes the root.
        modJar.close()
    }

    @Test
    void jdkTargetingGivesReleaseOrForksOntoJavaHome() {
        // Without crossCompile, targetCompatibility 11 becomes the compiler option --release 11.
        def project = Host.mrjar(dir.root, [:]) { java.targetCompatibility = '11' }
        assert project.tasks.compileJava.options.compilerArgs == ['--release', '11']

        // With crossCompile set before the plugin is applied, the java11 task, given
        // sourceCompatibility 11, forks onto JAVA_11's home, while java9's task is not forked.
        def forked = Host.evaluate(dir.newFolder()) {
            ext.crossCompile = true
            apply plugin: 'com.norritro.mrjar'
            sourceSets { java9; java10; java11; java12 }
            tasks.compileJava11Java.sourceCompatibility = '11'
        }
        assert forked.tasks.compileJava11Java.options.fork
        assert forked.tasks.compileJava11Java.options.forkOptions.javaHome == new File(System.getenv('JAVA_11'))
        assert !forked.tasks.compileJava9Java.options.fork
    }

    @Test
    void runLaunchesTheJarAsModuleOrOnClassPath() {
        // Modular: the jar goes on the module path and -m launches m/a.Main, followed by the
        // argument x.
        def modular = app([isModular: true]).tasks.run
        def jar = new File(dir.root, 'build/libs/m-2.jar').path
        assert modular.jvmArgs == ['--module-path', jar, '-m', 'm/a.Main', 'x']

        // Not modular: a class path launch whose only entry is the jar.
        def plain = app([isModular: false]).tasks.run
        assert plain.mainClass.get() == 'a.Main' && plain.args == ['x'] && plain.classpath.files*.path == [jar]
    }

    @Test
    void testsRunInsideTheModuleOnEachInstalledJdk() {
        // jpmsOpts adds a second --patch-module for m beside the plugin's own one, and -Xss2m is
        // set by the build itself.
        def project = app([packages: ['p'], jpmsOpts: ['--patch-module', 'm=extra']]) { tasks.test.jvmArgs '-Xss2m' }
        def test = project.tasks.test
        // the user's argument and, on Java 13 or later, the preview flag stay beside the module's
        assert test.jvmArgs.containsAll(['-Xss2m', '--enable-preview'])
        assert test.jvmArgs.join(' ').contains("--patch-module m=${new File(dir.root, 'build/classes/java/test')}")
        assert test.jvmArgs.join(' ').contains('--add-opens m/p=ALL-UNNAMED')

        // A task for the installed JDK 11 runs its java launcher and check depends on it.
        def java11 = project.tasks.testJava11
        assert java11.executable == System.getenv('JAVA_11') + '/bin/java' && new File(java11.executable).canExecute()
        assert project.tasks.check.dependsOn.contains(java11)

        // at run time the second --patch-module for the module is dropped: java refuses it twice
        test.actions.each { it.execute(test) }
        // After the actions run, one --patch-module is left and the user's options remain.
        assert test.jvmArgs.count('--patch-module') == 1 && test.jvmArgs.containsAll(['-Xss2m', '--enable-preview'])
    }

    @Test
    void groovyCompilationTakesTheProjectCompatibility() {
        def project = Host.mrjar(dir.root, [:]) { apply plugin: 'groovy'; java.sourceCompatibility = '11' }
        assert project.tasks.compileGroovy.sourceCompatibility == '11'
    }

    @Test
    void jarIsNeededWhileItsFileIsMissingOrClassesDidWork() {
        // a subproject: realizing the root project's build-init tasks needs settings that ProjectBuilder has not
        def root = ProjectBuilder.builder().withProjectDir(dir.root).build()
        // The java9 source set gives the lib project a java9Classes task whose work the check
        // reads.
        def lib = ProjectBuilder.builder().withParent(root).withProjectDir(dir.newFolder('lib')).build()
        lib.with { apply plugin: 'java'; sourceSets { java9 } }
        // No jar file yet, so the jar task is needed.
        assert JarTaskChecker.jarTaskIsNeeded(lib)
        lib.tasks.jar.archiveFile.get().asFile.with { parentFile.mkdirs(); text = 'jar' }
        // The file exists and no classes task did work, so it is skipped.
        assert !JarTaskChecker.jarTaskIsNeeded(lib)
        lib.tasks.java9Classes.state.didWork = true
        assert JarTaskChecker.jarTaskIsNeeded(lib)
        lib.tasks.java9Classes.state.didWork = false
        // Work by the main classes task alone is enough as well.
        lib.tasks.classes.state.didWork = true
        assert JarTaskChecker.jarTaskIsNeeded(lib)

        // one project did no work while a subproject compiled
        lib.tasks.classes.state.didWork = false
        // Only a child project's classes task did work, yet lib's jar is needed, so the check also
        // reads subprojects.
        def part = ProjectBuilder.builder().withParent(lib).withProjectDir(dir.newFolder('part')).build()
        part.with { apply plugin: 'java' }
        part.tasks.classes.state.didWork = true
        assert JarTaskChecker.jarTaskIsNeeded(lib)
    }
}
