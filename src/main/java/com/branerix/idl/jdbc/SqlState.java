package com.branerix.idl.jdbc;

/**
 * Represents a single SQL state. These state codes should be used for all SQL related
 * behavior and can be retrieved from a {@code SQLException} thrown by the driver.
 * <p>
 * The size of the {@code SQLState} field in a {@code SQLException} of length 5. This is
 * broken into two code sections, one labelled {@code Class} that uses the first 2
 * characters and another labelled {@code SubClass} that uses the last 3 characters. The
 * prefix of the {@code Class} value has a special meaning that indicates data usage or
 * processing problem. These directly map to the {@code Category} labels used by this
 * class. Additionally if the class is set to any value except {@code 00}, {@code 01},
 * {@code 02} the value is for <strong>implementation specific use</strong>.
 * <p>
 * <strong>!! Do not use either the <code>Class</code> or
 * <code>SubClass</code> values without using the symbols! SubClass ranges from {@code 000
 * to 999}: this includes {@code 000, 001, 002, ... 008, 009, 010, 011, ...} and causes
 * many errors with code that simply opts to increment or decrement this number.</strong>
 */
public enum SqlState {

	/**
	 * The operation completed successfully.
	 */
	SUCCESSFUL_COMPLETION("00", "000", SqlStateCategory.SUCCESS,
			"successful completion"),

	/**
	 * A warning was returned from an implementation based method. This is typically
	 * something unexpected that can sort of, but not really, be ignored.
	 */
	WARNING("01", "000", SqlStateCategory.WARNING, "generic warning");

	/**
	 * All Codes should have a category suitable for use in a switch: see
	 * {@code SQLExceptionTranslator}.
	 */
	private enum SqlStateCategory {
		SUCCESS, WARNING, NO_DATA, EXCEPTION
	}

	private final SqlStateCategory category;

	private final String state;

	private final String stateClass;

	private final String stateSubClass;

	/**
	 * The only mutable field. setMessage changes the text for every user of the constant in the
	 * JVM, since each enum constant is a single instance.
	 */
	private String message;

	SqlState(String stateClass, String stateSubClass, SqlStateCategory category,
			String message) {
		this.stateClass = stateClass;
		this.stateSubClass = stateSubClass;
		// Nothing checks the lengths. For example, "01" + "000" gives the five-character state
		// "01000" only when the class has two characters and the subclass three.
		this.state = stateClass + stateSubClass;
		this.category = category;
		this.message = message;
	}

	public SqlStateCategory getCategory() {
		return category;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getState() {
		return state;
	}

	public String getStateClass() {
		return stateClass;
	}

	public String getStateSubClass() {
		return stateSubClass;
	}

}
