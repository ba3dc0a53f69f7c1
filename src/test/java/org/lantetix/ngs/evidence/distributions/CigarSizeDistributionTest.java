/*
 * Builds deletion-length counts 0, 3 and 1 for lengths 0, 1 and 2 and checks getPhred for each
 * length. The Phred value is -10·log10 of the share of deletions at least that long.
 */
package org.lantetix.ngs.evidence.distributions;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.CigarOperator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.lantetix.ngs.evidence.CigarDetailMetrics;

public class CigarSizeDistributionTest {

    @Test
    public void phredIsTheShareOfElementsAtLeastThatLong() {
        List<CigarDetailMetrics> lengths = new ArrayList<>();
        long[] counts = {0, 3, 1};
        for (int i = 0; i < counts.length; i++) {
            CigarDetailMetrics m = new CigarDetailMetrics();
            m.LENGTH = i;
            m.OPERATOR = 'D';
            m.COUNT = counts[i];
            lengths.add(m);
        }
        CigarSizeDistribution distribution = new CigarSizeDistribution(lengths);
        // All 4 deletions are at least 1 long, so the share is 1 and the Phred value is 0.
        assertEquals(0, distribution.getPhred(CigarOperator.D, 1), 1e-9);
        // 1 of 4 deletions is at least 2 long: -10·log10(0.25) = 6.0206.
        assertEquals(6.0206, distribution.getPhred(CigarOperator.D, 2), 1e-4);
        // A length past the longest recorded one keeps length 2's value rather than dropping to a
        // zero share.
        assertEquals(6.0206, distribution.getPhred(CigarOperator.D, 50), 1e-4);
        // A negative length and an operator with no counts both give 0.
        assertEquals(0, distribution.getPhred(CigarOperator.D, -1), 1e-9);
        assertEquals(0, distribution.getPhred(CigarOperator.I, 5), 1e-9);
    }
}
