/*
 * Static helpers for phred-scaled probabilities and for the span of an FR read pair, measured from
 * its unclipped alignment ends. Both fragment methods accept only FR orientation and return 0 for
 * pairs that are unmapped, on different contigs or on the same strand. estimateFragmentSize falls
 * back on readLength and countBases when the mate's cigar is not known.
 */
package org.lantetix.ngs.util;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMUtils;
import htsjdk.samtools.SamPairUtil;

import java.util.List;

public class RecordUtil {
	public static final String FIRST_OF_PAIR_NAME_SUFFIX = "\\1";
	public static final String SECOND_OF_PAIR_NAME_SUFFIX = "\\2";
	
	/**
	 * Converts a phred score to an error probability, e.g. 20 gives 10^-2 = 0.01.
	 */
	public static double phredToPr(double phred) {
		return Math.pow(10, -phred / 10);
	}
	public static double prToPhred(double pr) {
		// A probability of 0 maps to 0 rather than to infinity.
		return pr == 0 ? 0 : -10 * Math.log10(pr);
	}
	/**
	 * Combines phred scores as the probability that at least one independent event happens, pa +
	 * pb - pa*pb, using phredToPr(a+b) as the product pa*pb. For 10 and 10 this is 0.1 + 0.1 -
	 * 0.01 = 0.19, or about 7.2.
	 */
	public static double phredOr(double... phreds) {
		assert(phreds.length > 0);
		double result = phreds[0];
		for (int i = 1; i < phreds.length; i++) {
			result = prToPhred(phredToPr(result) + phredToPr(phreds[i]) - (phredToPr(result + phreds[i])));
		}
		return result;
	}
	
	/**
	 * Estimate the fragment size by assuming negative strand read and mate maps entirely
	 * contained within the fragment
	 * this only makes sense for innie orientations
	 * @param rec read record
	 * @param pairOrientation pair orientation, only FR is supported
	 * @return fragment size estimate, 0 if the pair is not mapped as an innie pair
	 */
	public static int estimateFragmentSize(SAMRecord rec, SamPairUtil.PairOrientation pairOrientation) {
		if (pairOrientation != SamPairUtil.PairOrientation.FR) {
			throw new RuntimeException("NYI");
		}
    	if (rec.getReadUnmappedFlag() || rec.getMateUnmappedFlag() || !rec.getReferenceIndex().equals(rec.getMateReferenceIndex())) return 0;
    	if (rec.getReadNegativeStrandFlag() == rec.getMateNegativeStrandFlag()) return 0;
    	Cigar mateCigar = SAMUtils.getMateCigar(rec);
    	// A reverse-strand read sits at the fragment's right end, so the size runs from the mate's
    	// start to this read's unclipped end. Without a mate cigar the mate's aligned start
    	// replaces its unclipped start.
    	if (rec.getReadNegativeStrandFlag()) {
    		return rec.getUnclippedEnd() - (mateCigar == null ? rec.getMateAlignmentStart() : SAMUtils.getMateUnclippedStart(rec)) + 1;
    	} else {
    		int unclippedStart = rec.getUnclippedStart();
    		// Without a mate cigar, the mate's end is estimated as if the mate had this read's
    		// length plus its hard clips. With read start 100, mate start 300 and cigar 100M, the
    		// end is 399 and the size is 399 - 100 + 1 = 300.
    		return (mateCigar == null ? 
    				rec.getMateAlignmentStart() + readLength(rec.getCigar().getCigarElements()) + countBases(rec.getCigar(), CigarOperator.HARD_CLIP) - 1
    				: SAMUtils.getMateUnclippedEnd(rec))
    				- unclippedStart + 1;
    	}
    }
	public static int countBases(Cigar cigar, CigarOperator op) {
    	if (cigar == null) return 0;
    	int count = 0;
    	for (CigarElement el : cigar.getCigarElements()) {
    		if (el.getOperator() == op) {
    			count += el.getLength();
    		}
    	}
    	return count;
    	
    }
    /**
     * Counts bases that consume the read (M, I, S, = and X). Hard clips consume none, which is why
     * estimateFragmentSize adds them separately.
     */
    public static int readLength(List<CigarElement> cigarElements) {
        int readLength = 0;
        for (final CigarElement e: cigarElements) {
            if (e.getOperator().consumesReadBases()) {
                readLength += e.getLength();
            }
        }
        return readLength;
    }
	public static int calculateFragmentSize(SAMRecord rec, SAMRecord mate, SamPairUtil.PairOrientation pairOrientation) {
		if (pairOrientation != SamPairUtil.PairOrientation.FR) {
			throw new RuntimeException("NYI");
		}
    	if (rec.getReadUnmappedFlag() || mate.getReadUnmappedFlag() || !rec.getReferenceIndex().equals(mate.getReferenceIndex())) return 0;
    	if (rec.getReadNegativeStrandFlag() == mate.getReadNegativeStrandFlag()) return 0;
    	// Uses the same span rule as estimateFragmentSize, but both unclipped ends come from the
    	// actual mate record.
    	if (rec.getReadNegativeStrandFlag()) {
    		return rec.getUnclippedEnd() - mate.getUnclippedStart() + 1;
    	} else {
    		int unclippedStart = rec.getUnclippedStart();
    		int end = mate.getUnclippedEnd();
    		return end - unclippedStart + 1;
    	}
    }
	
	
}
