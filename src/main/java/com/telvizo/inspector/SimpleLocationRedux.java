/*
 * Adapts SimpleLocation to htsjdk's Locatable: the start is location and the end is
 * location+extent, so location 1000 with extent 50 spans 1000 to 1050.
 */
package com.telvizo.inspector;

import htsjdk.samtools.util.Locatable;

public class SimpleLocationRedux extends SimpleLocation implements Locatable{

	public SimpleLocationRedux(String chromosome, int location, char strand,
			int extent, Type type) {
		super(chromosome, location, strand, extent, type);
	}
	
	public SimpleLocationRedux(SimpleLocation s){
		super(s);
	}
	
	@Override
	public String getContig() {
		return chromosome;
	}
	@Override
	public int getStart() {
		return super.location;
	}
	@Override
	public int getEnd() {
		return super.location+super.extent;
	}

}
