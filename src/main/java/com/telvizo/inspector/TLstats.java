/*
 * Holds one finder run's counts for a sample at one level; toString writes them as one
 * tab-separated line, which BatchMain aggregates.
 */
package com.telvizo.inspector;

public class TLstats {

	public int initialCalls = 0;
	public String SampleName = "";
	public int calls_onAlk = 0;
	public int finalCalls = 0;
	public int finalCallsOnAlk = 0;
	public int level = 0;
	
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	@Override
	public String toString() {
		// Column order: sample, level, initialCalls, calls_onAlk, finalCalls, finalCallsOnAlk,
		// then a newline.
		return this.SampleName + "\t" +this.level+"\t"+this.initialCalls + "\t" + this.calls_onAlk + "\t" + this.finalCalls +
				"\t" + this.finalCallsOnAlk + "\n";
	}
	
	

}
