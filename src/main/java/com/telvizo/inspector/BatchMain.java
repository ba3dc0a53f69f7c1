/*
 * Runs translocation filtering over one base folder and writes summary statistics beside it. The
 * first file in the folder whose name ends in "_translocation.vcf" is run through
 * TranslocationFinderRedux three times, at levels 0, 1 and 2. Each run's TLstats is gathered,
 * grouped by level and written to statsAggregate.txt in the base folder's parent directory.
 * Process uses the instance settings (CCDS file, partner filter, limit, genes) and can then hand
 * the six constructor strings to MultipleEvidence for realignment. The static main does the same
 * scan and statistics, with no CCDS filtering and no realignment. The static readsThreshold and
 * reduxConfigParam feed every ReduxParams built here.
 */
package com.telvizo.inspector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.lantetix.translocation.realigner.MultipleEvidence;

public class BatchMain {
	private String input;
	private String output;
	private String assembly;
	private String tempsv;
	private String genomeReference;
	private String jarPath;
	private String[] argv=null;
	private boolean isAIO=false;
	private boolean doRealign=false;
	private String genes="";
	private int limit =5;
	private boolean reportPartnerInCCDSOnly=false;
	private File ccdsFile;
	
	//use the ccds file
	public File getCcdsFile() {
		return ccdsFile;
	}

	public void setCcdsFile(File ccdsFile) {
		this.ccdsFile = ccdsFile;
	}

	public boolean isReportPartnerInCCDSOnly() {
		return reportPartnerInCCDSOnly;
	}

