/*
 * Runs InspectorRedux on a small SAM with varying options and checks the VCF, the .tab debug file,
 * the supporting BAM and the exit codes. VCF lines are compared as VcfLines renders them: CHROM,
 * POS, ID, ALT, QUAL and INFO separated by spaces.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InspectorReduxTest {
	static final String SAM = "src/test/resources/translocation.sam";
	/**
	 * QUAL 6 is 4 clipped reads plus 2 discordant pairs; the ALTs point each breakend at the
	 * other, with END on chr1 and START on chr2.
	 */
	static final String TL1 = "chr1 5000 TL1 N[chr2:3000[ 6 AC3=3,1,4;MATEID=TL2;NPAIRS=2;SR=4;SVTYPE=BND";
	static final String TL2 = "chr2 3000 TL2 ]chr1:5000]N 6 AC3=1,3,4;MATEID=TL1;NPAIRS=2;SR=4;SVTYPE=BND";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * minInDel and minOverHang are static, so options that change them would otherwise carry over
	 * into later tests.
	 */
	@After
	public void restoreDefaults() {
		LocatedSAMRecord.minInDel = 1000;
		LocatedSAMRecord.minOverHang = 20;
	}

	private String out() {
		return new File(tmp.getRoot(), "S1").getPath();
	}

	/**
	 * Options go before the input SAM and the output prefix, and main runs in this JVM.
	 */
	private List<String> inspect(String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.add(SAM);
		args.add(out());
		InspectorRedux.main(args.toArray(new String[0]));
		return VcfLines.of(out() + "_translocation.vcf");
	}

	@Test
	public void writesTheJunctionWithItsCountsAndSupportingReads() throws Exception {
		assertEquals(Arrays.asList(TL1, TL2), inspect("-V", "-A", "bwa mem"));
		assertTrue(Files.readAllLines(Paths.get(out() + "_translocation.vcf")).contains("##alignerCommandLine=bwa mem"));
		List<String> tab = Files.readAllLines(Paths.get(out() + ".tab"));
		assertEquals("TL1\tchr1:5000\t[3, 1, 4]\t2\t[TL2]", tab.get(1));

		try (SamReader bam = SamReaderFactory.makeDefault().open(new File(out() + "_translocation_sorted.bam"))) {
			assertEquals(SAMFileHeader.SortOrder.coordinate, bam.getFileHeader().getSortOrder());
			List<String> names = new ArrayList<>();
			for (SAMRecord r : bam) {
				names.add(r.getReadName());
			}
			// split reads s1-s4 on both sides and both reads of d1 and d2; not p1, c1, x1 or the low-MAPQ s5
			assertEquals(12, names.size());
			assertEquals(Arrays.asList("d1", "d2", "s1", "s2", "s3", "s4"), names.stream().distinct().sorted().collect(Collectors.toList()));
		}
	}

	@Test
	public void linkedAndUnpairedBreakendsHaveTheirOwnThresholds() throws Exception {
		// With -U7 nothing is written, because both linked breakends score 6.
		assertEquals(Collections.emptyList(), inspect("-U7"));
		List<String> all = inspect("-m1");
		assertEquals(3, all.size());
		// chr1:8029 has one clip and no link; with -m1 it is written as a single breakend N. with
		// QUAL 1, and sorting between the other two makes it TL2.
		assertEquals("chr1 8029 TL2 N. 1 AC3=1,0,1;NPAIRS=0;SVTYPE=BND", all.get(1));
	}

	@Test
	public void readRulesDecideWhichClipsCount() throws Exception {
		// the MAPQ 5 split read counts once -Q lets it in, until -q rejects its 55 difference to the SA
		assertTrue(inspect("-Q0").get(0).contains("AC3=4,1,5"));
		assertTrue(inspect("-Q0", "-q10").get(0).contains("AC3=3,1,4"));
		// a 20-base clip no longer shows a breakend
		List<String> overhang = inspect("-O25");
		// With -O25, reads clipped by only 20 bases drop out: TL1 loses one primary read, and TL2
		// loses one primary and one supplementary.
		assertTrue(overhang.get(0).contains("AC3=2,1,3"));
		assertTrue(overhang.get(1).contains("AC3=0,2,2"));
		// Resets minOverHang so the -O25 run does not affect the next one.
		restoreDefaults();
		// the 500-base split on chr1 is an indel until -D is lowered
		List<String> deletion = inspect("-D100", "-U1");
		assertEquals(4, deletion.size());
		// Once the split is no longer an indel, chr1:7029 links to chr1:7500 by one read; -U1 lets
		// its score of 1 pass, and the extra breakends shift the ids.
		assertEquals("chr1 7029 TL2 N[chr1:7500[ 1 AC3=1,0,1;MATEID=TL3;NPAIRS=0;SR=1;SVTYPE=BND", deletion.get(1));
	}

	@Test
	public void readsSharingStartAndStrandCountOnlyAsEnoughDuplicates() throws Exception {
		// at chr1:5000 only s3 and the supplementary s4 share a start; at chr2:3000 all four do
		List<String> lines = inspect("-M2");
		// Only s3 and s4 remain at chr1:5000: one primary and one supplementary.
		assertTrue(lines.get(0).contains("AC3=1,1,2"));
		assertTrue(lines.get(1).contains("AC3=1,3,4"));
	}

	@Test
	public void bedKeepsCoveredBreakendsAndTheirMates() throws Exception {
		File bed = tmp.newFile("covered.bed");
		Files.write(bed.toPath(), Arrays.asList("track name=covered", "# panel", "chr1\t8020\t8025", "chr2\t2990\t2995"));
		// chr1:8029 lies 4 bases past its region; chr2:3000 is covered only with padding, and brings its mate
		assertEquals(Collections.emptyList(), inspect("-m1", "-b", bed.getPath()));
		// Padding 5 widens the regions to 8016-8030 and 2986-3000, covering both; chr1:5000 comes
		// in as the mate of chr2:3000.
		List<String> padded = inspect("-m1", "-P", "5", "-b", bed.getPath());
		assertEquals(Arrays.asList("chr1 5000", "chr1 8029", "chr2 3000"),
				padded.stream().map(l -> l.substring(0, 9)).collect(Collectors.toList()));
	}

	@Test
	public void failuresExitWithTheirCodes() throws Exception {
		// Expected exit codes are 10 for -Z, 1 for an unreadable BED, and 2 for a missing or
		// non-SAM input.
		assertEquals(10, run("-Z", SAM, out()));
		assertEquals(1, run("-b", "missing.bed", SAM, out()));
		assertEquals(2, run("missing.sam", out()));
		assertEquals(2, run("pom.xml", out()));
	}

	/**
	 * Starts a child JVM with the test class path and sends its output to a log file, so the exit
	 * status of main can be read.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), InspectorRedux.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log")).start().waitFor();
	}
}
