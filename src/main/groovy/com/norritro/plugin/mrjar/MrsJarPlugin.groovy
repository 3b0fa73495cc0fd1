/*
 * Configures every Jar task in the project as a multi-release jar, using settings read from the
 * MrInitExtension. After evaluation, it names the archive after the module, which defaults to the
 * project name. It copies the java9 to java12 source set outputs, plus java13 when enabled, under
 * META-INF/versions, and sets the manifest attributes. When the module source path option is on, a
 * doLast action deletes the normal jar and calls JarTool twice for each module directory: once to
 * create a jar from the compiled classes, then once to update it with resources. Both passes share
 * the mutable args array.
 */
package com.norritro.plugin.mrjar

import com.norritro.jar.JarTool
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Jar

class MrsJarPlugin implements Plugin<Project> {

    def mr = new JarTool()
    /**
     * The slots are filled before each call: index 1 is the jar path, index 3 is the directory
     * given after -C, and index 4 is the entry to add.
     */
    String[] args = ['-cvf','','-C','','']
    def  update =  '-uvf'
    
    @Override
    void apply(Project project) {
        // getByType requires the extension to be registered before this plugin is applied.
        MrInitExtension mrinitExtn = project.getExtensions().getByType(MrInitExtension)
        project.tasks.withType(Jar) {
            // The extension values are read here so that settings made later in the build script
            // are seen.
            project.afterEvaluate {
                def moduleName = mrinitExtn.moduleName.getOrElse(project.name)
                def main =  mrinitExtn.main.getOrElse('')
                archiveBaseName = moduleName
                // Expects source sets named java9 to java12 to exist.
                into('META-INF/versions/9') { from(project.sourceSets['java9'].output) }
                into('META-INF/versions/10') { from(project.sourceSets['java10'].output) }
                into('META-INF/versions/11') { from(project.sourceSets['java11'].output) }
                into('META-INF/versions/12') { from(project.sourceSets['java12'].output) }
                if(mrinitExtn.useJdk13(project)) {
                    into('META-INF/versions/13') { from(project.sourceSets['java13'].output) }
                }
                inputs.property('moduleName', moduleName)
                manifest.attributes('Multi-Release': 'true',
                                    'Automatic-Module-Name': moduleName)
                // Because main defaults to an empty string, Main-Class is added only when main is
                // set.
                if(!main.isEmpty()) {
                    manifest.attributes('Main-Class': main)
                }
            }
            doLast {
                def moduleName = mrinitExtn.moduleName.getOrElse(project.name)
                def useModSrcPath =  mrinitExtn.useModuleSourcePath.getOrElse(false)
                if(useModSrcPath) {
                    def destDir = destinationDirectory
                    // The single jar is removed because the per-module jars below replace it.
                    archiveFile.get().getAsFile().delete()
                    def classesDir = project.sourceSets['main']['java'].outputDir.absolutePath
                    def reSrcsDir = project.sourceSets['main'].output.resourcesDir.absolutePath
                    def moduleSrcDirs = project.sourceSets['main']['java'].srcDirs
                    // One jar per module directory: first the compiled classes, then the resources are added to it
                    args[0] = '-cvf'
                    moduleSrcDirs.each {
                        // Each child of a source directory is treated as a module name.
                        it.listFiles().each {
                            def modName = it.name
                            // For example, module com.foo with destination build/libs gives
                            // build/libs/com.foo.jar.
                            def nameOfJar = destDir.get().getAsFile().getAbsolutePath() + File.separator + modName + '.jar'
                            args[3] = classesDir + File.separator + modName
                            args[1] = nameOfJar
                            args[4] = File.separator
                            mr.jar(args)
                        }
                    }
                    // The second pass updates the jars from the first pass, so it has to run after
                    // them.
                    args[0] = update
                    moduleSrcDirs.each {
                        it.listFiles().each {
                            def modName = it.name
                            def nameOfJar = destDir.get().getAsFile().getAbsolutePath() + File.separator + modName + '.jar'
                            args[3] = reSrcsDir + File.separator + modName
                            args[1] = nameOfJar
                            args[4] = File.separator
                            mr.jar(args)
                        }
                    }
                }
            }
        }
    }
}
