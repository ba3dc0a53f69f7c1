/*
 * Stand-in for the external realigner's CallVariants program, which no registry serves. It is
 * not a structural-variant assembler: it checks its inputs and writes an OUTPUT VCF with a header
 * and no records, and an empty ASSEMBLY file, so that the realignment start can run.
 */
package gridss;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CallVariants {

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			options.put(arg.substring(0, Math.max(eq, 0)), arg.substring(eq + 1));
		}
		for (String required : new String[] {"INPUT", "REFERENCE_SEQUENCE"}) {
			String path = options.get(required);
			if (path == null || !new File(path).exists()) {
				System.err.println("CallVariants: " + required + " does not exist: " + path);
				System.exit(1);
			}
		}
		Files.write(Paths.get(options.get("OUTPUT")),
				"##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n".getBytes());
		Files.write(Paths.get(options.get("ASSEMBLY")), new byte[0]);
	}
}
