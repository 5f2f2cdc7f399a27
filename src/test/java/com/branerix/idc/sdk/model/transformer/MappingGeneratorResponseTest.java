/*
 * Reads and writes MappingGeneratorResponse JSON with Jackson. json builds one table,
 * "sales.orders", holding one table info of each kind, picked by class_type, and places the
 * caller's columns inside it. The first test checks each table info's class, the links from a
 * column to its variants and shared locale selections, and that writing gives back the input. The
 * second checks that a variant column without its partner fails to read.
 */
package com.branerix.idc.sdk.model.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branerix.idc.sdk.model.namespace.NamespacedTableName;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.JsonMappingException;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class MappingGeneratorResponseTest {

    /**
     * NON_DEFAULT leaves unset and default-valued fields out when writing, so the written tree can
     * equal the input, which omits them.
     */
    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);

    private static String json(String columns) {
        // Single quotes keep the text readable and are turned into JSON's double quotes at the
        // end; no value holds an apostrophe.
        return ("{'localeSelections':{'version':2,'positions':[{'position':1,'code':'fr'}],'defaultCode':'en','isFallbackEnabled':true},"
            + "'tableResponses':{'sales.orders':{'schemaVersion':{'lastUpdatedOn':'2024-05-01T10:00:00Z'},'tableInfos':{"
            + "'t':{'class_type':'tableInfo','tableName':'sales.orders','partitionName':'p1'},"
            + "'raw':{'class_type':'rawTableInfo','tableName':'raw.orders','type':'DSV','dialect':{'delimiter':'|','header':true},"
            + "'primaryKeys':['d_id'],'deleteIndicatorSource':'s_deleted','deleteIndicatorValue':'Y'},"
            + "'ref':{'class_type':'reformatterTableInfo','tableName':'ref.orders'},"
            + "'view':{'class_type':'viewTableInfo','tableName':'orders','rawTableName':'raw.orders','variationColumns':['d_ver']}},"
            + "'columns':{" + columns + "}}}}").replace('\'', '"');
    }

    @Test
    public void responseWithEveryTableInfoReadsAndWritesBack() throws Exception {
        String json = json("'d_desc':{'sourceType':'DATA_CATALOG','columnInfos':{'raw':{'class_type':'rawColumnInfo','position':2,"
            + "'name':'desc','fullyQualifiedType':{'datatypeEnum':'String','maxLength':40},'format':'date','localized':true}}},"
            + "'u_desc':{'sourceType':'UNPARSEABLE','columnInfos':{'raw':{'class_type':'generatedRawColumnInfo','name':'desc',"
            + "'expression':'trim(desc)','multipleOf':0.01}}},"
            + "'l_desc_fr':{'sourceType':'LOCALIZED','localized':true,'localeCode':'fr','localizedColumnParentColumnName':'d_desc'}");
        MappingGeneratorResponse response = mapper.readValue(json, MappingGeneratorResponse.class);

        MappedTable table = response.getTableResponse(NamespacedTableName.fromJson("sales.orders"));
        // The exact class is compared here because "tableInfo" must give the base class, and a
        // subclass would also pass instanceof.
        assertEquals(TableInfo.class, table.getTableInfo("t").getClass());
        assertTrue(table.getTableInfo("raw") instanceof RawTableInfo);
        assertTrue(table.getTableInfo("ref") instanceof ReformatterTableInfo);
        assertTrue(table.getTableInfo("view") instanceof ViewTableInfo);
        // A table info that leaves a column list unset still prints.
        assertTrue(table.getTableInfo("raw").toString().contains("\"variationColumns\":null"));
        MappedColumn desc = table.getColumn(SourcedColumnName.fromJson("d_desc"));
        // assertSame proves the variant links point to the very column objects held by the table.
        assertSame(table.getColumn(SourcedColumnName.fromJson("u_desc")), desc.getUnparseableMappedColumnVariant());
        assertSame(table.getColumn(SourcedColumnName.fromJson("l_desc_fr")), desc.getLocalizedColumnVariants().get("fr"));
        // The column info shares the response's top-level locale selections instead of holding its
        // own.
        assertSame(response.getLocaleSelections(), desc.getColumnInfo("raw").getLocaleSelections());
        // Comparing trees ignores key order and spacing, so only content must match after the
        // write-back.
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(response)));
        assertEquals(mapper.readValue(json, MappingGeneratorResponse.class), response);
    }

    @Test
    public void columnVariantsWithoutTheirPartnerAreRefused() throws Exception {
        // Each orphan is read on its own, without the "d_desc" column that the unparseable variant
        // pairs with and the localized one names as its parent.
        String[] orphans = {"'u_desc':{'sourceType':'UNPARSEABLE'}",
            "'l_desc_fr':{'sourceType':'LOCALIZED','localeCode':'fr','localizedColumnParentColumnName':'d_desc'}"};
        for (String orphan : orphans) {
            try {
                mapper.readValue(json(orphan), MappingGeneratorResponse.class);
                throw new AssertionError("read " + orphan);
            } catch (JsonMappingException e) {
                // Only the "column for" part of the message is checked.
                assertTrue(e.getMessage(), e.getMessage().contains("column for"));
            }
        }
    }
}
