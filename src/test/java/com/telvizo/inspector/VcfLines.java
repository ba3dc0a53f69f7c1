package com.telvizo.inspector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The records of a VCF file as "CHROM POS ID ALT QUAL INFO" lines, in file order.
 */
public class VcfLines {
	public static List<String> of(String path) throws IOException {
		try (Stream<String> lines = Files.lines(Paths.get(path))) {
			return lines.filter(l -> !l.startsWith("#")).map(l -> l.split("\t"))
					.map(f -> String.join(" ", f[0], f[1], f[2], f[4], f[5], f[7])).collect(Collectors.toList());
		}
	}

	public static List<String> ids(String path) throws IOException {
		return of(path).stream().map(l -> l.split(" ")[2]).sorted().collect(Collectors.toList());
	}
}
