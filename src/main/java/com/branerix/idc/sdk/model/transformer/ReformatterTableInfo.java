package com.branerix.idc.sdk.model.transformer;

/**
 * The information required to define the reformatter table
 *
 */
public class ReformatterTableInfo extends TableInfo {
}
