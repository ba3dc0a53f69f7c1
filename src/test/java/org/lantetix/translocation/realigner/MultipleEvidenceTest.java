/*
 * Runs MultipleEvidence.main with an input reads file, an output VCF, an assembly path, a
 * reference and the realigner jar. A real input must yield a VCF whose second line is the column
 * header, plus an assembly file. A nonexistent input must leave no output and not throw.
 */
package org.lantetix.translocation.realigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipleEvidenceTest {
    // built by mvn package from stubs/
    static final String REALIGNER = "target/realigner-standin.jar";
    static final String REFERENCE = "src/test/resources/ref.fa";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTheRealignerOnTheGivenFiles() throws Exception {
        File out = new File(tmp.getRoot(), "out.vcf");
        File assembly = new File(tmp.getRoot(), "asm.bam");
        MultipleEvidence.main(new String[] {"src/test/resources/translocation.sam", out.getPath(), assembly.getPath(), REFERENCE, REALIGNER});
        assertEquals("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO", Files.readAllLines(out.toPath()).get(1));
        assertTrue(assembly.exists());

        File missing = new File(tmp.getRoot(), "missing.vcf");
        MultipleEvidence.main(new String[] {"missing.bam", missing.getPath(), assembly.getPath(), REFERENCE, REALIGNER});
        // main returns normally here; the only sign of failure is the absent output file.
        assertFalse(missing.exists());
    }
}
