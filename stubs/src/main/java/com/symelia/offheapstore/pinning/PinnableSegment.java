/* Stand-in for the off-heap store library's PinnableSegment: a segment whose entries can be pinned. */
package com.symelia.offheapstore.pinning;

import com.symelia.offheapstore.Segment;

/**
 * A segment whose entries can be pinned; pinned entries are never evicted.
 */
public interface PinnableSegment<K, V> extends Segment<K, V> {
}
