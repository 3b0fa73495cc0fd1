/*
 * Stand-in for the maker's com.norritro.collections library, which no registry serves.
 */
package com.norritro.collections;

public final class List {
  private List() {
  }

  /** An unmodifiable java.util.List of the elements. */
  @SafeVarargs
  public static <E> java.util.List<E> of(E... elements) {
    return java.util.List.of(elements);
  }
}
