/* Stand-in for the cluster toolkit's ToolkitAttributeExtractorException: an extractor could not give an entry's attributes. */
package org.quarorio.toolkit.search.attribute;

/**
 * Thrown by an attribute extractor; the put that called it fails.
 */
public class ToolkitAttributeExtractorException extends RuntimeException {

  public ToolkitAttributeExtractorException(String message) {
    super(message);
  }
}
