/*
 * Lets cascading code read locale selections from any owning level.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;

public interface LocaleSelectionsHolder {

  LocaleSelections getLocaleSelections();

}
