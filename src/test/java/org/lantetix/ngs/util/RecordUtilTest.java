/*
 * Parses inline SAM lines against a two-contig header. It checks fragment-size estimates for FR
 * pairs and how Phred scores combine.
 */
package org.lantetix.ngs.util;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMLineParser;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamPairUtil;

import org.junit.Test;

public class RecordUtilTest {
    private static final SAMLineParser PARSER;
    static {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        header.addSequence(new SAMSequenceRecord("chr2", 10000));
        PARSER = new SAMLineParser(header);
    }

    private static SAMRecord read(String line) {
        // Spaces stand in for tabs, so no field in a test line may contain a space.
        return PARSER.parseLine(line.replace(' ', '\t'));
    }

    @Test
    public void fragmentSizeIsEstimatedOnlyForInniePairs() {
        String seq = " ACGTACGTAC *";
        // Flag 99 is the forward first read; its mate at 391 with 10M ends at 400, so 400 - 100 +
        // 1 = 301.
        assertEquals(301, RecordUtil.estimateFragmentSize(read("r 99 chr1 100 60 10M = 391 301" + seq), SamPairUtil.PairOrientation.FR));
        // the mate's CIGAR extends it to its unclipped end
        assertEquals(305, RecordUtil.estimateFragmentSize(read("r 99 chr1 100 60 10M = 391 301" + seq + " MC:Z:10M4S"), SamPairUtil.PairOrientation.FR));
        // Flag 147, the reverse mate, gives the same 301 from its own side.
        assertEquals(301, RecordUtil.estimateFragmentSize(read("r 147 chr1 391 60 10M = 100 -301" + seq), SamPairUtil.PairOrientation.FR));
        // Flag 97 has its mate on chr2, so no size is estimated.
        assertEquals(0, RecordUtil.estimateFragmentSize(read("r 97 chr1 100 60 10M chr2 391 0" + seq), SamPairUtil.PairOrientation.FR));
        // Flag 65 leaves both reads forward, which is not an innie pair, so the result is 0.
        assertEquals(0, RecordUtil.estimateFragmentSize(read("r 65 chr1 100 60 10M = 391 0" + seq), SamPairUtil.PairOrientation.FR));
    }

    @Test
    public void phredOrCombinesErrorProbabilities() {
        // Two 0.1 error chances give 1 - 0.9·0.9 = 0.19, and -10·log10(0.19) = 7.2125.
        assertEquals(7.2125, RecordUtil.phredOr(10, 10), 1e-4);
        assertEquals(0, RecordUtil.prToPhred(0), 1e-9);
    }
}
