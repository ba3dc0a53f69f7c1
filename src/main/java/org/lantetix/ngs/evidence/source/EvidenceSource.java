package org.lantetix.ngs.evidence.source;

import java.io.File;

/**
 * A source of read evidence. Of the three files, only the first is read: CollectEvidence opens it.
 */
public abstract class EvidenceSource {
    private final File file;

    public EvidenceSource(File file, File bam, File sv) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public abstract int getMaxConcordantFragmentSize();

    public abstract int getMinConcordantFragmentSize();

    public abstract int getMaxReadLength();

    public abstract int getMaxReadMappedLength();

    public abstract void CollectEvidence();

    public abstract EvidenceSource getAnchorView();
}
