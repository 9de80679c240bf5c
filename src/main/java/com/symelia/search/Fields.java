package com.symelia.search;

import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * How entries and their attributes are laid out in Lucene fields, and the queries over them.
 * <p>
 * An attribute is stored under its own name as text tagged with its type. It is searched through a
 * field of its kind: a long point, a double point, or an exact string term plus a lower-cased copy
 * for case-insensitive wildcards. Internal fields start with a NUL so no attribute name meets them.
 */
final class Fields {

  /** The key of an entry; also the attribute name under which searches return it. */
  static final String KEY = "__TC_KEY_FIELD";
  static final String VALUE = "\u0000value";
  static final String SEGMENT = "\u0000segment";
  /** Holds the name of every searchable attribute an entry has. */
  static final String ATTRIBUTES = "\u0000attributes";

  private Fields() {
  }

  private static String searchable(ValueType.Kind kind, String name) {
    return "\u0000" + kind + ":" + name;
  }

  private static String lowerCased(String name) {
    return "\u0000LOWER:" + name;
  }

  static void add(Document doc, NVPair pair, boolean searchable) {
    String name = pair.getName();
    ValueType type = pair.getType();
    Object v = pair.getObjectValue();
    doc.add(new StoredField(name, (char) ('A' + type.ordinal()) + type.toStored(v)));
    if (!searchable) {
      return;
    }
    doc.add(new StringField(ATTRIBUTES, name, Store.NO));
    switch (type.kind) {
      case LONG:
        doc.add(new LongPoint(searchable(type.kind, name), type.toLong(v)));
        break;
      case DOUBLE:
        doc.add(new DoublePoint(searchable(type.kind, name), ((Number) v).doubleValue()));
        break;
      default:
        doc.add(new StringField(searchable(type.kind, name), (String) v, Store.NO));
        doc.add(new StringField(lowerCased(name), ((String) v).toLowerCase(Locale.ROOT), Store.NO));
    }
  }

  /** Gives back the pair {@link #add} stored. */
  static NVPair read(String name, String stored) {
    ValueType type = ValueType.values()[stored.charAt(0) - 'A'];
    return AbstractNVPair.createNVPair(name, type.fromStored(stored.substring(1)));
  }

  static Query has(String name) {
    return new TermQuery(new Term(ATTRIBUTES, name));
  }

  static Query exact(String name, Object value) {
    NVPair pair = AbstractNVPair.createNVPair(name, value);
    ValueType type = pair.getType();
    switch (type.kind) {
      case LONG: return LongPoint.newExactQuery(searchable(type.kind, name), type.toLong(value));
      case DOUBLE: return DoublePoint.newExactQuery(searchable(type.kind, name), ((Number) value).doubleValue());
      default: return new TermQuery(new Term(searchable(type.kind, name), (String) value));
    }
  }

  /**
   * Values between the bounds; a null bound leaves that end open. Both bounds must be of one kind.
   */
  static Query range(String name, Object lower, boolean lowerInclusive, Object upper, boolean upperInclusive) {
    ValueType lowerType = lower == null ? null : AbstractNVPair.createNVPair(name, lower).getType();
    ValueType upperType = upper == null ? null : AbstractNVPair.createNVPair(name, upper).getType();
    ValueType.Kind kind = (lowerType != null ? lowerType : upperType).kind;
    if (lowerType != null && upperType != null && lowerType.kind != upperType.kind) {
      throw new IllegalArgumentException("Bounds of " + name + " differ in type: " + lower + ", " + upper);
    }
    String field = searchable(kind, name);
    switch (kind) {
      case LONG:
        long lo = lower == null ? Long.MIN_VALUE : lowerType.toLong(lower);
        long hi = upper == null ? Long.MAX_VALUE : upperType.toLong(upper);
        if ((lower != null && !lowerInclusive && lo++ == Long.MAX_VALUE) || (upper != null && !upperInclusive && hi-- == Long.MIN_VALUE)) {
          return new MatchNoDocsQuery();
        }
        return LongPoint.newRangeQuery(field, lo, hi);
      case DOUBLE:
        double dlo = lower == null ? Double.NEGATIVE_INFINITY : ((Number) lower).doubleValue();
        double dhi = upper == null ? Double.POSITIVE_INFINITY : ((Number) upper).doubleValue();
        return DoublePoint.newRangeQuery(field, lowerInclusive ? dlo : DoublePoint.nextUp(dlo), upperInclusive ? dhi : DoublePoint.nextDown(dhi));
      default:
        return TermRangeQuery.newStringRange(field, (String) lower, (String) upper, lowerInclusive, upperInclusive);
    }
  }

  /** Case-insensitive match of a string attribute against a pattern with * and ? wildcards. */
  static Query ilike(String name, String pattern) {
    return new WildcardQuery(new Term(lowerCased(name), pattern.toLowerCase(Locale.ROOT)));
  }
}
