/*
 * Converts the test SAM into an indexed BAM. For each of three concordance methods, it collects
 * evidence first over the whole file, then over one anchor interval. Each time it compares max
 * read length, max mapped length and the concordant fragment bounds.
 */
package org.lantetix.ngs.evidence.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamEvidenceSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void gettersFollowTheConcordanceMethodOverTheWholeFileAndOverAnAnchorView() throws Exception {
        File bam = new File(tmp.getRoot(), "reads.bam");
        try (SamReader sam = SamReaderFactory.makeDefault().open(new File("src/test/resources/translocation.sam"))) {
            SAMFileHeader header = sam.getFileHeader().clone();
            // Declaring coordinate order while passing presorted false below makes the writer sort
            // the records itself, which index creation requires.
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
            try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
                sam.forEach(writer::addAlignment);
            }
        }
        // The index takes the BAM's base name with a .bai extension.
        assertTrue(new File(tmp.getRoot(), "reads.bai").exists());

        // The only proper pair (p1) spans 250 bases on chr1; x1 alone, at chr1:7000, is 50 bases with 30 mapped.
        int[][] wholeFile = {{250, 250}, {250, 250}, {100, 600}};
        // Inside chr1:7000-7100 the flag and percentage methods find no pair, so both bounds are
        // 0. FIXED still reports the configured 100 and 600.
        int[][] anchored = {{0, 0}, {0, 0}, {100, 600}};
        ReadPairConcordanceMethod[] methods = {ReadPairConcordanceMethod.SAM_FLAG, ReadPairConcordanceMethod.PERCENTAGE, ReadPairConcordanceMethod.FIXED};
        for (int m = 0; m < methods.length; m++) {
            // 100 and 600 are the bounds FIXED returns, as both expectation tables show.
            SamEvidenceSource source = new SamEvidenceSource(bam, null, null, 0, methods[m], 100, 600, 0.95, null);
            source.CollectEvidence();
            assertArrayEquals(new int[] {50, 50, wholeFile[m][0], wholeFile[m][1]}, getters(source));
            source.setAnchorView(Arrays.asList(new Interval("chr1", 7000, 7100)));
            // CollectEvidence must run again after setAnchorView; the getters report only the
            // latest collection.
            source.CollectEvidence();
            assertArrayEquals(new int[] {50, 30, anchored[m][0], anchored[m][1]}, getters(source));
        }
    }

    private static int[] getters(SamEvidenceSource source) {
        return new int[] {source.getMaxReadLength(), source.getMaxReadMappedLength(),
                source.getMinConcordantFragmentSize(), source.getMaxConcordantFragmentSize()};
    }
}
