/*
 * Builds a MAPQ histogram for each unit that Picard's MultiLevelCollector sets up from the
 * accumulation levels and read groups. processIterator walks a locus iterator and passes each
 * record to acceptRecord, which turns it into its MAPQ through makeArg and hands that to the
 * children. Each child made by makeChildCollector owns one histogram and adds it to the metrics
 * file.
 */
package org.lantetix.ngs.evidence;

import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.metrics.MetricBase;
import htsjdk.samtools.metrics.MetricsFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.util.Histogram;
import htsjdk.samtools.util.SamLocusIterator;

import java.util.List;
import java.util.Set;

import picard.analysis.MetricAccumulationLevel;
import picard.metrics.MultiLevelCollector;
import picard.metrics.PerUnitMetricCollector;

/**
 * Mapping-quality distribution of the records a locus iterator yields, at the accumulation levels
 * given.
 */
public class MapqMetricsCollector extends MultiLevelCollector<MetricBase, Integer, Integer> {

    public MapqMetricsCollector(Set<MetricAccumulationLevel> accumulationLevels, List<SAMReadGroupRecord> readGroups) {
        setup(accumulationLevels, readGroups);
    }

    /**
     * Runs the iterator to its end; a record is counted at every locus it covers.
     */
    public void processIterator(SamLocusIterator iterator, ReferenceSequence refSeq) {
        // Counting per locus weights each record by the loci it covers: a MAPQ 60 read seen at 100
        // loci adds 100 to bin 60.
        iterator.forEach((locus) -> locus.getRecordAndOffsets().forEach((r) -> acceptRecord(r.getRecord(), refSeq)));
    }

    @Override
    protected Integer makeArg(SAMRecord rec, ReferenceSequence refSeq) {
        return rec.getMappingQuality();
    }

    @Override
    protected PerUnitMetricCollector<MetricBase, Integer, Integer> makeChildCollector(String sample, String library, String readGroup) {
        Histogram<Integer> mapq = new Histogram<>("MAPQ", "COUNT");
        return new PerUnitMetricCollector<MetricBase, Integer, Integer>() {
            @Override
            public void acceptRecord(Integer quality) {
                mapq.increment(quality);
            }

            @Override
            public void finish() {
            }

            @Override
            public void addMetricsToFile(MetricsFile<MetricBase, Integer> file) {
                file.addHistogram(mapq);
            }
        };
    }
}
