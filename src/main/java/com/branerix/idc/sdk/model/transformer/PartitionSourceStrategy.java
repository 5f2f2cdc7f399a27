/*
 * A plain enum of two constants, with no fields or behavior.
 */
package com.branerix.idc.sdk.model.transformer;

public enum PartitionSourceStrategy {
  CANDIDATES,
  PREDETERMINED,
}
