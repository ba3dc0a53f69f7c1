package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslocationFinderReduxTest {
	static final String CALLS = "src/test/resources/calls.vcf";
	static final String BAM = "src/test/resources/translocation.sam";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> level(int level) throws Exception {
		TranslocationFinderRedux.main(new String[] {"-i", CALLS, "-b", BAM, "-t", BAM, "-o", tmp.getRoot().getPath(), "-l", "" + level});
		return VcfLines.ids(new File(tmp.getRoot(), "level" + level + ".vcf").getPath());
	}

	@Test
	public void eachLevelKeepsItsCalls() throws Exception {
		// level 0 rescues C and D, the low-count mates of A and E; F keeps its place without a mate
		assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H"), level(0));
		// level 1 drops C and D, then E and F, which are left with no mate
		assertEquals(Arrays.asList("A", "B", "G", "H"), level(1));
		String a = VcfLines.of(new File(tmp.getRoot(), "level1.vcf").getPath()).get(0);
		assertEquals("chr1 100 A N[chr2:200[ 5 AC3=5,0,5;MATEID=B;NPAIRS=0;SR=3;SVTYPE=BND", a);
		// level 2 keeps C, whose 7 pairs reach twice the threshold, but not D with none
		assertEquals(Arrays.asList("A", "B", "C", "G", "H"), level(2));
		List<String> stats = Files.readAllLines(new File(tmp.getRoot(), "newstats.txt").toPath());
		assertEquals(Arrays.asList("0\t8\t4\t8\t4", "1\t8\t4\t4\t2", "2\t8\t4\t5\t3"),
				Arrays.asList(stats.get(0).split("\t", 2)[1], stats.get(1).split("\t", 2)[1], stats.get(2).split("\t", 2)[1]));
	}

	@Test
	public void anUnknownLevelFails() throws Exception {
		try {
			level(3);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("Unknown level : 3"));
			return;
		}
		throw new AssertionError("level 3 was accepted");
	}
}
