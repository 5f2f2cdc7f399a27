/*
 * Adds an expression string to the raw column details and includes it in equality, hashing and the
 * JSON-like string form, after the inherited fields.
 */
package com.branerix.idc.sdk.model.transformer;

import java.util.Objects;

public class GeneratedRawColumnInfo extends RawColumnInfo {

  private String expression;

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The parent's fields must match first, so two instances with the same expression but a
    // different description or bounds are unequal.
    if (!super.equals(o)) {
      return false;
    }
    GeneratedRawColumnInfo that = (GeneratedRawColumnInfo) o;
    return Objects.equals(expression, that.expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), expression);
  }

  @Override
  public String toString() {
    // Repeats the parent's field layout by hand and then appends expression, so a field added to
    // RawColumnInfo has to be added here as well; tableName stays unquoted, as in the parent.
    return "{" + "\"position\":\"" + getPosition() + '\"' + ",\"name\":\"" + getName() + '\"'
        + ",\"fullyQualifiedType\":\"" + getFullyQualifiedType() + '\"' + ",\"tableName\":"
        + getTableName() + ",\"description\":\"" + getDescription() + '\"' + ",\"maximum\":\""
        + getMaximum() + '\"' + ",\"exclusiveMaximum\":\"" + getExclusiveMaximum() + '\"'
        + ",\"multipleOf\":\"" + getMultipleOf() + '\"' + ",\"format\":\"" + getFormat() + '\"'
        + ",\"localized\":\"" + isLocalized() + '\"' + ",\"expression\":\"" + getExpression()
        + '\"' + '}';
  }
}
