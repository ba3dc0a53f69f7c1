package com.telvizo.inspector;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMTag;
import htsjdk.samtools.TextCigarCodec;

import java.util.List;

/**
 * One alignment record, the breakend at its clipped end and, with an SA tag, the partner breakend
 * at the clipped end of the first SA alignment.
 */
public class LocatedSAMRecord {
	// A split whose parts lie on one contig closer than this is an indel.
	public static int minInDel = 1000;
	// A discordant read supports a link when it and its mate lie this close to the two breakends.
	public static int flankingLength = 500;
	// The shortest clip that shows a breakend.
	public static int minOverHang = 20;

	final SAMRecord record;
	// null when neither end is clipped by minOverHang
	final SimpleLocationRedux breakend;
	SimpleLocationRedux partner;
	int partnerQuality;

	public LocatedSAMRecord(SAMRecord record) {
		this.record = record;
		this.breakend = clippedEnd(record.getContig(), record.getAlignmentStart(), record.getCigar(),
				record.getReadNegativeStrandFlag() ? '-' : '+', minOverHang);
		String sa = record.getStringAttribute(SAMTag.SA.name());
		if (breakend != null && sa != null) {
			// rname,pos,strand,CIGAR,mapQ,NM;
			String[] f = sa.split(";")[0].split(",");
			partner = clippedEnd(f[0], Integer.parseInt(f[1]), TextCigarCodec.decode(f[3]), f[2].charAt(0), 1);
			partnerQuality = Integer.parseInt(f[4]);
		}
	}

	/**
	 * The breakend at the end with the longer clip, soft or hard; null when that clip is shorter
	 * than minClip. A right clip puts it at the alignment end, a left clip at the alignment start.
	 */
	private static SimpleLocationRedux clippedEnd(String contig, int start, Cigar cigar, char strand, int minClip) {
		List<CigarElement> e = cigar.getCigarElements();
		int left = clipLength(e, 0, 1);
		int right = clipLength(e, e.size() - 1, -1);
		if (Math.max(left, right) < minClip) {
			return null;
		}
		if (right >= left) {
			return new SimpleLocationRedux(contig, start + cigar.getReferenceLength() - 1, strand, 0, SimpleLocation.Type.END);
		}
		return new SimpleLocationRedux(contig, start, strand, 0, SimpleLocation.Type.START);
	}

	private static int clipLength(List<CigarElement> e, int i, int step) {
		int length = 0;
		for (; i >= 0 && i < e.size() && e.get(i).getOperator().isClipping(); i += step) {
			length += e.get(i).getLength();
		}
		return length;
	}

	boolean isIndel() {
		return partner != null && partner.getContig().equals(breakend.getContig())
				&& Math.abs(partner.getStart() - breakend.getStart()) < minInDel;
	}

	/**
	 * True when read lies within flankingLength of a and its mate within flankingLength of b.
	 */
	static boolean supports(SAMRecord read, SimpleLocation a, SimpleLocation b) {
		return near(a, read.getReferenceName(), read.getAlignmentStart())
				&& near(b, read.getMateReferenceName(), read.getMateAlignmentStart());
	}

	private static boolean near(SimpleLocation l, String contig, int position) {
		return l.chromosome.equals(contig) && Math.abs(l.location - position) <= flankingLength;
	}
}
