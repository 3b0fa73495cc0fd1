/*
 * Checks the support helpers against real files: jars built from a compiled module declaration, a
 * fake cached Gradle API jar, and plain path strings. Module naming and launcher options are read
 * from a real modular jar, the cached API jar is patched in place, and test libraries are picked
 * out of class paths.
 */
package com.norritro.mrjar.support

import com.norritro.jar.JarTool
import com.norritro.mrjar.support.jar.UncleJpms
import com.norritro.mrjar.support.jpms.CopyCatter
import com.norritro.mrjar.support.jpms.ToAndFroer
import com.norritro.mrjar.support.tasks.test.TestFilter
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.tools.ToolProvider
import java.util.jar.JarFile

class SupportTest {
    /**
     * TemporaryFolder gives each test a fresh root, so jars and folders made by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder()

    /**
     * Compiles an empty declaration for the named module with the JDK's compiler, then packs only
     * module-info.class into "<module>-1.0.jar" in the root; a nonzero result from either tool
     * fails the test.
     */
    private File moduleJar(String module) {
        def src = dir.newFolder(module)
        new File(src, 'module-info.java').text = "module $module { }"
        assert ToolProvider.systemJavaCompiler.run(null, null, null, '-d', src.path, new File(src, 'module-info.java').path) == 0
        def jar = new File(dir.root, "${module}-1.0.jar")
        assert new JarTool().jar('-cf', jar.path, '-C', src.path, 'module-info.class').isOk()
        jar
    }

    @Test
    void moduleNamesAndLauncherOptionsComeFromRealJars() {
        def jar = moduleJar('com.acme')
        assert ToAndFroer.toModuleName(jar).get() == 'com.acme'
        // A jar that does not exist gives an empty Optional rather than an error.
        assert !ToAndFroer.toModuleName(new File(dir.root, 'missing.jar')).present

        // The Gradle API jar is never created; only its name counts, and the expected options
        // leave it off the module path while the real jar stays.
        def gradleApi = new File(dir.root, 'gradle-api-7.6.4.jar')
        def args = CopyCatter.createModulePath('m', [jar.path, gradleApi.path], [], ['p'], [new File('/t')], 'a.Main')
        // Each package is exported and opened to ALL-UNNAMED, the jar's own module name goes into
        // --add-modules, and the main class comes last.
        assert args == ['--module-path', jar.path, '--patch-module', 'm=/t',
                        '--add-exports', 'm/p=ALL-UNNAMED', '--add-opens', 'm/p=ALL-UNNAMED',
                        '--add-modules', 'com.acme', '--add-reads', 'm=ALL-UNNAMED', 'a.Main']
    }

    @Test
    void prePatchAddsTheSecurityProviderToTheCachedGradleApiJar() {
        // Needs GRADLE_USER_HOME set; the cached jar gets a real jar's bytes so prePatch has a
        // valid archive to rewrite.
        def cached = new File(System.getenv('GRADLE_USER_HOME'), 'caches/5.6.2/generated-gradle-jars/gradle-api-5.6.2.jar')
        cached.parentFile.mkdirs()
        cached.bytes = moduleJar('api').bytes
        assert UncleJpms.prePatch()
        new JarFile(cached).withCloseable { assert it.getEntry('META-INF/services/java.security.Provider') }
    }

    @Test
    void testLibrariesAreFoundAndFilteredOut() {
        def sep = File.pathSeparator
        // The JUnit entry is dropped and the others keep their order and separator.
        assert TestFilter.filterTestLibs("/l/a.jar${sep}/l/junit-4.13.jar${sep}/l/b.jar") == "/l/a.jar${sep}/l/b.jar"
        assert TestFilter.isJUnit5('/l/junit-jupiter-api-5.6.0.jar')
        // A backslash Windows path is recognised as well.
        assert TestFilter.isJUnit5('C:\\l\\junit-jupiter-api-5.6.0.jar')
        assert !TestFilter.isJUnit5('/l/junit-4.13.jar')
        assert !TestFilter.isTestLib('/l/mylib-1.0.jar')
    }
}
