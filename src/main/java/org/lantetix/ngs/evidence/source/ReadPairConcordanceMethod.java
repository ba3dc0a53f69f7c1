/*
 * Chooses how the concordant fragment size bounds of a source are found: proper-pair flag, insert
 * size percentiles, or fixed values.
 */
package org.lantetix.ngs.evidence.source;

public enum ReadPairConcordanceMethod {
    SAM_FLAG,
    PERCENTAGE,
    FIXED
}
