/*
 * Detects translocation breakends in a single pass over an alignment file. It writes the ones that
 * pass as a sites-only VCF and writes the records behind them to a coordinate-sorted BAM. Options
 * are plain fields set before the run; bedPadding is applied when readCoveredBedFile parses the
 * BED, so it must be set first. processBAMFile gathers clipped records into Breakend objects keyed
 * by position and end type, and discordant primary records into a list. It then links breakends
 * through split-read partners, attaches discordant pairs to each link, filters, pulls in mates,
 * numbers the survivors and passes them to writeVcf.
 */
package com.telvizo.inspector;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lantetix.ngs.util.RecordUtil;

/**
 * Finds translocation breakends in one pass over a BAM or SAM file, from clipped and split reads
 * and discordant pairs, and writes them as VCF breakends beside a BAM of their supporting records.
 */
public class Inspector {
	public String alignerCommandLine = null;
	/**
	 * A primary paired record whose estimated fragment exceeds this, or is not positive, is kept
	 * as discordant.
	 */
	public int maxInsertSize = 1000;
	/**
	 * Minimum size of a stack of clipped reads sharing start and strand; the default 0 keeps every
	 * read, since each stack counts at least 1.
	 */
	private int nMinDuplicates = 0;
	/**
	 * Clipped reads a breakend without any split-read link needs to be written.
	 */
	private int highThreshold = 10;
	/**
	 * Clipped reads plus distinct discordant pair names a linked breakend needs to be written.
	 */
	private int lowThreshold = 3;
	private int bedPadding = 0;
	private int minQuality = 20;
	/**
	 * Largest allowed gap between a clipped read's MAPQ and the MAPQ of its first SA alignment;
	 * MAPQ 5 against 60 is a gap of 55.
	 */
	private int maximumBreakQualityDifference = 60;
	private boolean dbgOn = false;
	// covered regions, already padded; null without a BED file
	private List<Interval> covered = null;

	/**
	 * One breakend: the clipped reads that show it, the split reads that link it to each mate, and
	 * the discordant pairs that support those links.
	 */
	private static class Breakend {
		final SimpleLocationRedux location;
		/**
		 * Clipped reads whose own breakend falls here, after the stack filter.
		 */
		final List<LocatedSAMRecord> reads = new ArrayList<>();
		/**
		 * Each linked mate with the number of this breakend's reads whose partner lies there; a
		 * mate reached only from the other side sits at 0, so every link is present on both
		 * breakends.
		 */
		final Map<Breakend, Integer> splitReads = new LinkedHashMap<>();
		/**
		 * Distinct names of matching discordant records, so a pair matched for several mates
		 * counts once in NPAIRS and in the threshold.
		 */
		final Set<String> pairNames = new HashSet<>();
		/**
		 * The matching records themselves, which go to the BAM.
		 */
		final Set<SAMRecord> pairs = new LinkedHashSet<>();
		/**
		 * TL plus the 1-based rank in output order; stays null for breakends that are not written.
		 */
		String id;

		Breakend(SimpleLocationRedux location) {
			this.location = location;
		}
	}

	public void setnMinDuplicates(int nMinDuplicates) {
		this.nMinDuplicates = nMinDuplicates;
	}

	public void setHighThreshold(int highThreshold) {
		this.highThreshold = highThreshold;
	}

