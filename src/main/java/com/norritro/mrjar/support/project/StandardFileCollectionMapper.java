/*
 * Answers buildDir with the build directory that Gradle's project reports through getBuildDir.
 */
package com.norritro.mrjar.support.project;

import java.io.File;

import org.gradle.api.internal.project.ProjectInternal;

public class StandardFileCollectionMapper extends FileCollectionMapper {

	@Override
	protected File buildDir(ProjectInternal project) {
		return project.getBuildDir();
	}

}
