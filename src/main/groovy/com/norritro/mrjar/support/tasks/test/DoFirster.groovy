/*
 * Before a test task runs, tells which artifacts and which Java release it tests.
 */
package com.norritro.mrjar.support.tasks.test

import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.testing.Test

class DoFirster {
    static void doFirst(Test testTask, FileCollection pluginArtifact, String verNum) {
        testTask.doFirst {
            testTask.logger.info('{} tests {} with the Java {} runtime', testTask.name, pluginArtifact.asPath, verNum)
        }
    }
}
