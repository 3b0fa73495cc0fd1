/*
 * Stand-in for the maker's com.norritro.jar library, which no registry serves: runs the JDK's own
 * jar tool in this JVM.
 */
package com.norritro.jar;

import com.norritro.process.io.ProcessIO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.spi.ToolProvider;

public class JarTool {
  private static final ToolProvider JAR = ToolProvider.findFirst("jar").orElseThrow();

  /** Runs jar with these arguments; the output is what the tool printed on its standard output. */
  public ProcessIO jar(String... args) {
    final StringWriter out = new StringWriter();
    final int exitCode = JAR.run(new PrintWriter(out, true), new PrintWriter(new StringWriter(), true), args);
    return new ProcessIO(out.toString(), exitCode == 0);
  }
}
