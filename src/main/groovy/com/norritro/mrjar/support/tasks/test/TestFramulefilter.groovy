/*
 * The 'filter' extension that MrEclipsePlugin creates and modulefy.gradle reads: it tells which
 * libraries go on Eclipse's module path. Test frameworks and the Gradle API stay on the class path.
 */
package com.norritro.mrjar.support.tasks.test

import org.gradle.api.Project

import java.nio.file.Paths

class TestFramulefilter {
    TestFramulefilter(Project project) {
    }

    boolean onModulePath(String path) {
        !TestFilter.isTestLib(path) && !new ModuleIsIt().isExcluded(Paths.get(path))
    }
}
