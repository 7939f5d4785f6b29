package valvirel.core.armr.library;

import renlera.api.library.ArmrLibrary;

import valvirel.core.armr.handler.OperationHandler;

/**
 * The value of a library pattern in the {@link LibraryRuleStorage}'s lookup tree: the rule of the highest priority for
 * the pattern and, once the storage is active, its handler.
 */
final class LibraryRuleNode {

	ArmrLibrary rule;

	OperationHandler<String> handler;
}
