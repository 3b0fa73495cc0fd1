package com.norritro.mrjar.support.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.tasks.SourceSetContainer;

/**
 * Helpers shared by the plugin's configurators.
 */
public class Shared {

	/**
	 * A project asks for JDK 13 by having a java13 source set.
	 */
	public static boolean useJdk13(Project project) {
		return project.getExtensions().getByType(SourceSetContainer.class).findByName("java13") != null;
	}

	public static String javaBinary() {
		return System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
	}

	/**
	 * Keeps the text after the last dot, so "1.8" becomes "8" and "11" stays "11".
	 */
	public static String toIntString(String version) {
		return version.substring(version.lastIndexOf('.') + 1);
	}

	/**
	 * The java launcher refuses an option given twice for one module, so only the first option
	 * whose value starts with "moduleName=" is kept, with its value; all other arguments stay.
	 */
	public static List<String> dedupe(List<String> args, String option, String moduleName) {
		final List<String> deduped = new ArrayList<>();
		boolean seen = false;
		for (int i = 0; i < args.size(); i++) {
			final boolean forModule = args.get(i).equals(option) && i + 1 < args.size() && args.get(i + 1).startsWith(moduleName + "=");
			if (forModule && seen) {
				i++;
				continue;
			}
			seen |= forModule;
			deduped.add(args.get(i));
		}
		return deduped;
	}

	public static String asPath(Collection<File> files) {
		return files.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator));
	}
}
