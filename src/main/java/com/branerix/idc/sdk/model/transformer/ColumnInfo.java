/*
 * Describes a column by its position, name and fully qualified type, plus locale selections copied
 * from an owning holder. Jackson reads and writes it polymorphically and picks the concrete class
 * from the class_type property. The locale selections are set only through cascadeLocaleSelections
 * and are never serialized, because their only getter is ignored by Jackson.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * The class_type name picks the class on read; for example, "rawColumnInfo" yields RawColumnInfo.
 * Unknown properties in the input are skipped.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "class_type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(
                value = RawColumnInfo.class,
                name = "rawColumnInfo"
        ),
        @JsonSubTypes.Type(
                value = GeneratedRawColumnInfo.class,
                name = "generatedRawColumnInfo"
        ),
        @JsonSubTypes.Type(
                value = ColumnInfo.class,
                name = "columnInfo"
        )
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnInfo implements LocaleSelectionsHolder {
    private LocaleSelections localeSelections;
    private int position;
    private String name;
    private FullyQualifiedType fullyQualifiedType;
    
    void cascadeLocaleSelections(LocaleSelectionsHolder localeSelectionsHolder) {
        // Copies the holder's current locale selections reference. A null holder throws
        // NullPointerException, while a holder that returns null simply sets the field to null.
        localeSelections = Objects.requireNonNull(localeSelectionsHolder).getLocaleSelections();
    }
    
    @Override
    @JsonIgnore
    public LocaleSelections getLocaleSelections() {
        return localeSelections;
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public FullyQualifiedType getFullyQualifiedType() {
        return fullyQualifiedType;
    }
    
    public void setFullyQualifiedType(FullyQualifiedType fullyQualifiedType) {
        this.fullyQualifiedType = fullyQualifiedType;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnInfo columnInfo = (ColumnInfo) o;
        // Position is left out, so two columns with the same locale selections, name and type are
        // equal even at different positions. The getClass check keeps a subclass instance from
        // ever equalling a plain ColumnInfo.
        return Objects.equals(localeSelections, columnInfo.localeSelections) &&
                Objects.equals(name, columnInfo.name) &&
                Objects.equals(fullyQualifiedType, columnInfo.fullyQualifiedType);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(localeSelections, name, fullyQualifiedType);
    }
    
    @Override
    public String toString() {
        // Builds JSON-like text by hand: position is quoted as a string, and locale selections are
        // inserted unquoted through their own toString.
        return "{" +
                "\"localeSelections\":" +  localeSelections +
                ",\"position\":\"" + position + "\"" +
                ",\"name\":\"" + name + "\"" +
                ",\"fullyQualifiedType\":\"" + fullyQualifiedType + "\"" +
                '}';
    }
}