	public void setLowThreshold(int lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public void setBedPadding(int bedPadding) {
		this.bedPadding = bedPadding;
	}

	public void setMinQuality(int minQuality) {
		this.minQuality = minQuality;
	}

	public void setMaximumBreakQualityDifference(int maximumBreakQualityDifference) {
		this.maximumBreakQualityDifference = maximumBreakQualityDifference;
	}

	public boolean isDbgOn() {
		return dbgOn;
	}

	public void setDbgOn(boolean dbgOn) {
		this.dbgOn = dbgOn;
	}

	/**
	 * Reads BED lines (0-based start), skipping track, browser and # lines, and pads each region by
	 * bedPadding on each side. False when the file cannot be read.
	 */
	public boolean readCoveredBedFile(String bedFile) {
		// BED starts are 0-based and ends exclusive, so +1 gives the 1-based closed start: chr1
		// 8020 8025 becomes chr1:8021-8025, or chr1:8016-8030 with padding 5.
		try (Stream<String> lines = Files.lines(Paths.get(bedFile))) {
			covered = lines.filter(s -> !s.isEmpty() && !s.startsWith("track") && !s.startsWith("browser") && !s.startsWith("#"))
					.map(s -> s.split("\t"))
					.map(f -> new Interval(f[0], Integer.parseInt(f[1]) + 1 - bedPadding, Integer.parseInt(f[2]) + bedPadding))
					.collect(Collectors.toList());
			return true;
		} catch (IOException | UncheckedIOException e) {
			// UncheckedIOException covers read errors raised while the stream is consumed; covered
			// keeps its previous value.
			return false;
		}
	}

	/**
	 * Skips unmapped, secondary and QC-failed records and those under minQuality, then writes
	 * name_translocation.vcf and name_translocation_sorted.bam; dbg, when not null, gets one tab
	 * line per written breakend. Supplementary records stay in, so both parts of a split read can
	 * show a breakend.
	 */
	public void processBAMFile(String input, String name, PrintStream dbg) throws IOException {
		Map<String, Breakend> breakends = new HashMap<>();
		List<SAMRecord> discordant = new ArrayList<>();
		SAMFileHeader header;
		try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
				.open(new File(input))) {
			header = reader.getFileHeader();
			for (SAMRecord rec : reader) {
				if (rec.getReadUnmappedFlag() || rec.isSecondaryAlignment() || rec.getReadFailsVendorQualityCheckFlag()
						|| rec.getMappingQuality() < minQuality) {
					continue;
				}
				LocatedSAMRecord located = new LocatedSAMRecord(rec);
				// A clipped record counts unless its split is short enough to be an indel or its
				// MAPQ is too far from the SA alignment's; a record without SA needs only the
				// clip.
				if (located.breakend != null && !located.isIndel() && (located.partner == null
						|| Math.abs(rec.getMappingQuality() - located.partnerQuality) <= maximumBreakQualityDifference)) {
					breakend(breakends, located.breakend).reads.add(located);
				}
				// Only primary records of pairs with a mapped mate are tested, so a supplementary
				// part is never taken as another discordant read.
				if (!rec.getSupplementaryAlignmentFlag() && rec.getReadPairedFlag() && !rec.getMateUnmappedFlag()) {
					// 0 for a mate on another contig or on the same strand, negative for an RF pair
					int fragment = RecordUtil.estimateFragmentSize(rec, SamPairUtil.PairOrientation.FR);
					// With maxInsertSize 1000, a fragment of 1500 is discordant, and so is a mate
					// on another contig.
					if (fragment <= 0 || fragment > maxInsertSize) {
						discordant.add(rec);
					}
				}
			}
		} catch (SAMException e) {
			// htsjdk reports unreadable or malformed input as the unchecked SAMException; it is
			// rethrown as IOException for the caller.
			throw new IOException(e);
		}

		// Reads that share alignment start and strand count only when nMinDuplicates of them are
		// there. Each counted split read links its breakend to the partner's.
		Function<LocatedSAMRecord, String> stack = r -> r.record.getAlignmentStart() + "" + r.breakend.strand;
		// Iterates over a copy because breakend() below may add partner breakends to the map;
		// those new ones have no reads of their own and take part only as mates.
		for (Breakend b : new ArrayList<>(breakends.values())) {
			Map<String, Long> stacks = b.reads.stream().collect(Collectors.groupingBy(stack, Collectors.counting()));
			// With nMinDuplicates 2 and starts 4990, 5000, 5000, 5010 on one strand, only the two
			// reads at 5000 remain.
			b.reads.removeIf(r -> stacks.get(stack.apply(r)) < nMinDuplicates);
			for (LocatedSAMRecord r : b.reads) {
				if (r.partner != null) {
					Breakend mate = breakend(breakends, r.partner);
					b.splitReads.merge(mate, 1, Integer::sum);
					// putIfAbsent records the reverse link without overwriting a count the mate's
					// own reads already set, and a later merge from the mate adds onto the 0.
					mate.splitReads.putIfAbsent(b, 0);
				}
			}
		}
		// Each link is checked from both ends, so a discordant pair is found through the read
		// lying near this breakend, and its mate record is found when the loop reaches the other
		// side. Cost grows with links times discordant records.
		for (Breakend b : breakends.values()) {
			for (Breakend mate : b.splitReads.keySet()) {
				for (SAMRecord r : discordant) {
					if (LocatedSAMRecord.supports(r, b.location, mate.location)) {
						b.pairNames.add(r.getReadName());
						b.pairs.add(r);
					}
				}
			}
		}

		// Breakends that pass their threshold (and the BED), then the mates of every written one.
		Deque<Breakend> toWrite = breakends.values().stream()
				.filter(b -> b.splitReads.isEmpty() ? b.reads.size() >= highThreshold
						: b.reads.size() + b.pairNames.size() >= lowThreshold)
				.filter(b -> covered == null || isCovered(b) || b.splitReads.keySet().stream().anyMatch(this::isCovered))
				.collect(Collectors.toCollection(ArrayDeque::new));
		Set<Breakend> written = new HashSet<>();
		// Adds mates transitively, so a mate is written even when it is below its threshold or
		// outside the BED; written.add stops cycles between mates.
		while (!toWrite.isEmpty()) {
			Breakend b = toWrite.pop();
			if (written.add(b)) {
				toWrite.addAll(b.splitReads.keySet());
			}
		}
		SAMSequenceDictionary dictionary = header.getSequenceDictionary();
		// Contig rank in the header dictionary, then position, then START before END; this fixes
		// the TL numbers and the MATEID order.
		Comparator<Breakend> order = Comparator.comparingInt((Breakend b) -> dictionary.getSequenceIndex(b.location.getContig()))
				.thenComparingInt(b -> b.location.getStart()).thenComparing(b -> b.location.type);
		List<Breakend> sorted = written.stream().sorted(order).collect(Collectors.toList());
		for (int i = 0; i < sorted.size(); i++) {
			sorted.get(i).id = "TL" + (i + 1);
		}

		// The VCF is written here, after the loop above, because MATEID needs every id set first.
		writeVcf(name + "_translocation.vcf", dictionary, sorted, order, dbg);

		SAMFileHeader sortedHeader = header.clone();
		sortedHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		// presorted false makes the writer sort the records into the coordinate order the cloned
		// header declares.
		try (SAMFileWriter bam = new SAMFileWriterFactory().makeBAMWriter(sortedHeader, false,
				new File(name + "_translocation_sorted.bam"))) {
			// The set writes a record listed under two breakends only once.
			Set<SAMRecord> support = new LinkedHashSet<>();
			for (Breakend b : sorted) {
				b.reads.forEach(r -> support.add(r.record));
				support.addAll(b.pairs);
			}
			support.forEach(bam::addAlignment);
		}
		// The stream is only flushed; closing it is left to the caller.
		if (dbg != null) {
			dbg.flush();
		}
	}

