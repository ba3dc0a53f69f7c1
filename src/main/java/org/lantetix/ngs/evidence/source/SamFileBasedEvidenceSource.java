/*
 * Wraps a single SamFileEvidences value exposed through getSamevidences.
 */
package org.lantetix.ngs.evidence.source;

import org.lantetix.ngs.evidence.SamFileEvidences;

public class SamFileBasedEvidenceSource {
    private SamFileEvidences samFileEvidences;

    public SamFileEvidences getSamevidences() {
        return samFileEvidences;
    }
}
