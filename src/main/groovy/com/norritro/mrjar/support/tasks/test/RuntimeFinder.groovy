/*
 * Finds the installed JDKs from the environment: each variable JAVA_<n> names the home of JDK n.
 */
package com.norritro.mrjar.support.tasks.test

import org.gradle.api.JavaVersion

class RuntimeFinder {
    Set<JavaVersion> findRuntimes() {
        System.getenv().keySet().findAll { it ==~ /JAVA_\d+/ }.collect { JavaVersion.toVersion(it - 'JAVA_') } as Set
    }
}
