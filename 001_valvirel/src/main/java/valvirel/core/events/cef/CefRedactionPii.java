/*
 * Masks personal data in chosen CEF extension values. The no-op variant returns values unchanged.
 * The enabled variant, built by create, first masks tainted data through TaintDataUtils and then
 * hides digits and e-mail-like words. As a side effect, create switches on tainting for the
 * cookie, servlet and database sources.
 */
package valvirel.core.events.cef;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StringUtils;

/**
 * Provides redaction of PII extension entries.
 * 
 * Values of extensions that can contain personal information are masked before being logged.
 *
 */
public abstract class CefRedactionPii
{
    public static final CefRedactionPii NO_REDACTION = new CefRedactionPii()
    {

        @Override
        public String valueWithoutPii(String extension, String value)
        {
            return value;
        }

    };

    /**
     * When disabled, the shared NO_REDACTION instance is returned and the tainting service is left
     * untouched.
     */
    public static CefRedactionPii create(boolean enabled, TaintingService taintingService)
    {
        if (!enabled)
        {
            return NO_REDACTION;
        }
        else
        {
            // enable only 'the general' sources:
            taintingService.setTaintingEnabled(EnumSet.of(TaintSource.HTTP_COOKIE, TaintSource.HTTP_SERVLET, TaintSource.DATABASE));
            return new CefRedactionPiiEnabled(Extensions.PII_REDACTION_EXTENSION_KEYS, taintingService);   
        }
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    CefRedactionPii()
    {
        
    }
    
    /**
     * returns the value without the pii.
     */
    public abstract String valueWithoutPii(String extensionName, String value);
    
    static class CefRedactionPiiEnabled extends CefRedactionPii
    {
        private static char MASK = '#';
        private final Set<String> extensionsWithPii;
        private final TaintInformationService taintInformationService;
        
        private CefRedactionPiiEnabled(
                Set<String> extensionsWithPii,
                TaintInformationService taintInformationService)
        {
            this.extensionsWithPii = extensionsWithPii;
            this.taintInformationService = taintInformationService; 
        }

        @Override
        public String valueWithoutPii(String extensionName, String value)
        {
            // Only names in the PII key set are masked; every other value is returned exactly as
            // given, even when null.
            if (!extensionsWithPii.contains(extensionName))
            {
                return value;
            }
            // redaction:
            return maskDigitsAndEmails(TaintDataUtils.maskSensitiveInformation(value, taintInformationService));
        }

        static String maskDigitsAndEmails(String value)
        {
            if (StringUtils.isNullOrEmpty(value))
            {
                return value;
            }

            int valueLength = value.length();
            // look for reason to mask:
            int ix = 0;
            // Fast path: if no digit or '@' occurs, the original string is returned without
            // building a copy.
            for (; ix < valueLength; ix++)
            {
                char ch = value.charAt(ix);
                if (Character.isDigit(ch) || '@' == ch)
                {
                    break;
                }
            }

            // reached end of string ?
            if (ix == valueLength)
            {
                // no need in masking.
                return value;
            }

            // Starts at -1 so that an '@' found before any whitespace masks the first word from
            // index 0.
            int beginSegment = -1;
            boolean maskSegment = false;
            StringBuilder masked = new StringBuilder(value);
            for (int i = 0; i < valueLength; i++)
            {
                char ch = value.charAt(i);
                // Whitespace ends a word and clears the e-mail flag, so masking never carries into
                // the next word.
                if (StringUtils.isWhitespace(ch)) // end of segment
                {
                    beginSegment = i;
                    maskSegment = false;
                    continue;
                }
                else if (maskSegment)
                {
                    // After an '@', every remaining character of the word is masked, whether or
                    // not it is a digit.
                    masked.setCharAt(i, MASK);
                    continue;
                }
                else if ('@' == ch) // assume email
                {
                    maskSegment = true;
                    // Rewinds to mask the part of the word before the '@', including the '@'
                    // itself.
                    for (int j = beginSegment + 1; j <= i; j++)
                    {
                        masked.setCharAt(j, MASK);
                    }
                }
                else if (Character.isDigit(ch))
                {
                    // Outside e-mail words only digits are masked; letters and punctuation are
                    // kept.
                    masked.setCharAt(i, MASK);
                }
            }

            return masked.toString();
        } 
    }
}
