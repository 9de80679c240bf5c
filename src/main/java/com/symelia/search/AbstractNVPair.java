package com.symelia.search;

/**
 * Base of the attribute pairs; {@link #createNVPair} picks the value type from the value's class.
 */
public abstract class AbstractNVPair implements NVPair {

  private final String name;

  protected AbstractNVPair(String name) {
    this.name = name;
  }

  /**
   * @throws IllegalArgumentException for a null value or a value of a type the index can not hold
   */
  public static NVPair createNVPair(String name, Object value) {
    // The value's class picks the type, and null has no class to pick from.
    if (value == null) {
      throw new IllegalArgumentException("Null value for attribute " + name);
    }
    return new TypedNVPair(name, value, ValueType.forClass(value.getClass()));
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return getName() + "=" + getObjectValue() + " (" + getType() + ")";
  }

  /**
   * The only pair kind made here; its name, value and type never change after creation.
   */
  private static final class TypedNVPair extends AbstractNVPair {
    private final Object value;
    private final ValueType type;

    private TypedNVPair(String name, Object value, ValueType type) {
      super(name);
      this.value = value;
      this.type = type;
    }

    public Object getObjectValue() {
      return value;
    }

    public ValueType getType() {
      return type;
    }
  }
}
