package com.telvizo.inspector;

/**
 * A position on a chromosome. For a breakend, location is the last (END) or first (START) aligned
 * base next to the clip, strand is the strand of the alignment that showed it, and extent is 0.
 */
public class SimpleLocation {

	/**
	 * Which end of an aligned segment the location marks.
	 */
	public enum Type { START, END }

	protected final String chromosome;
	protected final int location;
	protected final char strand;
	protected final int extent;
	protected final Type type;

	public SimpleLocation(String chromosome, int location, char strand, int extent, Type type) {
		this.chromosome = chromosome;
		this.location = location;
		this.strand = strand;
		this.extent = extent;
		this.type = type;
	}

	public SimpleLocation(SimpleLocation s) {
		this(s.chromosome, s.location, s.strand, s.extent, s.type);
	}
}
