/*
 * Converts a file system rule's paths into a string array through ArmrRuleReader.toStringArray.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import valvirel.core.armr.ArmrRuleReader;

final class FileArmrRuleReader {

    static String[] getFilePaths(ArmrFileSystem fileRule) {
        return ArmrRuleReader.toStringArray(fileRule.getPaths());
    }
}
