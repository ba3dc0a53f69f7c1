package org.lantetix.ngs.evidence;

/**
 * The evidence gathered from one SAM or BAM file.
 */
public class SamFileEvidences {
}
