package com.telvizo.inspector;

import htsjdk.variant.variantcontext.CommonInfo;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A breakend record whose mates can be removed or added. MATEID, the ALT alleles (allele 0 is REF)
 * and every INFO list not in TranslocationFinderRedux.exclusive are index-aligned.
 */
public class StructuralVariantContext extends VariantContext {

	/**
	 * The alleles are copied by the super constructor; the attributes are copied here, and their
	 * lists are only ever replaced, so later changes leave vc as it was.
	 */
	public StructuralVariantContext(VariantContext vc) {
		super(vc);
		commonInfo = new CommonInfo(getID(), getLog10PError(), getFiltersMaybeNull(), new HashMap<>(getAttributes()));
	}

	public int getNumMates() {
		return getAttributeAsStringList("MATEID", "").size();
	}

	public String getMateId(int i) {
		return getAttributeAsStringList("MATEID", "").get(i);
	}

	/**
	 * Removes the mate from MATEID, its ALT allele and its element of every other INFO list. An
	 * attribute left empty is dropped. An unknown id changes nothing.
	 */
	public void deleteMate(String id) {
		int index = getAttributeAsStringList("MATEID", "").indexOf(id);
		if (index < 0) {
			return;
		}
		alleles.remove(index + 1);
		for (String attr : new ArrayList<>(getAttributes().keySet())) {
			List<Object> values = new ArrayList<>(getAttributeAsList(attr));
			if (!TranslocationFinderRedux.exclusive.contains(attr) && index < values.size()) {
				values.remove(index);
				if (values.isEmpty()) {
					commonInfo.removeAttribute(attr);
				} else {
					commonInfo.putAttribute(attr, values, true);
				}
			}
		}
		type = null;
	}

	/**
	 * Appends the other record's mate ids, ALT alleles and per-mate INFO values to this one.
	 */
	public void combineMate(StructuralVariantContext other) {
		alleles.addAll(other.getAlternateAlleles());
		for (String attr : other.getAttributes().keySet()) {
			if (!TranslocationFinderRedux.exclusive.contains(attr)) {
				List<Object> values = new ArrayList<>(getAttributeAsList(attr));
				values.addAll(other.getAttributeAsList(attr));
				commonInfo.putAttribute(attr, values, true);
			}
		}
		type = null;
	}
}
