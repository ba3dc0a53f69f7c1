/*
 * Keeps a fixed number of open htsjdk readers for one sample BAM and for each reference BAM path,
 * so threads can borrow a reader instead of opening the file themselves. The constructor fills
 * every queue up front through initQueues. getReader then takes a reader, blocking while all are
 * lent out, and closeReader puts it back rather than closing it. Each getReader should be paired
 * with a closeReader on the same queue, and close() shuts only the readers sitting in the queues
 * at that moment.
 */
package org.lantetix.ngs.io;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class BamReaderPool {
	/**
	 * Sets both the capacity of each queue and the number of readers opened per file; the
	 * constructor overwrites the default of 100 before any queue is built.
	 */
	private int POOL_SIZE = 100;
	private ArrayBlockingQueue<SamReader> sampleQ;
	/**
	 * Keyed by each reference path string exactly as passed to the constructor, so lookups must
	 * use that same string.
	 */
	private ConcurrentHashMap<String, ArrayBlockingQueue<SamReader>> referenceQ;
	/**
	 * Holds the size of the reference path list, null entries included, even though null entries
	 * get no queue.
	 */
	private int numRef = 1;

	public BamReaderPool(int poolSize, String samplePath, List<String> refPaths) {
		POOL_SIZE = poolSize;
		referenceQ = new ConcurrentHashMap<String, ArrayBlockingQueue<SamReader>>();
		initQueues(samplePath, refPaths);
	}
	

	/**
	 * With isSample true the refname is ignored; otherwise it selects the reference queue and must
	 * be non-empty.
	 */
	public SamReader getReader(boolean isSample, String refname) {
		if (isSample) {
			return getSampleReader();
		}
		if (refname == null || refname.isEmpty()) {
			throw new RuntimeException("invalid refrence name for reader");
		}
		return getReferenceReader(refname);
	}

	/**
	 * The reader goes back into its queue still open; put blocks if that queue already holds
	 * POOL_SIZE readers.
	 */
	public void closeReader(SamReader reader, boolean isSample, String refname) {
		if (isSample) {
			closeSampleReader(reader);
		} else if (refname == null || refname.isEmpty()) {
			throw new RuntimeException("invalid refrence name for reader");
		} else {
			closeReferenceReader(reader, refname);
		}
	}

	private SamReader getSampleReader() {
		try {
			// Blocks until a reader is returned; with no sample path the queue stays empty and
			// this waits indefinitely.
			return sampleQ.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag and falls through to return null, so callers can receive
			// null.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private void closeSampleReader(SamReader reader) {
		try {
			sampleQ.put(reader);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private SamReader getReferenceReader(String refname) {
		try {
			// A refname that was not one of the constructor's paths gives a null queue, and this
			// line throws NullPointerException.
			return referenceQ.get(refname).take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private void closeReferenceReader(SamReader reader, String refname) {
		try {
			referenceQ.get(refname).put(reader);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void initQueues(String samplePath, List<String> refPaths) {
		// CRC checks are on, while validation problems in records are silently ignored.
		SamReaderFactory factory = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT);

		sampleQ = new ArrayBlockingQueue<SamReader>(POOL_SIZE);
		if (samplePath != null) {
			for (int i = 0; i < POOL_SIZE; i++) {
				try {
					sampleQ.put(factory.open(new File(samplePath)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (refPaths == null || refPaths.isEmpty()) {
			numRef = 0;
		} else {
			numRef = refPaths.size();
			for (String refpath : refPaths) {
				// Null paths get no queue, so a later lookup for them fails.
				if (refpath == null) {
					continue;
				}
				ArrayBlockingQueue<SamReader> q = new ArrayBlockingQueue<SamReader>(POOL_SIZE);
				for (int i = 0; i < POOL_SIZE; i++) {
					try {
						q.put(factory.open(new File(refpath)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				referenceQ.put(refpath, q);
			}
		}
	}

	public void close() {
		sampleQ.forEach(samreader -> {
			try {
				samreader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		try {
			// Any exception escaping this stream is discarded; failures from individual readers
			// are already printed inside closeQ.
			referenceQ.keySet().stream().forEach(refpath -> {
				closeQ(referenceQ.get(refpath));
			});
		} catch (Exception exc) {

		}
	}

	public void closeQ(ArrayBlockingQueue<SamReader> q) {
		q.forEach(samreader -> {
			try {
				samreader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	public int getNumReferences() {
		return numRef;
	}

}
