package com.branerix.dmp.common.query.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Encapsulates a sequence of parameters for a given statement.  Statement parameters should have a position when the
 * statement is prepared with a '?' placeholder.  Parameters may have optional names.  An example is :param1.
 */
public class StatementParameters implements Iterable<StatementParameter> {
    private List<StatementParameter> parameters = new ArrayList<>();
    /**
     * A read-only view of the same list, so callers see later changes but cannot modify it.
     */
    private List<StatementParameter> readonly = Collections.unmodifiableList(parameters);

    public StatementParameters() {}

    public StatementParameters(List<StatementParameter> parameters) {
        setParameters(parameters);
    }

    public List<StatementParameter> getParameters() {
        return readonly;
    }

    public void setParameters(List<StatementParameter> parameters) {
        // The old contents are cleared first; if any element is null the list is left empty before
        // the exception is thrown.
        this.parameters.clear();

        if (parameters != null) {
            for (StatementParameter parameter : parameters) {
                if (parameter == null) {
                    // Clears the elements already copied so a failed call leaves no partial list.
                    this.parameters.clear();
                    throw new IllegalArgumentException("One or more of the provided StatementParameter instances is null");
                }

                this.parameters.add(parameter);
            }
        }
    }

    /**
     * True if at least one parameter has a name, even when others have none.
     */
    public boolean hasNames() {
        return parameters.stream()
                         .map(StatementParameter::getName)
                         .anyMatch(Objects::nonNull);
    }

    /** Add an unnamed parameter with its type and value. */
    public void add(int type, String value) {
        parameters.add(new StatementParameter(type, value));
    }

    /** Add a named parameter with the specified name, type and value. */
    public void add(String name, int type, String value) {
        parameters.add(new StatementParameter(name, type, value));
    }

    @Override
    public Iterator<StatementParameter> iterator() {
        return readonly.iterator();
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
