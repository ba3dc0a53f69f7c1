/*
 * Turns per-operator counts of CIGAR element lengths into Phred-scaled tail probabilities. The
 * constructor splits the metrics by operator character and builds one lookup array per operator,
 * stored at that operator's binary code. getPhred then reads a value from the array, clamping
 * out-of-range lengths.
 */
package org.lantetix.ngs.evidence.distributions;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import htsjdk.samtools.CigarOperator;

import java.util.List;

import org.lantetix.ngs.evidence.CigarDetailMetrics;

public class CigarSizeDistribution {

    private final double[][] phred;

    public CigarSizeDistribution(List<CigarDetailMetrics> lengths) {
        phred = new double[CigarOperator.values().length][];
        for (CigarOperator c : CigarOperator.values()) {
            final char op = (char) CigarOperator.enumToCharacter(c);
            // The filtered list keeps the input order, and calcPhred needs that order to run by
            // length from 0 upwards, one entry per length.
            phred[CigarOperator.enumToBinary(c)] = calcPhred(Lists.newArrayList(Iterables.filter(lengths, (x) -> x.OPERATOR == op)));
        }
    }

    // Phred-scaled fraction of elements whose length is at least the index
    private static double[] calcPhred(List<CigarDetailMetrics> lengths) {
        long total = 0;
        for (CigarDetailMetrics e : lengths) {
            total += e.COUNT;
        }
        // For counts 2, 1, 1 at lengths 0, 1, 2 (total 4), the output is 0, -10·log10(2/4)≈3.01
        // and -10·log10(1/4)≈6.02. Once curCount falls to 0, later entries repeat the last value
        // computed.
        double[] ret = new double[lengths.size()];
        double cur = 0;
        long curCount = total;
        for (int i = 0; i < lengths.size(); i++) {
            CigarDetailMetrics m = lengths.get(i);
            assert(m.LENGTH == i);
            if (curCount > 0) {
                cur = -10*Math.log10((double)curCount / total);
            }
            ret[i] = cur;
            curCount -= m.COUNT;
        }
        // An operator never seen yields a single 0 entry, so getPhred always has a last element to
        // clamp to.
        if (ret.length == 0) {
            ret = new double[]{0};
        }
        return ret;
    }

    /**
     * A negative length returns 0. A length past the observed maximum returns the value for the
     * longest observed length.
     */
    public double getPhred(CigarOperator operator, int length) {
        if (length < 0) {
            return 0;
        }
        final double[] ret = phred[CigarOperator.enumToBinary(operator)];
        assert (ret != null);
        if (length >= ret.length) {
            return ret[ret.length-1];
        }
        return ret[length];
    }
}
