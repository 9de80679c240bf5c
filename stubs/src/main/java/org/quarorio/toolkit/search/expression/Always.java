/* Stand-in for the cluster toolkit's Always clause: matches every indexed entry. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;

public class Always implements Clause {

  @Override
  public boolean matches(Map<String, Object> attributes) {
    return true;
  }
}
