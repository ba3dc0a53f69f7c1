/*
 * Wraps one VCF record as a located breakpoint together with its links to mate breakpoints. The
 * constructor reads the AC3 INFO field, which must hold three integers, and the optional NPAIRS
 * field. It keeps the record's contig, start, end and ID, and wraps the record in a
 * StructuralVariantContext. addMatch links another breakpoint, records its ID in mateIds and
 * copies its known location into mateLocs. deleteMate removes a mate from the wrapped context and
 * from matches. A filter flag carries a list of the reasons it was set.
 */
package com.telvizo.inspector;

import htsjdk.samtools.util.Locatable;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.CommonInfo;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class BreakpointEvidence implements Locatable {
	private int position;
	private final String chr;
	private List<Allele> altSequence;
	final List<String> exclusive = Arrays.asList("SVTYPE","NPAIRS","QUAL","TYPE","AC","AC3","DP","INDEX");
	private int AC3[];
	private float assemblyEvidence;
	private float score;
	// number of unique pairs identifying a breakpoint
	private int NPAIRS=0;
	private List<BreakpointEvidence> matches = new ArrayList<>();
	private StructuralVariantContext vcfLine;
	private boolean filterStatus = false;
	private final String Id;
	/**
	 * Maps a mate breakpoint ID to that mate's location string.
	 */
	private ConcurrentHashMap<String,String> mateLocs = new ConcurrentHashMap<>();
	private List<String> mateIds = new ArrayList<>();
	private final int start;
	private final int end;
	boolean isPrimary = true;

	List<String> filterReason = new ArrayList<>();

	public int getNPAIRS() {
		return NPAIRS;
	}

	public void setNPAIRS(int nPAIRS) {
		NPAIRS = nPAIRS;
	}

	public boolean filterStatus() {
		return filterStatus;
	}

	public void setfilterStatus(boolean filterStatus) {
		this.filterStatus = filterStatus;
	}
	
	/**
	 * Reasons accumulate across calls, including calls that set the flag to false.
	 */
	public void setfilterStatus(boolean filterStatus, String reason) {
		this.filterStatus = filterStatus;
		filterReason.add(reason);
	}
	public List<String> getMateIds() {
		return mateIds;
	}

	public void setMateIds(List<String> mateIds) {
		this.mateIds = mateIds;
	}

	public void addMateId(String mateId) {
		this.mateIds.add(mateId);
		// Removes duplicates by passing through a Set, which loses the list's order; for example
		// ["b","a","b"] becomes two entries in no fixed order.
		this.mateIds = this.mateIds.stream().collect(Collectors.toSet()).
				         stream().collect(Collectors.toList());
	}
	
	public void addMateIds(List<String> mateIdList) {
		this.mateIds.addAll(mateIdList);
		this.mateIds = this.mateIds.stream().collect(Collectors.toSet()).
				         stream().collect(Collectors.toList());
	}
	
	public ConcurrentHashMap<String, String> getMateLocs() {
		return mateLocs;
	}

	public void setMateLocs(ConcurrentHashMap<String, String> mateLocs) {
		this.mateLocs = mateLocs;
	}

	public void combineVariantContext(StructuralVariantContext svcontx) {
		this.vcfLine.combineMate(svcontx);
	}
	
	
	/**
	 * Removes only the first match with that ID, and mateIds is left unchanged.
	 */
	public void deleteMate(String mateBPId) {
		this.vcfLine.deleteMate(mateBPId);
		int index=0;
		for(BreakpointEvidence e:this.matches) {
			String matchId = e.getId();
			if(matchId.equals(mateBPId)) {
				// Removing inside the for-each is safe only because the loop breaks immediately
				// afterwards.
				this.matches.remove(index);
				break;
			}
			index++;		
		}
		
	}
	
	public void addMatch(BreakpointEvidence match) {
		
		// No equals override is defined in this class, so this is an identity check on the object.
		if (!matches.contains(match)) {	
			String matchID = match.getId();
			// Added without the de-duplication that addMateId performs.
			mateIds.add(match.getId());// add mate
			matches.add(match);

			if(match.getMateLocs()!= null && !match.getMateLocs().isEmpty()) {
				// A location is copied only when the match's own map has an entry under the
				// match's own ID.
				if(match.getMateLocs().containsKey(match.getId())) {
					String loc = match.getMateLocs().get(match.getId());
					if(mateLocs!=null) {
						mateLocs.put(matchID, loc);
					}					
				}
			}			
		}		
	}

	public String getId() {
		return Id;
	}

	public List<String> getFilterReason() {
		return filterReason;
	}

	public void setFilterReason(List<String> filterReason) {
		this.filterReason = filterReason;
	}
	
	public void addFilterReason(String filterReason) {
		this.filterReason.add(filterReason);		
	}
	
	public StructuralVariantContext getVcfLine() {
		return vcfLine;
	}

	public BreakpointEvidence(VariantContext vc) {
		parse(vc);
		this.vcfLine=new StructuralVariantContext(vc);
		this.start=vc.getStart();
		this.end=vc.getEnd();
		this.chr=vc.getContig();
		this.Id = vc.getID();		
	}

	private void parse(final VariantContext locatableLine) {
		// "#CHROM" "POS" "ID" "REF" "ALT" "QUAL" "FILTER" "INFO" "FORMAT"

		position = locatableLine.getStart();

		altSequence = locatableLine.getAlleles();
		CommonInfo info = locatableLine.getCommonInfo();
			
		// AC3 must be present with at least three numeric values; a missing field fails at size()
		// and a non-numeric value throws NumberFormatException. Values after the third are
		// ignored.
		List<String> ac3 = (List<String>) info.getAttribute("AC3");
		
		if(ac3.size()<3) { throw new RuntimeException("Invalid AC3 field"+ac3);}

		 AC3 = new int[3];
		 AC3[0]=Integer.parseInt(ac3.get(0));
		 AC3[1]=Integer.parseInt(ac3.get(1));
		 AC3[2]=Integer.parseInt(ac3.get(2));
		 
		 String npairs= (String) info.getAttribute("NPAIRS");
		 // NPAIRS stays 0 when the attribute is absent or empty.
		 if(npairs!=null && !npairs.isEmpty()) {NPAIRS=Integer.parseInt(npairs);}
		
		
	}

	@Override
	public String getContig() {
		return chr;
	}

	@Override
	public int getEnd() {
		return this.end;
	}

	@Override
	public int getStart() {
		return this.start;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public List<Allele> getAltSequence() {
		return altSequence;
	}

	public void setAltSequence(List<Allele> altSequence) {
		this.altSequence = altSequence;
	}

	public int[] getAC3() {
		return AC3;
	}

	public void setAC3(int[] aC3) {
		AC3 = aC3;
	}

	public float getAssemblyEvidence() {
		return assemblyEvidence;
	}

	public void setAssemblyEvidence(float assemblyEvidence) {
		this.assemblyEvidence = assemblyEvidence;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public List<BreakpointEvidence> getMatches() {
		return matches;
	}
}
