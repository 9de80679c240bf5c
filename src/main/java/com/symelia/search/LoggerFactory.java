package com.symelia.search;

import org.slf4j.Logger;

/**
 * Gives the index the loggers of its host.
 */
public interface LoggerFactory {

  /**
   * LuceneIndexManager asks once, when it is built, for the logger of its own class.
   */
  Logger getLogger(Class<?> c);
}
