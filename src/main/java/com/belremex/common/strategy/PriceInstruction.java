package com.belremex.common.strategy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The orders a strategy wants sent, grouped by allocation (leg) id in the order they were added.
 */
public class PriceInstruction {

	private final Map<String, TreeSet<PriceAllocation>> allocations = new LinkedHashMap<String, TreeSet<PriceAllocation>>();

	public void add(PriceAllocation allocation) {
		TreeSet<PriceAllocation> legAllocations = allocations.get(allocation.getId());
		if (legAllocations == null) {
			legAllocations = new TreeSet<PriceAllocation>();
			allocations.put(allocation.getId(), legAllocations);
		}
		legAllocations.add(allocation);
	}

	public Map<String, TreeSet<PriceAllocation>> getAllocations() {
		return allocations;
	}

	public TreeSet<PriceAllocation> getAllocationsById(String id) {
		return allocations.getOrDefault(id, new TreeSet<PriceAllocation>());
	}
}