	/**
	 * One sites-only record per breakend in the given order, with REF always N, one ALT per mate,
	 * and MATEID and SR in the same mate order, so their i-th entries belong together.
	 */
	private void writeVcf(String path, SAMSequenceDictionary dictionary, List<Breakend> sorted,
			Comparator<Breakend> order, PrintStream dbg) {
		VCFHeader header = new VCFHeader(new LinkedHashSet<>(Arrays.asList(
				new VCFInfoHeaderLine("SVTYPE", 1, VCFHeaderLineType.String, "Type of structural variant"),
				new VCFInfoHeaderLine("MATEID", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.String, "IDs of the mate breakends"),
				new VCFInfoHeaderLine("AC3", 3, VCFHeaderLineType.Integer,
						"Clipped reads: by primary alignment, by supplementary alignment, all"),
				new VCFInfoHeaderLine("NPAIRS", 1, VCFHeaderLineType.Integer, "Discordant pairs supporting the breakend"),
				new VCFInfoHeaderLine("SR", VCFHeaderLineCount.UNBOUNDED, VCFHeaderLineType.Integer, "Split reads linking each mate"))));
		if (alignerCommandLine != null) {
			header.addMetaDataLine(new VCFHeaderLine("alignerCommandLine", alignerCommandLine));
		}
		header.setSequenceDictionary(dictionary);
		VariantContextWriter writer = new VariantContextWriterBuilder().setOutputFile(path)
				.setOutputFileType(VariantContextWriterBuilder.OutputType.VCF).unsetOption(Options.INDEX_ON_THE_FLY)
				.setOption(Options.DO_NOT_WRITE_GENOTYPES).build();
		writer.writeHeader(header);
		for (Breakend b : sorted) {
			List<Breakend> mates = b.splitReads.keySet().stream().sorted(order).collect(Collectors.toList());
			boolean end = b.location.type == SimpleLocation.Type.END;
			List<Allele> alleles = new ArrayList<>();
			alleles.add(Allele.create("N", true));
			if (mates.isEmpty()) {
				// With no mate, the ALT is a single breakend: N. when the kept sequence ends at
				// the position, .N when it starts there.
				alleles.add(Allele.create(end ? "N." : ".N"));
			}
			for (Breakend mate : mates) {
				String p = mate.location.getContig() + ":" + mate.location.getStart();
				// [p[ : the mate's side goes on to the right of p; ]p] : it ends at p
				String bracket = mate.location.type == SimpleLocation.Type.START ? "[" + p + "[" : "]" + p + "]";
				// TL1 at chr1:5000 is an END whose mate chr2:3000 is a START, giving N[chr2:3000[;
				// TL2 gets ]chr1:5000]N.
				alleles.add(Allele.create(end ? "N" + bracket : bracket + "N"));
			}
			int supplementary = (int) b.reads.stream().filter(r -> r.record.getSupplementaryAlignmentFlag()).count();
			// Primary clipped reads, supplementary ones, then the total; 3 primary and 1
			// supplementary give 3,1,4.
			List<Integer> ac3 = Arrays.asList(b.reads.size() - supplementary, supplementary, b.reads.size());
			List<String> mateIds = mates.stream().map(m -> m.id).collect(Collectors.toList());
			// QUAL equals reads plus pair names: 4 reads and 2 pairs give log10PError -0.6, which
			// is Phred 6.
			VariantContextBuilder record = new VariantContextBuilder(null, b.location.getContig(), b.location.getStart(),
					b.location.getStart(), alleles).id(b.id).attribute("SVTYPE", "BND").attribute("AC3", ac3)
					.attribute("NPAIRS", b.pairNames.size()).log10PError(-(b.reads.size() + b.pairNames.size()) / 10.0)
					.passFilters();
			// SR takes each mate's count from splitReads, which is 0 for a link seen only from the
			// mate's reads.
			if (!mates.isEmpty()) {
				record.attribute("MATEID", mateIds).attribute("SR", mates.stream().map(b.splitReads::get).collect(Collectors.toList()));
			}
			writer.add(record.make());
			// Tab line of id, contig:position, AC3 list, pair count and mate ids, such as TL1
			// chr1:5000 [3, 1, 4] 2 [TL2].
			if (dbg != null) {
				dbg.println(b.id + "\t" + b.location.getContig() + ":" + b.location.getStart() + "\t" + ac3 + "\t"
						+ b.pairNames.size() + "\t" + mateIds);
			}
		}
		writer.close();
	}

	/**
	 * Called only when covered is not null; a breakend counts when any padded region overlaps its
	 * position.
	 */
	private boolean isCovered(Breakend b) {
		return covered.stream().anyMatch(region -> region.overlaps(b.location));
	}

	/**
	 * Keyed by contig, position and end type, such as chr1:5000END, so clips on either strand at
	 * the same base and end share one breakend, which keeps the location of the record that
	 * created it.
	 */
	private static Breakend breakend(Map<String, Breakend> breakends, SimpleLocationRedux location) {
		return breakends.computeIfAbsent(location.getContig() + ":" + location.getStart() + location.type,
				key -> new Breakend(location));
	}
}
