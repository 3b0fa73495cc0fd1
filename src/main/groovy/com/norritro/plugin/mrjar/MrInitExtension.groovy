/*
 * The build's 'mrinit { }' settings, read by the plugin's configurators.
 */
package com.norritro.plugin.mrjar

import com.norritro.mrjar.support.common.Shared
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty

abstract class MrInitExtension {
    /** The main class that the run task launches. */
    abstract Property<String> getMain()

    abstract ListProperty<String> getArgs()

    /** Run from the jar as a module (-m) rather than on the class path. */
    abstract Property<Boolean> getIsModular()

    /** Defaults to the project's name. */
    abstract Property<String> getModuleName()

    /** The main Java source directories hold one folder per module, each packed into a jar of its own. */
    abstract Property<Boolean> getUseModuleSourcePath()

    /** Packages of the module exported and opened to the tests. */
    abstract SetProperty<String> getPackages()

    /** Module path entries, by part of their file name, that the tests take from the class path. */
    abstract SetProperty<String> getExcludes()

    /** Extra java launcher options for the run and test tasks. */
    abstract ListProperty<String> getJpmsOpts()

    boolean useJdk13(Project project) {
        Shared.useJdk13(project)
    }
}
