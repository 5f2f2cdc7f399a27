/*
 * Hands out the rows of a fixed string table one per get call, in order, and returns null once
 * every row has been returned. A null table acts as empty, and the varargs constructor wraps its
 * arguments as one single row.
 */
package com.branerix.idl.jdbc;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

class ArrayRowSupplier implements Supplier<String[]> {

    private AtomicInteger currentRow = new AtomicInteger();
    private String[][] data = new String[0][];

    ArrayRowSupplier(String[][] data) {
        if (data != null) {
            this.data = data;
        }
    }

    ArrayRowSupplier(String... strings) {
        this.data = new String[][]{strings};
    }

    @Override
    public String[] get() {
        if (currentRow.get() >= data.length) {
            return null;
        }
        return data[currentRow.getAndIncrement()];
    }

}
