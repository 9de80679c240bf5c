/*
 * Declares eight constants naming map-style operations, including a NOT_SET value.
 */
package com.symelia.search;

public enum SearchCommand {
  PUT,
  REMOVE,
  CLEAR,
  REMOVE_IF_VALUE_EQUAL,
  PUT_IF_ABSENT,
  REPLACE,
  DESTROY,
  NOT_SET;
}
