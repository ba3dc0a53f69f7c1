/*
 * Checks how a StructuralVariantContext copy removes one mate, and how BreakpointEvidence merges a
 * second record into its line. Removing a mate drops that mate's ALT allele and SR entry but
 * leaves AC3 and the wrapped source record unchanged. Merging appends the other record's MATEID,
 * SR and ALT values in order.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.util.Arrays;

import org.junit.Test;

public class StructuralVariantContextTest {

	// alleles: REF first, then one ALT per mate
	private static VariantContext call(String id, String mates, String sr, String... alleles) {
		// Each comma-separated mate and SR value lines up by index with one ALT allele. AC3 always
		// has three entries, whatever the mate count, so its list shows which attributes are not
		// per-mate.
		return new VariantContextBuilder().chr("chr1").start(100).stop(100).alleles(alleles).id(id)
				.attribute("AC3", Arrays.asList("5", "0", "5")).attribute("NPAIRS", "2")
				.attribute("MATEID", Arrays.asList(mates.split(","))).attribute("SR", Arrays.asList(sr.split(","))).make();
	}

	@Test
	public void deletingAMateDropsItsAlleleAndValuesButLeavesTheSourceRecord() {
		VariantContext source = call("A", "B,C", "3,2", "N", "N[chr2:200[", "N[chr2:300[");
		StructuralVariantContext line = new StructuralVariantContext(source);
		// B is index 0, so C shifts down to index 0 in MATEID, ALT and SR together.
		line.deleteMate("B");
		assertEquals(1, line.getNumMates());
		assertEquals("C", line.getMateId(0));
		assertEquals(Arrays.asList(Allele.create("N[chr2:300[")), line.getAlternateAlleles());
		assertEquals(Arrays.asList("2"), line.getAttributeAsStringList("SR", ""));
		assertEquals(Arrays.asList("5", "0", "5"), line.getAttributeAsStringList("AC3", ""));
		// The source still holds both mates and both ALTs, so the edits apply only to the wrapper.
		assertEquals(Arrays.asList("B", "C"), source.getAttributeAsStringList("MATEID", ""));
		assertEquals(2, source.getAlternateAlleles().size());
		line.deleteMate("C");
		assertEquals(0, line.getNumMates());
	}

	@Test
	public void combiningAppendsTheOtherRecordsMates() {
		BreakpointEvidence a = new BreakpointEvidence(call("A", "B", "3", "N", "N[chr2:200["));
		// Both records carry ID A; the second record's single mate C is appended after B.
		a.combineVariantContext(new StructuralVariantContext(call("A", "C", "2", "N", "N[chr2:300[")));
		StructuralVariantContext line = a.getVcfLine();
		assertEquals(Arrays.asList("B", "C"), line.getAttributeAsStringList("MATEID", ""));
		assertEquals(Arrays.asList("3", "2"), line.getAttributeAsStringList("SR", ""));
		assertEquals(Arrays.asList(Allele.create("N[chr2:200["), Allele.create("N[chr2:300[")), line.getAlternateAlleles());
		assertEquals(Arrays.asList("5", "0", "5"), line.getAttributeAsStringList("AC3", ""));
	}
}
