/*
 * Checks DatatypeEnum lookups and how FullyQualifiedType writes types out. findByName ignores
 * case, so "bigINT" finds BigInt, and valueOf maps a byte number to a type. Unknown names,
 * including empty and null, and unknown numbers throw IllegalArgumentException naming the value. A
 * FullyQualifiedType built from a type alone takes default qualifiers: 255 for string, and 38 and
 * 15 for decimal.
 */
package com.branerix.idc.sdk.model.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class DatatypeEnumTest {

    @Test
    public void typesAreFoundByNameAndNumberAndWrittenOut() {
        assertEquals(DatatypeEnum.BigInt, DatatypeEnum.findByName("bigINT"));
        assertEquals(DatatypeEnum.Decimal, DatatypeEnum.valueOf((byte) 20));
        assertEquals(DatatypeEnum.Map, DatatypeEnum.valueOf((byte) 50));

        FullyQualifiedType string = new FullyQualifiedType(DatatypeEnum.String);
        // toString leaves string's length off, while getTypeQualifierString below gives it as
        // "(255)".
        assertEquals("string", string.toString());
        assertEquals("(255)", string.getTypeQualifierString());
        assertEquals("decimal(38,15)", new FullyQualifiedType(DatatypeEnum.Decimal).toString());
        assertEquals(Arrays.asList("38", "15"), new FullyQualifiedType(DatatypeEnum.Decimal).getDataTypeArguments());
        FullyQualifiedType map = new FullyQualifiedType(DatatypeEnum.Map);
        assertEquals("map<string,string>", map.toString());
        // The map's two string elements carry their (255) in the qualifier string but not in
        // toString.
        assertEquals("<string(255),string(255)>", map.getTypeQualifierString());
        assertEquals("bigint", new FullyQualifiedType(DatatypeEnum.BigInt).toString());
    }

    @Test
    public void unknownNamesAndNumbersAreRefused() {
        for (String name : new String[] {"Big Integer", "", null}) {
            try {
                DatatypeEnum.findByName(name);
                fail(name);
            } catch (IllegalArgumentException e) {
                // A null name is concatenated as "null", so the expected message still matches.
                assertEquals("No known DatatypeEnum with name " + name, e.getMessage());
            }
        }
        // The byte -1 is refused like the out-of-range numbers 1 and 51.
        for (byte number : new byte[] {1, 51, -1}) {
            try {
                DatatypeEnum.valueOf(number);
                fail(String.valueOf(number));
            } catch (IllegalArgumentException e) {
                assertEquals("No known DatatypeEnum with number " + number, e.getMessage());
            }
        }
    }
}
