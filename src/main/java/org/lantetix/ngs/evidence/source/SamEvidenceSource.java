/*
 * Gathers per-file statistics from an alignment file. CollectEvidence opens a reader pool and runs
 * collection passes for CIGAR lengths, mapping quality, tags, read and pair counts, and insert
 * sizes. Each pass borrows a reader and walks a SamLocusIterator over the anchor intervals or, if
 * none are set, over every whole reference sequence. Results land in fields that the fragment size
 * and read length getters read, so those getters need CollectEvidence to have run first. How
 * fragment size bounds are derived depends on the ReadPairConcordanceMethod given at construction.
 */
package org.lantetix.ngs.evidence.source;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.filter.DuplicateReadFilter;
import htsjdk.samtools.metrics.MetricsFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.util.CollectionUtil;
import htsjdk.samtools.util.Histogram;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import org.lantetix.ngs.evidence.CigarDetailMetrics;
import org.lantetix.ngs.evidence.CountsAndLengths;
import org.lantetix.ngs.evidence.MapqMetricsCollector;
import org.lantetix.ngs.evidence.SamFileEvidences;
import org.lantetix.ngs.evidence.TagSummaryMetrics;
import org.lantetix.ngs.io.BamReaderPool;
import org.lantetix.ngs.util.RecordUtil;

import picard.analysis.CollectInsertSizeMetrics;
import picard.analysis.InsertSizeMetrics;
import picard.analysis.MetricAccumulationLevel;
import picard.analysis.directed.InsertSizeMetricsCollector;

public class SamEvidenceSource extends EvidenceSource {
    protected final SamReaderFactory factory = SamReaderFactory.makeDefault();


    private final int sourceCategory;
    private final ReadPairConcordanceMethod rpcMethod;
    private final int rpcMinFragmentSize;
    private final int rpcMaxFragmentSize;
    private final double rpcConcordantPercentage;
    private SamFileEvidences metrics;
    /**
     * Maps each tag name to the number of records carrying it; CollectTagMetrics replaces the map
     * on each run.
     */
    private Map<String, TagSummaryMetrics> tags = new HashMap<>();

    /**
     * When null or empty, every pass covers each sequence in the header dictionary from position 1
     * to its length.
     */
    private List<Interval> anchorView = null;

