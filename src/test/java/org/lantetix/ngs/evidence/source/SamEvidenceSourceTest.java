package org.lantetix.ngs.evidence.source;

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
    public void collectsEvidenceOverTheWholeFileAndOverAnAnchorView() throws Exception {
        File bam = new File(tmp.getRoot(), "reads.bam");
        try (SamReader sam = SamReaderFactory.makeDefault().open(new File("src/test/resources/translocation.sam"))) {
            SAMFileHeader header = sam.getFileHeader().clone();
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
            try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
                sam.forEach(writer::addAlignment);
            }
        }
        assertTrue(new File(tmp.getRoot(), "reads.bai").exists());

        SamEvidenceSource source = new SamEvidenceSource(bam, null, null, 0, ReadPairConcordanceMethod.SAM_FLAG, 0, 1000, 0.95, null);
        source.CollectEvidence();
        source.setAnchorView(Arrays.asList(new Interval("chr1", 4900, 5100), new Interval("chr2", 2900, 3100)));
        source.CollectEvidence();
    }
}
