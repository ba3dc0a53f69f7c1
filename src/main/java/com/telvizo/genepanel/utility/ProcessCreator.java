package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts external programs in a new JVM.
 */
public class ProcessCreator {

	/**
	 * Runs mainClass from jarPath with the running Java and waits for it to end. An argument
	 * ending in "=" is joined to the one after it, so "INPUT=", "/a.bam" becomes INPUT=/a.bam.
	 * The program's output passes through. Returns its exit code, or -1 when it could not start;
	 * either failure is reported.
	 */
	public static int startTransLocationRealign(List<String> arglist, String mainClass, String jarPath) {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(jarPath);
		command.add(mainClass);
		for (int i = 0; i < arglist.size(); i++) {
			String arg = arglist.get(i);
			if (arg.endsWith("=") && i + 1 < arglist.size()) {
				arg += arglist.get(++i);
			}
			command.add(arg);
		}
		try {
			int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
			if (exit != 0) {
				System.err.println(mainClass + " failed with exit code " + exit);
			}
			return exit;
		} catch (IOException | InterruptedException e) {
			System.err.println("Could not start " + mainClass + " from " + jarPath + ": " + e.getMessage());
			return -1;
		}
	}
}
