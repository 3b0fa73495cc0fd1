/*
 * Stand-in for the maker's com.norritro.process.io library, which no registry serves: the result
 * of running a tool, with only what the plugin reads of it.
 */
package com.norritro.process.io;

public class ProcessIO {
  private final String stdout;
  private final boolean ok;

  public ProcessIO(String stdout, boolean ok) {
    this.stdout = stdout;
    this.ok = ok;
  }

  public String getStdout() {
    return stdout;
  }

  /** True when the tool ended with exit code 0. */
  public boolean isOk() {
    return ok;
  }
}
