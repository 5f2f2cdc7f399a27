package com.branerix.idc.sdk.model.transformer;

import com.branerix.idc.sdk.model.datacatalog.LocaleSelections;

/**
 * Anything that can supply the locale selections, which are then passed down to tables, columns
 * and column infos.
 */
public interface LocaleSelectionsHolder {

  LocaleSelections getLocaleSelections();

}
