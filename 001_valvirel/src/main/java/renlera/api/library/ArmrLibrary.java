package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * {@code library("name"): load("libfoo.so", ...) ... endlibrary}
 */
public interface ArmrLibrary extends ArmrActionableRule {

	ArmrList getLibraryList();
}
