/*
 * Applies the Eclipse support and the eclipse plugin to a project with two file dependencies, then
 * checks task wiring, which generation tasks may run, the module attribute written into
 * .classpath, and the same wiring in a subproject.
 */
package mr.jar.plugin.eclipse

import com.norritro.plugin.mrjar.Host
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MrEclipsePluginTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder()

    @Test
    void eclipseWiringPutsLibrariesOnModulePathAndGatesGeneration() {
        // The .project file is written before the plugins are applied; with it present the test
        // expects eclipseProject's onlyIf to fail while eclipseClasspath's holds.
        new File(dir.root, '.project').text = '<projectDescription/>'
        def project = Host.evaluate(dir.root) {
            apply plugin: 'mr.jar.eclipse'
            apply plugin: 'eclipse'
            dependencies { implementation files('lib/lib-1.0.jar', 'lib/junit-4.13.jar') }
        }
        def tasks = project.tasks
        assert tasks.compileJava.dependsOn.contains(tasks.eclipseClasspath) && tasks.test.dependsOn.contains(tasks.eclipseClasspath)
        assert tasks.eclipseClasspath.onlyIf.isSatisfiedBy(tasks.eclipseClasspath)
        assert !tasks.eclipseProject.onlyIf.isSatisfiedBy(tasks.eclipseProject)

        Host.run(project, 'eclipseClasspath')
        def entries = new XmlSlurper().parse(new File(dir.root, '.classpath')).classpathentry.findAll { it.@kind == 'lib' }
        // The plain library is marked as a module with 'true' while the JUnit jar, a test library,
        // gets an empty value and stays on the class path; paths resolve against the project
        // folder.
        assert entries.collectEntries { [(it.@path.text()), it.attributes.attribute.find { it.@name == 'module' }.@value.text()] } ==
                [(new File(dir.root, 'lib/lib-1.0.jar').path): 'true', (new File(dir.root, 'lib/junit-4.13.jar').path): '']

        // in a subproject the plugin wires that project's own tasks
        def part = ProjectBuilder.builder().withParent(project).withProjectDir(dir.newFolder('part')).build()
        part.with { apply plugin: 'mr.jar.eclipse'; apply plugin: 'eclipse' }
        assert part.tasks.compileJava.dependsOn.contains(part.tasks.eclipseClasspath)
    }
}
