package org.lantetix.ngs.evidence;

import htsjdk.samtools.metrics.MetricBase;

/**
 * Read counts and read and fragment lengths. The proper-pair fragment lengths stay null until a
 * proper pair is seen.
 */
public class CountsAndLengths extends MetricBase {
    public int MAX_READ_LENGTH;
    public int MAX_READ_MAPPED_LENGTH;
    public Integer MAX_PROPER_PAIR_FRAGMENT_LENGTH;
    public Integer MIN_PROPER_PAIR_FRAGMENT_LENGTH;
    public long READS;
    public long MAPPED_READS;
    public long SECONDARY_NOT_SPLIT;
    public long READ_PAIRS;
    public long READ_PAIRS_ZERO_MAPPED;
    public long READ_PAIRS_BOTH_MAPPED;
    public long READ_PAIRS_ONE_MAPPED;
}
