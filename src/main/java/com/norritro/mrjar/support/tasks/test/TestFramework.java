/*
 * Switches a Gradle Test task to the JUnit Platform when a test dependency's name marks it as a
 * JUnit Jupiter or Platform artifact, and then logs passed, failed and skipped test events. Names
 * come from the testImplementation and testRuntimeOnly configurations; without a match the task is
 * left unchanged.
 */
package com.norritro.mrjar.support.tasks.test;

import java.util.Arrays;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.logging.TestLoggingContainer;

public class TestFramework {

	public static void fitTestFramework(final Project project, Test test) {
		// getAt fails if project lacks either configuration.
		final Configuration testRTO = project.getConfigurations().getAt("testRuntimeOnly");
		final Configuration testImpl = project.getConfigurations().getAt("testImplementation");

		Stream<Dependency> allDeps = Stream.concat(testImpl.getAllDependencies().stream(),
				testRTO.getAllDependencies().stream());

		// Matching is by substring of the dependency name only, so junit-jupiter-engine triggers
		// it while group and version are never checked.
		boolean useJUnitPlatform = allDeps.parallel().map(Dependency::getName).anyMatch(
				(String name) -> name.contains("junit-jupiter-api") || name.contains("junit-jupiter-params")
						|| name.contains("junit-platform-engine") || name.contains("junit-jupiter-engine"));

		if (useJUnitPlatform) {
			test.useJUnitPlatform();
			test.testLogging(new Action<TestLoggingContainer>() {

				@Override
				public void execute(TestLoggingContainer t) {
					t.setEvents(Arrays.asList("PASSED", "FAILED", "SKIPPED"));
				}
			});
		}
	}
}
