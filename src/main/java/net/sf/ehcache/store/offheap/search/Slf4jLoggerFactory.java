package net.sf.ehcache.store.offheap.search;

import com.symelia.search.LoggerFactory;

import org.slf4j.Logger;

/**
 * Hands the search index the host's slf4j loggers.
 */
public class Slf4jLoggerFactory implements LoggerFactory {

  /**
   * Each class gets the slf4j logger named after that class.
   */
  public Logger getLogger(Class<?> c) {
    return org.slf4j.LoggerFactory.getLogger(c);
  }
}
