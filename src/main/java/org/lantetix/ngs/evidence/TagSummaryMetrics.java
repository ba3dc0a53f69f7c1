package org.lantetix.ngs.evidence;

import htsjdk.samtools.metrics.MetricBase;

/**
 * Number of records carrying one SAM tag.
 */
public class TagSummaryMetrics extends MetricBase {
    public String TAG;
    public long COUNT;
}
