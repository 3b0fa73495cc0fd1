package com.norritro.mrjar.support.project;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.file.FileCollection;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;

/**
 * Maps a project to the files it builds: its jars, and the output of its main source set.
 */
public abstract class FileCollectionMapper {

	protected abstract File buildDir(ProjectInternal project);

	/**
	 * The jars in the libs folder of the build directory, looked up each time the collection is
	 * read, so jars built later are seen.
	 */
	public FileCollection map(Project project) {
		return project.fileTree(new File(buildDir((ProjectInternal) project), "libs")).matching(jars -> jars.include("*.jar"));
	}

	/**
	 * The main source set's output: its classes and resources.
	 */
	public FileCollection useDefault(Project project) {
		return project.getExtensions().getByType(SourceSetContainer.class).getByName(SourceSet.MAIN_SOURCE_SET_NAME).getOutput();
	}
}
