/*
 * Holds the settings for one TranslocationFinderRedux run. These are the reads threshold, mate
 * filtering and pair reclaiming chosen by level, the folder path, and optional CCDS intervals
 * grouped by contig. The reduxConfigParam value passed to the constructor gates mate filtering:
 * when it is false, filterIfNoMate always reads false. Callers must call setFilterCCDS(true)
 * before setCCDS, or no intervals are loaded.
 */
package com.telvizo.inspector;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReduxParams {
	public int readsThreshold=3;// by default
	boolean reduxConfigParam = true;
	private boolean filterIfNoMate = true;
	public boolean mergeGlue=false;
	public boolean overlapCrierion=false;
	public boolean reclaimPairs = true;//level 2 default
	private String FolderPath="";
	private int level;
	public boolean doRealign = false;
	
	public int getReadsThreshold() {
		return readsThreshold;
	}

	public void setReadsThreshold(int readsThreshold) {
		this.readsThreshold = readsThreshold;
	}

	public boolean isFilterIfNoMate() {
		// When reduxConfigParam is false the answer is false, whatever value is stored.
		if (!reduxConfigParam) { return this.reduxConfigParam; }
		return filterIfNoMate;
	}

	public void setFilterIfNoMate(boolean filterIfNoMate) {
		// When reduxConfigParam is false, false is forced in place of the requested value.
		if(!reduxConfigParam) { filterIfNoMate = this.reduxConfigParam; }
		this.filterIfNoMate = filterIfNoMate;
	}

	public boolean isMergeGlue() {
		return mergeGlue;
	}

	public void setMergeGlue(boolean mergeGlue) {
		this.mergeGlue = mergeGlue;
	}

	public boolean isOverlapCrierion() {
		return overlapCrierion;
	}

	public void setOverlapCrierion(boolean overlapCrierion) {
		this.overlapCrierion = overlapCrierion;
	}

	
	public ConcurrentMap<String, List<Interval>> getCcdsIntervals() {
		return ccdsIntervals;
	}

	public void setCcdsIntervals(
			ConcurrentMap<String, List<Interval>> ccdsIntervals) {
		this.ccdsIntervals = ccdsIntervals;
	}

	public void setFilterCCDS(boolean filterCCDS) {
		this.filterCCDS=filterCCDS;
	}

	public boolean isReclaimPairs() {
		return reclaimPairs;
	}

	public void setReclaimPairs(boolean reclaimPairs) {
		this.reclaimPairs = reclaimPairs;
	}

	private boolean filterCCDS;
	private ConcurrentMap<String,List<Interval>> ccdsIntervals;
	
	public String getFolderPath() {
		return FolderPath;
	}

	public void setFolderPath(String folderPath) {
		this.FolderPath = folderPath;
	}

	/**
	 * Skips the first two lines, then reads tab-separated contig, start and end columns, adding
	 * one to the start; "chr1\t100\t200" becomes an Interval on chr1 from 101 to 200.
	 */
	public void setCCDS(File ccdsfile) { 
		if(!this.filterCCDS) return;
		try (Stream<String> stream = Files.lines(ccdsfile.toPath());) {

			 Function<String,Interval> m = s ->{
				String []tks  = s.split("\t");
				return new Interval(tks[0],Integer.parseInt(tks[1])+1,Integer.parseInt(tks[2]));
			}; 

			 // The intervals are sorted by Interval order before being grouped by contig.
			 this.ccdsIntervals=stream.skip(2).sequential().map(m).sorted().collect(Collectors.groupingByConcurrent(Interval::getContig));
		
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure, filtering is switched off and ccdsIntervals keeps its earlier
			// value, which is null if it was never set.
			System.out.println("Error: could not read the CCDS file, setting the filter as false");
			this.setFilterCCDS(false);	
		}
	}

	public ReduxParams(boolean reduxConfigParam) {
		super();
		this.reduxConfigParam = reduxConfigParam;
	}
	
	/**
	 * Level 0 disables mate filtering and leaves reclaimPairs as it is; level 1 filters without
	 * reclaiming; level 2 filters and reclaims. Any other value changes only the level.
	 */
	public void setLevel(int lev) {
		this.level = lev;
		if(lev==0) {
			this.setFilterIfNoMate(false);
		}
		if(lev == 1) {
			this.setFilterIfNoMate(true);
			this.reclaimPairs=false;
		}
		if(lev ==2) {
			this.setFilterIfNoMate(true);
			this.reclaimPairs=true;
		}
		
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public boolean getFilterCCDS() {
		return filterCCDS;
	}
	
}
