/*
 * The launcher options that run a test task's classes inside the module under test: the test
 * classes and resources are patched into the module, its packages are exported and opened to the
 * test frameworks, and module path entries matching the build's excludes go on the class path.
 */
package com.norritro.mrjar.support.tasks.test

import com.norritro.mrjar.support.jpms.CopyCatter
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

class TestModule {
    static List<String> fitTestModule(String moduleName, List<String> packages, Project project, Test testTask,
                                      String modulePath, List<String> excludes) {
        def (classPath, onModulePath) = modulePath.tokenize(File.pathSeparator).split { ModuleIsIt.isExcluded(it, excludes) }
        def patchFiles = testTask.testClassesDirs.files + project.sourceSets.test.output.resourcesDir
        CopyCatter.createModulePath(moduleName, onModulePath, classPath, packages, patchFiles, null)
    }
}
