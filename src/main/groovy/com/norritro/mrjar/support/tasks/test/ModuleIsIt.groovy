/*
 * Tells whether a compile task builds a module, and which module path entries stay off the module
 * path: the Gradle API and test kit jars, or, for a build's own excludes, any entry whose file name
 * contains one of them.
 */
package com.norritro.mrjar.support.tasks.test

import com.norritro.mrjar.support.jpms.CopyCatter
import org.gradle.api.tasks.compile.JavaCompile

import java.nio.file.Path
import java.nio.file.Paths

class ModuleIsIt {
    static boolean isaModule(JavaCompile javac) {
        CopyCatter.isAmodule(javac)
    }

    boolean isExcluded(Path path) {
        [TestFilter.gradleApi, TestFilter.gradleTestKit].any { it.matcher(path.toString()).find() }
    }

    static boolean isExcluded(String entry, Collection<String> excludes) {
        excludes.any { Paths.get(entry).fileName.toString().contains(it) }
    }
}
