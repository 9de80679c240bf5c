package com.symelia.search;

import java.util.Date;

/**
 * The value types an attribute may carry in the index. Each type keeps its values in one of three
 * searchable forms: a long (integral numbers, chars, booleans, dates and enum ordinals), a double
 * (float and double) or a string; values are stored as text that gives back the exact type.
 */
public enum ValueType {
  BOOLEAN(Kind.LONG), BYTE(Kind.LONG), CHAR(Kind.LONG), SHORT(Kind.LONG), INT(Kind.LONG), LONG(Kind.LONG),
  FLOAT(Kind.DOUBLE), DOUBLE(Kind.DOUBLE), DATE(Kind.LONG), SQL_DATE(Kind.LONG), ENUM(Kind.LONG), STRING(Kind.STRING);

  /** The searchable form of a type. */
  enum Kind { LONG, DOUBLE, STRING }

  final Kind kind;

  ValueType(Kind kind) {
    this.kind = kind;
  }

  /**
   * The type for values of the given class.
   *
   * @throws IllegalArgumentException if the index can not hold values of that class
   */
  public static ValueType forClass(Class<?> c) {
    if (c == Boolean.class) { return BOOLEAN; }
    if (c == Byte.class) { return BYTE; }
    if (c == Character.class) { return CHAR; }
    if (c == Short.class) { return SHORT; }
    if (c == Integer.class) { return INT; }
    if (c == Long.class) { return LONG; }
    if (c == Float.class) { return FLOAT; }
    if (c == Double.class) { return DOUBLE; }
    // Exact class checks: a Date subclass such as java.sql.Timestamp is rejected rather than taken
    // as DATE.
    if (c == java.sql.Date.class) { return SQL_DATE; }
    if (c == Date.class) { return DATE; }
    if (c == String.class) { return STRING; }
    // isAssignableFrom also accepts the anonymous subclasses of constants that have their own
    // bodies.
    if (Enum.class.isAssignableFrom(c)) { return ENUM; }
    throw new IllegalArgumentException("Unsupported attribute type " + c.getName());
  }

  /** The value as a long, for the types of the long kind. */
  long toLong(Object v) {
    switch (this) {
      // False sorts before true: 0 and 1.
      case BOOLEAN: return ((Boolean) v) ? 1 : 0;
      // A char widens to its code, e.g. 'A' to 65.
      case CHAR: return (Character) v;
      case DATE: case SQL_DATE: return ((Date) v).getTime();
      // The ordinal, so range searches follow declaration order, and reordering the constants
      // changes which stored entries a range matches.
      case ENUM: return ((Enum<?>) v).ordinal();
      default: return ((Number) v).longValue();
    }
  }

  /** The text kept in the stored field; {@link #fromStored} reverses it. */
  String toStored(Object v) {
    switch (this) {
      // Milliseconds as text, since Date.toString drops them and is not parsed back.
      case DATE: case SQL_DATE: return Long.toString(toLong(v));
      // Class and constant name, e.g. "a.b.Color:RED"; the name, not the ordinal, restores the
      // value.
      case ENUM: return ((Enum<?>) v).getDeclaringClass().getName() + ":" + ((Enum<?>) v).name();
      default: return v.toString();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  Object fromStored(String s) {
    switch (this) {
      case BOOLEAN: return Boolean.valueOf(s);
      case BYTE: return Byte.valueOf(s);
      // toStored of a Character gives exactly one char.
      case CHAR: return s.charAt(0);
      case SHORT: return Short.valueOf(s);
      case INT: return Integer.valueOf(s);
      case LONG: return Long.valueOf(s);
      case FLOAT: return Float.valueOf(s);
      case DOUBLE: return Double.valueOf(s);
      case DATE: return new Date(Long.parseLong(s));
      case SQL_DATE: return new java.sql.Date(Long.parseLong(s));
      case ENUM:
        // Java names hold no colon, so the last one splits class from constant.
        int colon = s.lastIndexOf(':');
        try {
          // The context loader finds application enums; this class's loader is the fallback when
          // none is set.
          ClassLoader loader = Thread.currentThread().getContextClassLoader();
          Class c = Class.forName(s.substring(0, colon), false, loader != null ? loader : ValueType.class.getClassLoader());
          // A constant no longer in the enum throws IllegalArgumentException, which is not wrapped
          // here.
          return Enum.valueOf(c, s.substring(colon + 1));
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException("Enum class of stored value " + s + " not found", e);
        }
      default: return s;
    }
  }
}
