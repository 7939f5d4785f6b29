/*
 * Renders bytes as uppercase hex, 40 bytes per indented row.
 */
package valvirel.core.patch.cg;

import java.io.PrintWriter;

public
class PatchLoggingUtil
{
	public static void
	dumpBinary(PrintWriter writer,byte[] content)
	{
		if(content.length == 0) {
			writer.println();
			return;
		}

		for(int i = 0;i < content.length;i++) {
			if(i % 40 == 0) writer.printf("%n      ");
			byte b = content[i];
			// Masking after the shift handles negative bytes: -1 gives 0x0F twice, printing FF.
			writer.print(HEX_ALPHABET.charAt((b >> 4) & 0x0F));
			writer.print(HEX_ALPHABET.charAt(b & 0x0F));
		}
		writer.println();
	}

	private static final String HEX_ALPHABET = "0123456789ABCDEF";
}
