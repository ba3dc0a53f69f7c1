/*
 * Checks that a reader passed back through closeReader is the one handed out by the next getReader
 * call with the same flag and name. A reference request with an empty name must throw.
 */
package org.lantetix.ngs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import htsjdk.samtools.SamReader;

import java.util.Arrays;

import org.junit.Test;

public class BamReaderPoolTest {
    static final String SAM = "src/test/resources/translocation.sam";

    @Test
    public void readersGoBackToTheQueueTheyCameFrom() {
        // getNumReferences counts the null entry too, giving 2.
        BamReaderPool pool = new BamReaderPool(1, SAM, Arrays.asList(SAM, null));
        assertEquals(2, pool.getNumReferences());
        SamReader sample = pool.getReader(true, null);
        pool.closeReader(sample, true, null);
        // assertSame proves the pooled instance is reused, not reopened.
        assertSame(sample, pool.getReader(true, null));
        SamReader reference = pool.getReader(false, SAM);
        pool.closeReader(reference, false, SAM);
        assertSame(reference, pool.getReader(false, SAM));
        pool.close();
    }

    @Test(expected = RuntimeException.class)
    public void aReferenceReaderNeedsAName() {
        new BamReaderPool(1, SAM, null).getReader(false, "");
    }
}
