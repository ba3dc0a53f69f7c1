/*
 * Rewrites a structural-variant VCF in place so it keeps only the highest-quality records
 * overlapping gene regions listed in a text file. When CCDS filtering is on, a record's MATEPOS
 * must also fall in a CCDS interval. Process reads the whole VCF, collects overlaps per region
 * line through getOverlapsList, filters with overlapsCCDS, sorts by descending quality, keeps at
 * most lim records, backs up the original and writes the kept records over it. The setters must
 * run first: without setGenes nothing happens, and setCcds needs a map whenever setFilterCCDS is
 * true. main only assembles a path argument list and hands it to ProcessCreator.
 */
package org.lantetix.translocation.realigner;

import com.telvizo.genepanel.utility.ProcessCreator;

import htsjdk.samtools.util.Interval;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class MultipleEvidence {
	/**
	 * Path to the gene region file; while it is empty, Process does nothing.
	 */
	private String genes = "";
	/**
	 * Maximum number of records written back; setLimit changes it.
	 */
	private int lim = 5;
	private boolean filterCCDS = false;
	/**
	 * Maps a contig name to its CCDS intervals and is consulted only when filterCCDS is true.
	 */
	private ConcurrentMap<String, List<Interval>> ccds;

	public ConcurrentMap<String, List<Interval>>getCcds() {
		return ccds;
	}
	public void setCcds(ConcurrentMap<String, List<Interval>> ccds) {
		this.ccds = ccds;
	}
	
	public void setFilterCCDS(boolean filterCCDS) {
		this.filterCCDS = filterCCDS;
	}
	
	/**
	 * Reads args[1] as the VCF to rewrite and also indexes args[0], args[2] and args[4], so at
	 * least five entries are needed. Nothing is written when the file is unreadable, no region
	 * line overlaps, or every candidate is filtered out.
	 */
	public void Process(String[] args) {
		List<String> arglist = new ArrayList<>();
		arglist.add("INPUT=");
		arglist.add(new File(args[0]).getAbsolutePath());
		arglist.add("OUTPUT=");
		arglist.add(new File(args[1]).getAbsolutePath());
		arglist.add("ASSEMBLY=");
		arglist.add(new File(args[2]).getAbsolutePath());
		arglist.add("REFERENCE_SEQUENCE=");
		arglist.add(new File(args[4]).getAbsolutePath());
		File orgVCFfile = new File(args[1]);
		if (orgVCFfile.exists() && orgVCFfile.canRead() && !genes.isEmpty()) {
			try {
				// Only lines ending in TL are used as regions; each must be tab-separated, with
				// contig, start and end in fields 1 to 3.
				List<String> l_genes = Files.readAllLines(new File(genes).toPath()).stream().filter(s -> s.endsWith("TL")).collect(Collectors.toList());
				VCFFileReader vcfreader = new VCFFileReader(orgVCFfile, false); 
				// toList closes the iterator; the header stays readable after close.
				List<VariantContext> org = vcfreader.iterator().toList();
				vcfreader.close();
				// Appends each line's overlap list onto the first. A variant overlapping several
				// lines is added once per line, and with no TL lines the Optional is empty.
				Optional<List<VariantContext>> result = l_genes.stream().map(s -> getOverlapsList(s, org)).reduce((f, s) -> {
					f.addAll(s); return f;});
				if(result.isPresent()) {
					List<VariantContext> overlapList = new ArrayList<VariantContext>();
					if(getFilterCCDS()) {
						List<VariantContext> ovList =  result.get();
						ConcurrentMap<String, List<Interval>> map = getCcdsIntervals();
						ArrayList<VariantContext> skipArray = new ArrayList<VariantContext>();
						// keep only variants whose mate position lies in a CCDS interval of the mate's contig
						for(VariantContext v:ovList) {
							// MATEPOS must be present as a contig:position string; variants whose
							// mate contig has no CCDS entry are dropped.
							String mateContig = ((String)v.getCommonInfo().getAttribute("MATEPOS")).split(":")[0];
							if(map.containsKey(mateContig)) {
								List<Interval> l =map.get(mateContig);
								if(!overlapsCCDS((String)v.getCommonInfo().getAttribute("MATEPOS"), l)) {
									skipArray.add(v);
								}
							}else {
								skipArray.add(v);
							}
						}
						ovList.removeAll(skipArray);
						// Sorts by descending quality so that limit(lim) keeps the lim
						// highest-quality variants.
						Comparator<VariantContext> custComparator = (s1,s2)->{
							return Double.compare(s2.getPhredScaledQual(), s1.getPhredScaledQual());
						};
						if(!ovList.isEmpty())
							overlapList = ovList.stream().sorted(custComparator).limit(lim).collect(Collectors.toList());
					}else {
						Comparator<VariantContext> custComparator = (s1,s2)->{
							return Double.compare(s2.getPhredScaledQual(), s1.getPhredScaledQual());
						};
						// Without CCDS filtering, the same descending-quality order and limit
						// apply to all overlaps.
						overlapList = result.get().stream().sorted(custComparator).limit(lim).collect(Collectors.toList());
					}
					if(!overlapList.isEmpty()) {
						//copy existing vcf to backup file
						try {
							// The backup is written before the original is deleted. A failed copy
							// is printed and leaves the original as it is.
							FileUtils.copyFile(orgVCFfile, new File(orgVCFfile.toPath()+".backup"));
						} catch (IOException e1) {
							e1.printStackTrace();
							return;
						}
						// The file is deleted and recreated empty before the writer opens it; an
						// IOException from creating it goes to the outer catch.
						if(orgVCFfile.exists()) {
							orgVCFfile.delete();
						}
						  orgVCFfile.createNewFile();

						// Writes plain VCF with no genotypes and no on-the-fly index, tolerating
						// fields missing from the header.
						VariantContextWriter vcfWriter = orgVCFfile == null ? null :
							new VariantContextWriterBuilder()
								.setOutputFile(orgVCFfile).setOutputFileType(VariantContextWriterBuilder.OutputType.VCF)
								.unsetOption(Options.INDEX_ON_THE_FLY)
								.setOption(Options.DO_NOT_WRITE_GENOTYPES)
								.setOption(Options.ALLOW_MISSING_FIELDS_IN_HEADER)
								.build();

						if (vcfWriter != null) {
							
							vcfWriter.writeHeader(vcfreader.getFileHeader());
						
							for(VariantContext v: overlapList) {
								if(vcfWriter != null)
									vcfWriter.add(v);
							}
							vcfWriter.close();
						}

					}		
				}
			}catch(IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * Treats the mate position as the interval pos to pos+1 and returns true if it meets any CCDS
	 * interval; chr1:500 becomes chr1:500-501.
	 */
	private boolean overlapsCCDS(String mateposition, List<Interval> overlapregions) {
		boolean ifIn = false;
		String[] tmp = mateposition.split(":");
		Interval gene = new Interval(tmp[0], Integer.parseInt(tmp[1]), Integer.parseInt(tmp[1])+1);
		for(Interval i:overlapregions) {
			if(gene.intersects(i)) {
				ifIn = true;
			}
		}
		return ifIn;
	}
	
	private ConcurrentMap<String, List<Interval>> getCcdsIntervals() {
		return ccds;
	}
	private boolean getFilterCCDS() {
		return filterCCDS;
	}
	private List<VariantContext> getOverlapsList(String pair, List<VariantContext> org) {

		List<VariantContext> overlapList = new ArrayList<>();
		String[] pairarry = pair.split("\t");
		// Field 2 is shifted by one while field 3 is kept, so start 100 and end 200 give the
		// interval 101 to 200. Every VCF record whose span intersects that interval on the same
		// contig is collected.
		Interval opos = new Interval(pairarry[1], Integer.parseInt(pairarry[2])+1, Integer.parseInt(pairarry[3]));


		for (VariantContext vc : org) {

			Interval vcpos = new Interval(vc.getChr(), vc.getStart(), vc.getEnd());

			if (opos.intersects(vcpos)) {
				overlapList.add(vc);
			}
		}
		return overlapList;
	}
	/**
	 * Turns args[0] to args[3] into absolute input, output, assembly and reference paths, and
	 * passes args[4] to ProcessCreator separately with the class name gridss.CallVariants.
	 */
	public static void main(String [] args) {
		List<String> arglist = new ArrayList<>();
		arglist.add("INPUT=");
		arglist.add(new File(args[0]).getAbsolutePath());
		arglist.add("OUTPUT=");
		arglist.add(new File(args[1]).getAbsolutePath());
		arglist.add("ASSEMBLY=");
		arglist.add(new File(args[2]).getAbsolutePath());
		arglist.add("REFERENCE_SEQUENCE=");
		arglist.add(new File(args[3]).getAbsolutePath());

		ProcessCreator.startTransLocationRealign(arglist, "gridss.CallVariants", args[4]);
	}
	public void setGenes(String genepath) {
		genes = genepath;
	}
	public void setLimit(int limit) {
		lim = limit;
	}
}
