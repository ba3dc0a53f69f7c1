/*
 * Tests BatchMain end to end. The tests cover splitting a run folder's inspector output into level
 * VCFs and a stats file, CCDS filtering of level 2, and the gene-panel path that rewrites a
 * realigned VCF in place. Each test works in its own temporary folder and compares lines as
 * VcfLines renders them.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchMainTest {
	static final File CCDS = new File("src/test/resources/ccds.txt");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Level files are named level0.vcf to level2.vcf inside the run folder.
	 */
	private String level(File folder, int level) {
		return new File(folder, "level" + level + ".vcf").getPath();
	}

	@Test
	public void filtersTheInspectorsCallsAtThreeLevels() throws Exception {
		File run = tmp.newFolder("out");
		// The inspector writes S1_translocation.vcf into the run folder, which BatchMain then
		// reads.
		InspectorRedux.main(new String[] {InspectorReduxTest.SAM, new File(run, "S1").getPath()});
		BatchMain.main(new String[] {run.getPath()});
		assertEquals(Arrays.asList(InspectorReduxTest.TL1, InspectorReduxTest.TL2), VcfLines.of(level(run, 0)));
		// TL2 has one primary read, so TL1 loses its only mate at levels 1 and 2
		assertEquals(0, VcfLines.of(level(run, 2)).size());
		// The stats file lies one folder up, beside the run folder; the first of its three lines
		// starts with level 0 and the run's absolute path.
		List<String> stats = Files.readAllLines(new File(tmp.getRoot(), "statsAggregate.txt").toPath());
		assertEquals(3, stats.size());
		assertTrue(stats.get(0).startsWith("0\t" + run.getAbsolutePath() + "\t0\t2\t1\t2\t1"));
	}

	@Test
	public void ccdsFilteringKeepsLevelTwoCallsWithAPartnerInCcds() throws Exception {
		File run = tmp.newFolder("ccds");
		Files.copy(Paths.get(TranslocationFinderReduxTest.CALLS), new File(run, "S1_translocation.vcf").toPath());
		BatchMain batch = new BatchMain(null, null, null, null, null, null);
		batch.setReportPartnerInCCDSOnly(true);
		batch.setCcdsFile(CCDS);
		batch.Process(new String[] {run.getPath()});
		// G and H lie outside CCDS, so only level 2 loses them
		assertEquals(Arrays.asList("A", "B", "C"), VcfLines.ids(level(run, 2)));
		assertEquals(Arrays.asList("A", "B", "G", "H"), VcfLines.ids(level(run, 1)));
	}

	@Test
	public void genePanelKeepsTheBestRealignedCallsInTheGenes() throws Exception {
		File realigned = tmp.newFile("realigned.vcf");
		List<String> vcf = Arrays.asList("##fileformat=VCFv4.2",
				"##INFO=<ID=MATEPOS,Number=1,Type=String,Description=\"Mate position\">",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\tr1\tN\t<BND>\t50\tPASS\tMATEPOS=chr2:200",
				"chr1\t120\tr3\tN\t<BND>\t30\tPASS\tMATEPOS=chr2:205",
				"chr1\t150\tr2\tN\t<BND>\t80\tPASS\tMATEPOS=chr2:5000",
				"chr2\t9000\tr4\tN\t<BND>\t90\tPASS\tMATEPOS=chr1:100");
		File genes = tmp.newFile("genes.txt");
		Files.write(genes.toPath(), Arrays.asList("ALK\tchr1\t50\t200\tTL", "OTHER\tchr2\t0\t10000\tNO"));

		// r4 lies only in OTHER, whose flag is NO, and is dropped; of r1, r2 and r3, the limit of
		// 2 keeps the best by QUAL, 80 then 50, in that order.
		assertEquals(Arrays.asList("r2", "r1"), genePanel(realigned, vcf, genes, false));
		// The realigned file is rewritten, and its previous content is kept as a .backup file.
		assertTrue(new File(realigned.getPath() + ".backup").exists());
		// with CCDS, only the calls whose mate on chr2 lies in a chr2 CCDS interval
		assertEquals(Arrays.asList("r1", "r3"), genePanel(realigned, vcf, genes, true));
		// 32 calls of two qualities, enough for the sort to merge runs: the first two of the best stay
		List<String> ties = new ArrayList<>(vcf.subList(0, 3));
		for (int i = 0; i < 32; i++)
			ties.add("chr1\t" + (100 + i) + "\tt" + i + "\tN\t<BND>\t" + (10 + 10 * (i % 2)) + "\tPASS\tMATEPOS=chr2:200");
		// Odd i have QUAL 20, so t1 and t3 are the first two of the best in file order, showing
		// that equal qualities keep their input order.
		assertEquals(Arrays.asList("t1", "t3"), genePanel(realigned, ties, genes, false));
	}

	private List<String> genePanel(File realigned, List<String> vcf, File genes, boolean ccds) throws Exception {
		Files.write(realigned.toPath(), vcf);
		BatchMain batch = new BatchMain("in.bam", realigned.getPath(), "asm.bam", "tmp", "ref.fa", "realigner.jar");
		batch.setGenes(genes.getPath());
		batch.setLimit(2);
		batch.setReportPartnerInCCDSOnly(ccds);
		batch.setCcdsFile(CCDS);
		batch.Process(new String[] {tmp.newFolder().getPath(), "aio", "r", "x"});
		// VcfLines joins fields with spaces, so index 2 is the ID.
		return VcfLines.of(realigned.getPath()).stream().map(l -> l.split(" ")[2]).collect(Collectors.toList());
	}
}
