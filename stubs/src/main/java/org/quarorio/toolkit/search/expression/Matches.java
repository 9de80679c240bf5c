/* Stand-in for the cluster toolkit's Matches clause: a string attribute matching a wildcard pattern. */
package org.quarorio.toolkit.search.expression;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Matches a string attribute, ignoring case, against a pattern where '*' stands for any run of
 * characters and '?' for one character; every other character stands for itself.
 */
public class Matches implements Clause {

  private final String  name;
  private final Pattern pattern;

  public Matches(String name, String wildcardPattern) {
    this.name = name;
    StringBuilder regex = new StringBuilder();
    for (char c : wildcardPattern.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
  }

  @Override
  public boolean matches(Map<String, Object> attributes) {
    Object v = attributes.get(name);
    return v instanceof String && pattern.matcher((String) v).matches();
  }
}
