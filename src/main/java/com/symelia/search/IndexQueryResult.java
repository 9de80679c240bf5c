package com.symelia.search;

import java.util.List;

/**
 * One row of a search: the requested attributes of a matched entry or of a group.
 */
public interface IndexQueryResult {

  /**
   * Only the requested attributes the entry or group actually has.
   */
  List<NVPair> getAttributes();
}