	public void setReportPartnerInCCDSOnly(boolean reportPartnerInCCDSOnly) {
		this.reportPartnerInCCDSOnly = reportPartnerInCCDSOnly;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public BatchMain(String input,String output,String assembly,String tempsv,String genomeReference,String jarPath) {	
	 this.input=input;
	 this.output=output;
	 this.assembly=assembly;
	 this.tempsv=tempsv;
	 this.genomeReference=genomeReference;
	 this.jarPath=jarPath;
	 // Process resets both flags from its own arguments, so these values only last until Process
	 // is called.
	 isAIO=true;
	 doRealign=true;
	}
	
	/**
	 * args[0] must be an existing directory. Realignment runs only with exactly four arguments
	 * where the second is "aio" and the third is "r", in any case. For example, {dir, "AIO", "R",
	 * x} turns it on.
	 */
	public void Process(String args[]) throws IOException {
		// MultipleEvidence receives these constructor values, not args.
		argv=new String[]{input,output,assembly,tempsv,genomeReference,jarPath};
		
		// Collects the stats of every level that examines successfully; it is built into a stream
		// once, after all levels have run.
		Stream.Builder<TLstats> sb = Stream.builder();
		for(String x:args) { System.out.println("BatchMain arguments: "+x);}
		
		
		// An empty args fails here with an index exception, before the folder check.
		String lastelem = args[args.length-1];
		// Reset so that only this call's arguments decide AIO mode and realignment.
		isAIO= false;
		doRealign = false;
		switch(args.length) {		
		case 3: if(args[1].equalsIgnoreCase("aio")) { isAIO=true; }
		   break;
		case 4: if(args[1].equalsIgnoreCase("aio")) { isAIO=true; 
		   if(args[2].equalsIgnoreCase("r")) { doRealign=true; }
		   }
		   break;
		// Any argument count other than 3 or 4 leaves both modes off.
		default: isAIO=false;
		doRealign = false;
				
		}
		String baseFolder = args[0];
		File baseFolderFile = new File(baseFolder);

		if (!baseFolderFile.isDirectory()) {
			throw new RuntimeException("need the base folder");
		}
		// Holds only the base folder itself, so the message below always reports 1 run.
		List<Path> runFolders = new ArrayList<>();
		runFolders.add(Paths.get(baseFolderFile.getPath()));

		
		System.out.println(runFolders.size() + " runs found");
		// Maps a folder to [vcfPath, absoluteFolderPath] when a matching file exists, or to
		// [absoluteFolderPath] alone; if listing fails it returns whatever it had gathered,
		// possibly an empty list.
		Function<Path, List<String>> toRunFiles = (Path p) -> {
			List<String> fileNames = new ArrayList<>();
			try (Stream<Path> listing = Files.list(p)) {
				Predicate<Path> st = x -> x.toString().endsWith("_translocation.vcf");
				
				// Files.list gives no ordering guarantee, so when several files match, which one
				// is used is not fixed.
				Optional<Path> runFile = listing.filter(st).findFirst();
				if (runFile.isPresent()) {
					fileNames.add(runFile.get().toString());
				}

				fileNames.add(p.toAbsolutePath().toString()); // folder
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fileNames;

		};

		Consumer<List<String>> c = runFiles -> {
			// Size 2 means a translocation file was found; with no match no finder runs and no
			// stats are recorded.
			if (runFiles.size() > 1) {
				IntFunction<TranslocationFinderRedux> fi = level -> {
					
					// A fresh params object per level keeps one level's settings from leaking into
					// the next.
					ReduxParams rp = new ReduxParams(reduxConfigParam);
					rp.setReadsThreshold(readsThreshold);
					if(runFiles.size()<2) {System.out.println("error"+runFiles.size());}
					rp.setLevel(level);
					// CCDS partner filtering is applied only to the level-2 run, and only when the
					// flag is set.
					if (level==2 && isReportPartnerInCCDSOnly()) {
						rp.setFilterCCDS(isReportPartnerInCCDSOnly());
						rp.setCCDS(getccdsFile());}
					rp.setFolderPath(runFiles.get(1));
					System.out.println("Translocation file Names:" + runFiles.get(0)+" and "+runFiles.get(1));
					try {
						return new TranslocationFinderRedux(runFiles.get(0), rp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				};

				// Levels run in order 0, 1, 2. A level whose finder constructor fails is skipped
				// after its error is printed.
				IntStream.rangeClosed(0, 2).mapToObj(fi).filter(Objects::nonNull).forEach(x->{try {
					x.Examine();
					
					// Stats are added only after Examine returns, so a level whose Examine throws
					// adds nothing to the aggregate.
					sb.add(x.stats);
				} catch (IOException e) {
				e.printStackTrace();
				}});		

			}

		};

		
		runFolders.stream().map(toRunFiles).forEach(c);
		

		Map<Integer,List<TLstats>> mtlstat = sb.build().collect(Collectors.groupingBy(TLstats::getLevel));
		
		// For a base folder /data/run1 this gives /data/statsAggregate.txt.
		String outputStatsFile = baseFolderFile.getAbsoluteFile().getParent() + File.separator + "statsAggregate.txt";
		// Deleting and recreating the file means the later APPEND write starts from an empty file.
		Files.deleteIfExists(new File(outputStatsFile).toPath());
		Files.createFile(new File(outputStatsFile).toPath());
						
		StringBuilder sbstat = new StringBuilder();
		Consumer<Map.Entry<Integer,List<TLstats>>> lev = s-> { 
			// Each stats line is prefixed with its level and a tab, e.g. "2\t" +
			// "S1\t2\t10\t1\t4\t0\n".
			String key = s.getKey() + "\t";
			 Consumer<TLstats> bm = x -> {	sbstat.append(key+x.toString()); };
			 	s.getValue().forEach(bm);
				};
		
			mtlstat.entrySet().forEach(lev);
		
				
		
		Files.write(new File(outputStatsFile).toPath(),
				sbstat.toString().getBytes(), StandardOpenOption.APPEND);
	// argv is assigned at the start of Process, so here doRealign alone decides.
	if (doRealign && argv!=null) {
			MultipleEvidence me=new MultipleEvidence();
			// This params object only loads the CCDS intervals; setFilterCCDS must come before
			// setCCDS, because setCCDS loads nothing when filtering is off.
			ReduxParams rp = new ReduxParams(reduxConfigParam);
			rp.setReadsThreshold(readsThreshold);
			rp.setFilterCCDS(isReportPartnerInCCDSOnly());
			rp.setCCDS(getccdsFile());
			me.setLimit(getLimit());
			me.setGenes(genes);
			me.setFilterCCDS(isReportPartnerInCCDSOnly());
			me.setCcds(rp.getCcdsIntervals());
			try {
			// Any realignment failure is reduced to a printed message; the stats file has already
			// been written by this point.
			me.Process(argv);
			}catch(Exception ex) {
				System.out.println("Realignment did not work ");
			}
		}
		
	}

	/**
	 * Returns the same field as getCcdsFile.
	 */
	private File getccdsFile() {
		return ccdsFile;
	}
	
	/**
	 * Same folder scan and stats output as Process, but the level-2 run gets no CCDS filter and
	 * realignment is never started.
	 */
	public static void main(String[] args) throws IOException {
		Stream.Builder<TLstats> sb = Stream.builder();
		for(String x:args) { System.out.println("BatchMain arguments: "+x);}
		
		
		String lastelem = args[args.length-1];
		boolean isAIO = false;
		boolean doRealign = false;
		switch(args.length) {		
		case 3: if(args[1].equalsIgnoreCase("aio")) { isAIO=true; }
		   break;
		case 4: if(args[1].equalsIgnoreCase("aio")) { isAIO=true; 
		   if(args[2].equalsIgnoreCase("r")) { doRealign=true; }
		   }
		   break;
		default: isAIO=false;
		doRealign = false;
				
		}
		String baseFolder = args[0];
		File baseFolderFile = new File(baseFolder);

		if (!baseFolderFile.isDirectory()) {
			throw new RuntimeException("need the base folder");
		}
		List<Path> runFolders = new ArrayList<>();
		runFolders.add(Paths.get(baseFolderFile.getPath()));

		
		System.out.println(runFolders.size() + " runs found");
		Function<Path, List<String>> toRunFiles = (Path p) -> {
			List<String> fileNames = new ArrayList<>();
			try (Stream<Path> listing = Files.list(p)) {
				Predicate<Path> st = x -> x.toString().endsWith("_translocation.vcf");
				
				Optional<Path> runFile = listing.filter(st).findFirst();
				if (runFile.isPresent()) {
					fileNames.add(runFile.get().toString());
				}

				fileNames.add(p.toAbsolutePath().toString()); // folder
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fileNames;

		};

		Consumer<List<String>> c = runFiles -> {
			if (runFiles.size() > 1) {
				IntFunction<TranslocationFinderRedux> fi = level -> {
					
					ReduxParams rp = new ReduxParams(reduxConfigParam);
					rp.setReadsThreshold(readsThreshold);
					if(runFiles.size()<2) {System.out.println("error"+runFiles.size());}
					rp.setLevel(level);
					rp.setFolderPath(runFiles.get(1));
					System.out.println("Translocation file Names:" + runFiles.get(0)+" and "+runFiles.get(1));
					try {
						return new TranslocationFinderRedux(runFiles.get(0), rp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				};

				IntStream.rangeClosed(0, 2).mapToObj(fi).filter(Objects::nonNull).forEach(x->{try {
					x.Examine();
					
					sb.add(x.stats);
				} catch (IOException e) {
				e.printStackTrace();
				}});		

			}

		};

		
		runFolders.stream().map(toRunFiles).forEach(c);
		

		Map<Integer,List<TLstats>> mtlstat = sb.build().collect(Collectors.groupingBy(TLstats::getLevel));
		
		String outputStatsFile = baseFolderFile.getAbsoluteFile().getParent() + File.separator + "statsAggregate.txt";
		Files.deleteIfExists(new File(outputStatsFile).toPath());
		Files.createFile(new File(outputStatsFile).toPath());
						
		StringBuilder sbstat = new StringBuilder();
		Consumer<Map.Entry<Integer,List<TLstats>>> lev = s-> { 
			String key = s.getKey() + "\t";
			 Consumer<TLstats> bm = x -> {	sbstat.append(key+x.toString()); };
			 	s.getValue().forEach(bm);
				};
		
			mtlstat.entrySet().forEach(lev);
		
				
		
		Files.write(new File(outputStatsFile).toPath(),
				sbstat.toString().getBytes(), StandardOpenOption.APPEND);
	}

	/**
	 * Copied into every ReduxParams built in this class.
	 */
	public static int readsThreshold = 3;

	public void setGenes(String genenames) {
		genes=genenames;
		
	}
	
	 /**
	  * Passed to each ReduxParams constructor; when false, those params never filter calls that
	  * have no mate.
	  */
	 public static boolean reduxConfigParam = true;
}
