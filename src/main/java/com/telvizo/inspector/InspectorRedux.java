/*
 * Command-line entry point that inspects a BAM file. It merges extra comma-separated options from
 * an environment variable into the arguments. It then parses single-letter options into an
 * Inspector and into static LocatedSAMRecord settings. The next two arguments are the BAM file
 * name and the output name. Before processing the BAM it optionally loads a covered BED file, and
 * it can also write a debug trace.
 */
package com.telvizo.inspector;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class InspectorRedux {
	
	final protected static String usaMessage = "For Research Use Only. Not for use in diagnostic procedures.";
	
	final protected static String version    = "(c) Example Labs Ltd. 2016, 2017. Version: v0.04";


	public static void main(String[] args) {

		String aBedFile = null;

		Inspector inspector = new Inspector();

		String envOptions = System.getenv("AGILENT_STRUCT_INSP_ARGS");
		
		if (null != envOptions) {
			String[] environmentArgs = envOptions.split(",");
			String[] commandArgs = args;

			// Example: args ["-Q20","-lx.bed","in.bam","out"] with environment value "-M2,-P10"
			// becomes ["-Q20","-M2","-P10","-lx.bed","in.bam","out"].
			args = new String[commandArgs.length+environmentArgs.length];
			
			int j=0;
			int k=0;

			//
			// Insert environment options after other regular options, but
			// before the -l option and everything after it
			//
			for (k=0;((k<commandArgs.length)&&(!commandArgs[k].startsWith("-l")));k++,j++)
				args[j] = commandArgs[k];
				
			for (int i=0;i<environmentArgs.length;i++,j++) 
				args[j] = environmentArgs[i];
				
			for (;k<commandArgs.length;k++,j++)
				args[j] = commandArgs[k];
		}
		
		// Set before parsing so that a -M option overrides it.
		inspector.setnMinDuplicates(0);
		int i;
		// Option parsing stops at the first argument that does not start with '-'; an empty
		// argument fails at charAt(0).
		for(i=0;(i<args.length)&&('-'==args[i].charAt(0));i++){
			char o = args[i].charAt(1);
			String s;
			// The value may be attached ("-Q20") or in the next argument ("-Q 20").
			if(2<args[i].length()) s = args[i].substring(2);
			else {
				i++;
				s = args[i];
			}
			switch (o){
			case '#' : break;
			case 'A' : inspector.alignerCommandLine = s;break;
			case 'D' : LocatedSAMRecord.minInDel = Integer.parseInt(s);  break;

			case 'F' : LocatedSAMRecord.flankingLength = Integer.parseInt(s);break;
			case 'I' : inspector.maxInsertSize = Integer.parseInt(s);  break;
			case 'M' : inspector.setnMinDuplicates(Integer.parseInt(s)); break;
			case 'b' : aBedFile = s; break;
			case 'l' : aBedFile = s; break;
			case 'm' : inspector.setHighThreshold(Integer.parseInt(s)); break;
			case 'O' : LocatedSAMRecord.minOverHang = Integer.parseInt(s); break;
			case 'P' : inspector.setBedPadding(Integer.parseInt(s));  break;
			case 'Q' : inspector.setMinQuality(Integer.parseInt(s));  break;
			case 'U' : inspector.setLowThreshold(Integer.parseInt(s)); break;
			case 'q' : inspector.setMaximumBreakQualityDifference(Integer.parseInt(s)); break;
				  
			// -V takes no value; the decrement returns the argument that was consumed as its
			// value.
			case 'V' : inspector.setDbgOn(true); i--; break;
			// An unknown option ends the program with exit status 10.
			default   : System.err.println("Option -"+o+" does not exist"); System.exit(10);
		    }
		}
		// Two positional arguments are required after the options: the input BAM, then the output
		// name.
		String aBamFileName = args[i];
		String aTempFileName = args[i+1];
		System.err.println(usaMessage);
		System.err.println(version);

		try {
			
			PrintStream dbgPrintStream = null;
			
			if(inspector.isDbgOn()) {
				// The debug trace goes to the output name with ".tab" appended.
				dbgPrintStream = new PrintStream(new File(aTempFileName+".tab"));
			}

			if(null!=dbgPrintStream){
				dbgPrintStream.println("Input file: "+aBamFileName+"  Befdile: "+aBedFile+"  Output name: "+aTempFileName);
			}
			if(null!=aBedFile){
				// A BED read failure exits with status 1; an IOException during processing exits
				// with status 2.
				if(!inspector.readCoveredBedFile(aBedFile)){
					System.err.println("Could not read "+aBedFile);System.exit(1);		
				}
			}
			inspector.processBAMFile(aBamFileName, aTempFileName,dbgPrintStream);
			
		} catch (IOException e) {
			System.err.println("Could not read "+aBamFileName);System.exit(2);		
		}
		

	}
}