    /**
     * Takes effect only for passes run after the call, since each pass builds its interval list
     * when it starts.
     */
    public void setAnchorView(List<Interval> anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Created by CollectEvidence; each pass takes a reader from it and hands it back when done.
     */
    private BamReaderPool pool;

    private Set<MetricAccumulationLevel> METRIC_ACCUMULATION_LEVEL = CollectionUtil.makeSet(MetricAccumulationLevel.ALL_READS);
    /**
     * For each operator, a list where the entry at index i holds the count of elements of length
     * i.
     */
    private EnumMap<CigarOperator, List<CigarDetailMetrics>> cigar;

    public boolean INCLUDE_OMITTED_OPERATORS = true;

    private MapqMetricsCollector mapqCollector;

    private final ReferenceSequence refSeq;

    /**
     * Null until CollectCountsAndLengths runs; the read length and SAM_FLAG fragment getters
     * dereference it.
     */
    private CountsAndLengths countsL;
    private InsertSizeMetricsCollector insertCollector;
    /**
     * Filled by CollectInsertSizes; the PERCENTAGE method reads its histogram.
     */
    private MetricsFile<InsertSizeMetrics, Integer> insertMetrics;

    public SamEvidenceSource(File sam, File bam, File sv, int category,
                             ReadPairConcordanceMethod rpcMethod, int rpcMinFragmentSize, int rpcMaxFragmentSize, double rpcConcordantPercentage,
                             ReferenceSequence refSeq) {
        super(sam, bam, sv);
        this.sourceCategory = category;
        this.rpcMethod = rpcMethod;
        this.rpcMinFragmentSize = rpcMinFragmentSize;
        this.rpcMaxFragmentSize = rpcMaxFragmentSize;
        this.rpcConcordantPercentage = rpcConcordantPercentage;
        this.refSeq = refSeq;
    }

    @Override
    public int getMaxConcordantFragmentSize() {
        // With rpcConcordantPercentage 0.95 the upper percentile is 1 - 0.05/2 = 0.975, and the
        // matching lower one is 0.025, so the central 95% of fragments count as concordant.
        return getConcordantFragmentSize(rpcMaxFragmentSize, countsL.MAX_PROPER_PAIR_FRAGMENT_LENGTH, 1 - (1 - rpcConcordantPercentage) / 2);
    }

    @Override
    public int getMinConcordantFragmentSize() {
        return getConcordantFragmentSize(rpcMinFragmentSize, countsL.MIN_PROPER_PAIR_FRAGMENT_LENGTH, (1 - rpcConcordantPercentage) / 2);
    }

    /**
     * FIXED returns the configured bound. SAM_FLAG returns the observed proper-pair extreme, or 0
     * if no proper pair was seen. PERCENTAGE falls to the default branch and reads the histogram
     * percentile, or 0 when there is no histogram.
     */
    private int getConcordantFragmentSize(int fixed, Integer properPair, double percentile) {
        switch (rpcMethod) {
            case FIXED:
                return fixed;
            case SAM_FLAG:
                return properPair == null ? 0 : properPair;
            default:
                Histogram<Integer> histogram = insertMetrics.getHistogram();
                return histogram == null ? 0 : (int) histogram.getPercentile(percentile);
        }
    }

    @Override
    public int getMaxReadLength() {
        // Both read length getters need countsL, so CollectCountsAndLengths must have run.
        return countsL.MAX_READ_LENGTH;
    }

    @Override
    public int getMaxReadMappedLength() {
        return countsL.MAX_READ_MAPPED_LENGTH;
    }

    public int getSourceCategory() {
        return sourceCategory;
    }

    @Override
    public void CollectEvidence() {
        // Each run makes a new pool over this source's file, so passes never share readers with an
        // earlier run.
        pool = new BamReaderPool(10, this.getFile().getAbsolutePath(), new ArrayList<>());
        IntConsumer intConsumer = (i) ->
           {
               switch (i) {
                   case 0:
                       CollectCigars();
                       break;
                   case 1:
                       CollectMapq();
                       break;
                   case 2:
                       CollectTagMetrics();
                   case 3:
                       CollectCountsAndLengths();
                       break;
                   case 4:
                       CollectInsertSizes();
                   default:
                       break;
               }
           }
           ;
        // A sequential IntStream, so the passes run one after another in index order on the
        // calling thread.
        IntStream.range(0, 5).forEach(intConsumer);
    }

    /**
     * Every record and offset the iterator reports is handed to the Picard collector together with
     * the reference sequence.
     */
    private void CollectInsertSizes() {
        SamReader sam = pool.getReader(true, null);
        SAMFileHeader samFileHeader = sam.getFileHeader();
        insertCollector = createInsertSizeMetricsCollector(samFileHeader);
        IntervalList intervalList = new IntervalList(sam.getFileHeader());
        if (anchorView != null && !anchorView.isEmpty()) {
            anchorView.stream().forEachOrdered((x) -> intervalList.add(x));
        } else {
            sam.getFileHeader().getSequenceDictionary().getSequences()
                    .stream()
                    .map((x) -> new Interval(x.getSequenceName(), 1, x.getSequenceLength()))
                    .forEach((x) -> intervalList.add(x));
        }
        SamLocusIterator locusIterator = new SamLocusIterator(sam, intervalList, true);
        Consumer<SamLocusIterator.RecordAndOffset> fe = (recordAndOffset) ->
        {
            SAMRecord rec = recordAndOffset.getRecord();
            insertCollector.acceptRecord(rec, refSeq);
        };

        locusIterator.stream().forEach((i) -> {
            i.getRecordAndOffsets().stream().forEach((fe));
        });
        // finish must come before addAllLevelsToFile so the metrics are complete when they are
        // copied into the new MetricsFile.
        insertCollector.finish();
        insertMetrics = new MetricsFile<>();
        insertCollector.addAllLevelsToFile(insertMetrics);

        // The iterator is closed before its reader goes back to the pool.
        locusIterator.close();
        pool.closeReader(sam, true, null);
    }

    /**
     * The minimum percentage, histogram width and deviations come from new
     * CollectInsertSizeMetrics instances, so they follow that tool's defaults.
     */
    private static InsertSizeMetricsCollector createInsertSizeMetricsCollector(SAMFileHeader samFileHeader) {
        return new InsertSizeMetricsCollector(
                CollectionUtil.makeSet(MetricAccumulationLevel.ALL_READS),
                null,
                new CollectInsertSizeMetrics().MINIMUM_PCT,
                new CollectInsertSizeMetrics().HISTOGRAM_WIDTH,
                new CollectInsertSizeMetrics().DEVIATIONS,
                true);
    }


    /**
     * Replaces countsL at the start, so totals from an earlier run never carry over.
     */
    private void CollectCountsAndLengths() {
        countsL = new CountsAndLengths();
        SamReader sam = pool.getReader(true, null);
        IntervalList intervalList = new IntervalList(sam.getFileHeader());
        if (anchorView != null && !anchorView.isEmpty()) {
            anchorView.stream().forEachOrdered((x) -> intervalList.add(x));
        } else {
            sam.getFileHeader().getSequenceDictionary().getSequences()
                    .stream()
                    .map((x) -> new Interval(x.getSequenceName(), 1, x.getSequenceLength()))
                    .forEach((x) -> intervalList.add(x));
        }

        SamLocusIterator locusIterator = new SamLocusIterator(sam, intervalList, true);
        // The default filters drop secondary alignments; only duplicates are left out here.
        locusIterator.setSamFilters(Collections.singletonList(new DuplicateReadFilter()));

        Consumer<SamLocusIterator.RecordAndOffset> fe = (recordAndOffset) ->
        {
            SAMRecord rec = recordAndOffset.getRecord();

            // A non-primary record with no SA tag is counted before the primary-only filter below
            // drops it.
            if (rec.getNotPrimaryAlignmentFlag() && rec.getAttribute(SAMTag.SA.name()) == null) {
                countsL.SECONDARY_NOT_SPLIT++;
            }
            // Non-primary records pass the iterator for the count above only.
            if (rec.isSecondaryOrSupplementary()) {
                return;
            }

            // Uses the full read length, including clipped or inserted bases.
            countsL.MAX_READ_LENGTH = Math.max(countsL.MAX_READ_LENGTH, rec.getReadLength());

            if (!rec.getReadUnmappedFlag()) {
                // The reference span. For example, start 100 and end 249 give 150.
                countsL.MAX_READ_MAPPED_LENGTH = Math.max(countsL.MAX_READ_MAPPED_LENGTH, rec.getAlignmentEnd() - rec.getAlignmentStart() + 1);
            }

            if (rec.getReadPairedFlag()) {
                final boolean properPair = rec.getProperPairFlag();
                if (properPair) {
                    // The size is estimated assuming FR orientation; the absolute value removes
                    // the sign that depends on which mate is on the left.
                    int insertSize = Math.abs(RecordUtil.estimateFragmentSize(rec, SamPairUtil.PairOrientation.FR));
                    // Null means no proper pair has been seen yet, so the first proper pair seeds
                    // both bounds.
                    if (countsL.MAX_PROPER_PAIR_FRAGMENT_LENGTH == null) {
                        countsL.MAX_PROPER_PAIR_FRAGMENT_LENGTH = insertSize;
                    } else {
                        countsL.MAX_PROPER_PAIR_FRAGMENT_LENGTH = Math.max(countsL.MAX_PROPER_PAIR_FRAGMENT_LENGTH, Math.abs(insertSize));
                    }
                    if (countsL.MIN_PROPER_PAIR_FRAGMENT_LENGTH == null) {
                        countsL.MIN_PROPER_PAIR_FRAGMENT_LENGTH = insertSize;
                    } else {
                        countsL.MIN_PROPER_PAIR_FRAGMENT_LENGTH = Math.min(countsL.MIN_PROPER_PAIR_FRAGMENT_LENGTH, Math.abs(insertSize));
                    }
                }

                // Only the first-of-pair record updates pair counts, so its mate does not add the
                // same pair again. A pair falls into the zero, both or one mapped bucket by its
                // two unmapped flags.
                if (rec.getFirstOfPairFlag()) {
                    countsL.READ_PAIRS++;
                    if (rec.getReadUnmappedFlag() && rec.getMateUnmappedFlag()) {
                        countsL.READ_PAIRS_ZERO_MAPPED++;
                    } else if (!rec.getReadUnmappedFlag() && !rec.getMateUnmappedFlag()) {
                        countsL.READ_PAIRS_BOTH_MAPPED++;
                    } else {
                        countsL.READ_PAIRS_ONE_MAPPED++;
                    }
                }

            }
            // Every primary record that gets here counts, whether paired or not.
            countsL.READS++;
            if (!rec.getReadUnmappedFlag()) {
                countsL.MAPPED_READS++;
            }
        };
        locusIterator.stream().forEach((i) -> {
            i.getRecordAndOffsets().forEach((fe));
        });

        locusIterator.close();
        pool.closeReader(sam, true, null);
    }

    private void CollectTagMetrics() {
        // Cleared at the start of each run so counts from a previous run are dropped.
        tags = new HashMap<>();
        SamReader sam = pool.getReader(true, null);
        IntervalList intervalList = new IntervalList(sam.getFileHeader());
        if (anchorView != null && !anchorView.isEmpty()) {
            anchorView.stream().forEachOrdered((x) -> intervalList.add(x));
        } else {
            sam.getFileHeader().getSequenceDictionary().getSequences()
                    .stream()
                    .map((x) -> new Interval(x.getSequenceName(), 1, x.getSequenceLength()))
                    .forEach((x) -> intervalList.add(x));
        }

        SamLocusIterator locusIterator = new SamLocusIterator(sam, intervalList, true);
        Consumer<SamLocusIterator.RecordAndOffset> fe = (recordAndOffset) ->
        {
            // Offsets are 0-based and block read starts are 1-based. For example, a read with five
            // leading soft-clipped bases has its first block start at 6, so only offset 5 passes
            // the check below.
            SAMRecord rec = recordAndOffset.getRecord();
            // The iterator reports a record at each aligned locus; its tags count once, at its
            // first aligned base.
            if (recordAndOffset.getOffset() != rec.getAlignmentBlocks().get(0).getReadStart() - 1) {
                return;
            }
            List<SAMRecord.SAMTagAndValue> attributes = rec.getAttributes();
            for (SAMRecord.SAMTagAndValue attr : attributes) {
                String tag = attr.tag;
                TagSummaryMetrics metrics = tags.get(tag);
                if (metrics == null) {
                    metrics = new TagSummaryMetrics();
                    metrics.TAG = tag;
                    metrics.COUNT = 0;
                    tags.put(tag, metrics);
                }
                // A tag is counted once per record that carries it, whatever its value.
                metrics.COUNT++;
            }
        };
        locusIterator.stream().forEach((i) -> {
            i.getRecordAndOffsets().forEach((fe));
        });

        locusIterator.close();
        pool.closeReader(sam, true, null);

    }


    /**
     * The collector is rebuilt with the header's read groups on each run. It walks the iterator
     * itself through processIterator, and finish must follow before the iterator is closed.
     */
    private void CollectMapq() {

        SamReader sam = pool.getReader(true, null);
        SAMFileHeader fileHeader = sam.getFileHeader();
        mapqCollector = new MapqMetricsCollector(METRIC_ACCUMULATION_LEVEL, fileHeader.getReadGroups());
        IntervalList intervalList = new IntervalList(sam.getFileHeader());
        if (anchorView != null && !anchorView.isEmpty()) {
            anchorView.stream().forEachOrdered((x) -> intervalList.add(x));
        } else {
            sam.getFileHeader().getSequenceDictionary().getSequences()
                    .stream()
                    .map((x) -> new Interval(x.getSequenceName(), 1, x.getSequenceLength()))
                    .forEach((x) -> intervalList.add(x));
        }

        SamLocusIterator locusIterator = new SamLocusIterator(sam, intervalList, true);

        mapqCollector.processIterator(locusIterator, refSeq);
        mapqCollector.finish();
        locusIterator.close();
        pool.closeReader(sam, true, null);
    }

    private void CollectCigars() {
        // Every operator starts with an empty list, so acceptCigarElement always finds a list to
        // extend.
        Map<CigarOperator, List<CigarDetailMetrics>> initMap = new HashMap<>();
        for (CigarOperator elem : CigarOperator.values()) {
            initMap.put(elem, new ArrayList<>());
        }
        cigar = new EnumMap<>(initMap);

        SamReader sam = pool.getReader(true, null);
        IntervalList intervalList = new IntervalList(sam.getFileHeader());
        if (anchorView != null && !anchorView.isEmpty()) {
            anchorView.stream().forEachOrdered((x) -> intervalList.add(x));
        } else {
            sam.getFileHeader().getSequenceDictionary().getSequences()
                    .stream()
                    .map((x) -> new Interval(x.getSequenceName(), 1, x.getSequenceLength()))
                    .forEach((x) -> intervalList.add(x));
        }

        SamLocusIterator locusIterator = new SamLocusIterator(sam, intervalList, true);
        Consumer<SamLocusIterator.RecordAndOffset> fe = (recordAndOffset) ->
        {
            SAMRecord rec = recordAndOffset.getRecord();

            // Unmapped records, and records with no CIGAR or an empty one, add nothing to the
            // length counts.
            if (rec.getReadUnmappedFlag())
            {
                return;
            }

            if (rec.getCigar() == null)
            {
                return;
            }

            final List<CigarElement> cigarElements = rec.getCigar().getCigarElements();
            if (cigarElements == null || cigarElements.size() == 0) {
                return;
            }
            // The iterator reports a record at each aligned locus; its CIGAR counts once, at its
            // first aligned base.
            if (recordAndOffset.getOffset() != rec.getAlignmentBlocks().get(0).getReadStart() - 1) {
                return;
            }

            // All elements of the CIGAR, clips included, are counted once for this record.
            cigarElements.forEach((x) -> this.acceptCigarElement(x));
        };
        locusIterator.stream().forEach((i) -> {
            i.getRecordAndOffsets().forEach(fe);
        });

        locusIterator.close();
        pool.closeReader(sam, true, null);
    }

    /**
     * Pads the operator's list with zero-count entries until index len exists, which keeps LENGTH
     * equal to list position. CigarSizeDistribution relies on that. For example, with two entries
     * and element 5M, entries for lengths 2 to 5 are added, then the count at 5 becomes 1.
     */
    private void acceptCigarElement(CigarElement elem) {
        List<CigarDetailMetrics> operated_metrics = cigar.get(elem.getOperator());
        int len = elem.getLength();
        while (operated_metrics.size() <= len) {
            CigarDetailMetrics mm = new CigarDetailMetrics();
            mm.LENGTH = operated_metrics.size();
            mm.OPERATOR = (char) CigarOperator.enumToCharacter(elem.getOperator());
            mm.COUNT = 0;
            operated_metrics.add(mm);
        }
        CigarDetailMetrics cell_metrics = operated_metrics.get(elem.getLength());
        cell_metrics.COUNT++;
    }

    /**
     * Returns no view; the intervals set by setAnchorView are used only to bound the collection
     * passes.
     */
    @Override
    public EvidenceSource getAnchorView() {
        return null;
    }

}
