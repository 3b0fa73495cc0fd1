/*
 * Decides whether a jar task must run: it must when the jar archive file is missing on disk or the
 * classes check returns false. The classes check scans matching tasks of a project and then
 * recurses into its subprojects. The two message builders format diagnostic text.
 */
package com.norritro.plugin.mrjar

import org.gradle.api.Project
import org.gradle.api.tasks.TaskCollection

class JarTaskChecker {
    static boolean jarTaskIsNeeded(final Project project) {
        return (!jarFileExists(project) || !isClassesUpToDate(project))
    }

    // True when no classes task of this project or its subprojects did any work
    static isClassesUpToDate(final Project project) {
        def isUpToDate = true
        // This matches the project's 'classes' task or any path containing lowercase 'java' and
        // 'Classes', such as ':java9Classes'.
        def classesTasks = project.tasks.matching {
            it.name.equals('classes') || (it.path.contains('java') && it.path.contains('Classes'))
        }
        // With no matching tasks, any() gives false, so the project counts as up to date. Results
        // are AND-ed, so one project whose classes did work makes the whole result false.
        isUpToDate = (isUpToDate & !classesTasks.parallelStream().any { it.state.didWork })
        project.subprojects {
            isUpToDate = isUpToDate & isClassesUpToDate(it)
        }
        isUpToDate
    }

    static jarFileExists(final Project project) {
        def archiveFile = project['tasks']['jar']['archiveFile']
        if (archiveFile != null && archiveFile.isPresent()) {
            return archiveFile.getAsFile().get().exists()
        } else {
            return false
        }
    }


    static jarDebugMsg(Project project, boolean jarFileExists, File jarFile) {
        def slash = File.separator
        def msg = ' %s jar file exists here: \'%s\'%n'
        String[] msgArgs = new String[2]
        if (jarFileExists) {
            msgArgs[0] = 'A'
            msgArgs[1] = jarFile.getAbsolutePath()
        } else {
            msgArgs[0] = 'No'
            // With no jar, the message points at the buildDir 'libs' folder instead.
            msgArgs[1] = project.buildDir.absolutePath + slash + 'libs'
        }
        String.format(msg, msgArgs)
    }

    static classesDebugMsg(TaskCollection classesTasks) {
        def msg = 'States:  \n'
        classesTasks.each {
            def up2date = it.state.upToDate ? it.path + ' is UP-TO-DATE'
                                            : it.path + ' is NOT-UP-TO-DATE'
            msg += up2date + ' (' + it.state.skipMessage + ')' + '\n'
        }
        msg
    }
}
