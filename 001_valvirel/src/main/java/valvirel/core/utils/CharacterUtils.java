package valvirel.core.utils;

/**
 * Character static methods.
 */
public final class CharacterUtils {

    /**
     * Tests whether char is a control character.
     */
    static boolean isCntrl(int codePoint)
	{
        // Covers 0x00-0x1F and 0x7F; any negative value also returns true.
        return (
            (
                codePoint <= 0x1F
                        || codePoint == 0x7F
                )
        );
    }

    /**
     * Returns true if the upper 16 bits of cp are zero, i.e. cp lies in the Basic Multilingual Plane.
     *
     * @param cp the Code Point
     * @return true if cp is a BMP code point
     */
    public static boolean isBmpCodePoint(int cp)
	{
        // The unsigned shift makes negative values false; 0xFFFF gives true, 0x10000 false.
        return cp >>> 16 == 0;
    }
}
