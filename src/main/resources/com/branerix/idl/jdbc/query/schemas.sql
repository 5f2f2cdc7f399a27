-- DatabaseMetaData.getSchemas over the standard information_schema views. QueryTemplate fills the
-- placeholders, drops a line whose value is missing and joins the #where lines with "and".
SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG
FROM INFORMATION_SCHEMA.SCHEMATA
#where CATALOG_NAME = '${catalog}'
#where SCHEMA_NAME LIKE '${schemaPattern}'
ORDER BY 2, 1
