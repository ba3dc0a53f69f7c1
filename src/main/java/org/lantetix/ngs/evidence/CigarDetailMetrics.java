package org.lantetix.ngs.evidence;

import htsjdk.samtools.metrics.MetricBase;

/**
 * Number of CIGAR elements of one operator and one length.
 */
public class CigarDetailMetrics extends MetricBase {
    public int LENGTH;
    public char OPERATOR;
    public long COUNT;
}
