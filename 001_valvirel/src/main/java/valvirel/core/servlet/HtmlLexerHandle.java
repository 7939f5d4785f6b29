/*
 * Checks the text of one HTTP response as it is written, passing it to an HTML lexer and an XSS
 * backend chunk by chunk. Every verify overload turns its input into a String and funnels it into
 * verifyString, which first asks isVerificationEnabled and then isLexerEnabled. isLexerEnabled
 * holds leading output in identifierBuffer until isHtmlContent decides whether the response starts
 * like an HTML document. Once that is decided, either the lexer is created and any buffered text
 * is lexed first, or verification is switched off through disableVerification. Handles are built
 * through createVerifier, which sets up the CSRF injector before any forced lexer is created.
 */
package valvirel.core.servlet;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.EnumSet;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.HtmlCommentLexer;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogLevel;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.xss.XssBackend;
import valvirel.core.xss.XssException;

final class HtmlLexerHandle {
	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
	private final CsrfStpBackend csrfStpBackend;
	private static final String HTML_IDENTIFIER = "<HTML";
	private static final String DOCTYPE_IDENTIFIER = "<!DOCTYPE";
	private static final String DOCTYPE_HTML_IDENTIFIER = "HTML";
	private static final int MAX_IDENTIFIER_BUFFER_SIZE = 1024;
	private final Log log;

	/**
	 * Cleared only by disableVerification; once false, every later chunk passes unchecked until
	 * init runs again.
	 */
	private boolean isHtmlLexingEnabled;
	private EnumSet<TaintSource> taintSources;
	private HtmlDocumentLexer htmlLexer;
	/**
	 * Set once detection reaches a verdict: HTML, with a lexer created, or not HTML, through
	 * disableVerification. While false, output is still being buffered for detection.
	 */
	private boolean isHtmlContentIdentified;
	/**
	 * Holds the result carried by the first XssException; init resets it to null.
	 */
	private Result syntaxMutation;
	private CSRFInjector csrfInjector;
	private String httpRequestURI;
	/**
	 * Holds output seen before the verdict, capped at MAX_IDENTIFIER_BUFFER_SIZE characters. It is
	 * null when nothing is buffered or when detection is over.
	 */
	private StringBuilder identifierBuffer;
	/**
	 * Set on the first byte array checked, so only that leading array is tested for GZIP data;
	 * init does not reset it.
	 */
	private boolean headerSent;
	private final XssBackend xssBackend;
	private final TaintingService taintingService;
	private final Charset byteEncodingCharset;
	private final boolean disableByteLexing;
	private final boolean disableNonASCIILexing;
	private final StringDataWrapperFactory stringDataWrapperFactory;
	
	static HtmlLexerHandle createVerifier(
		final Log log,
		final String forceVerification,
		final CsrfStpBackend csrfBackend,
		final XssBackend xssBackend,
		final HttpRuleService httpRuleService,
		final TaintingService taintingService,
		final String byteCharsetName,
		final boolean disableByteLexing,
		final boolean disableNonASCIILexing,
		final StringDataWrapperFactory stringDataWrapperFactory
	)
	{
		// The CSRF injector is built before forceEnableVerification because the forced lexer takes
		// csrfInjector when it is created; reversing the order would hand it null.
		final HtmlLexerHandle handle = new HtmlLexerHandle(log, xssBackend, csrfBackend, 
				taintingService, byteCharsetName, disableByteLexing, disableNonASCIILexing,
				stringDataWrapperFactory);
		
		if (csrfBackend.isRuleEnabled()) {
			handle.setupCSRFInjector();
		}
		if (StringUtils.isNotNullAndNotEmpty(forceVerification)) {
			handle.forceEnableVerification();
		}
		return handle;
	}

	private HtmlLexerHandle(
		final Log log,
		final XssBackend xssBackend,
		final CsrfStpBackend csrfStpBackend,
		final TaintingService taintingService,
		final String charsetName,
		final boolean disableByteLexing,
		final boolean disableNonASCIILexing,
		final StringDataWrapperFactory stringDataWrapperFactory
	) {
		this.log = log;
		this.xssBackend = xssBackend;
		this.csrfStpBackend = csrfStpBackend;
		this.taintingService = taintingService;
		Charset charset;
		try {
			// A null or empty name, or one the JVM reports as unsupported, falls back to the
			// platform default charset used to decode byte output.
			charset = StringUtils.isNullOrEmpty(charsetName)? Charset.defaultCharset(): Charset.forName(charsetName);
		} catch(final UnsupportedCharsetException e) {
			charset = Charset.defaultCharset();
		}
		this.byteEncodingCharset = charset;
		this.disableByteLexing = disableByteLexing;
		this.disableNonASCIILexing = disableNonASCIILexing;
		this.stringDataWrapperFactory = stringDataWrapperFactory;
		init();
	}
	
	/**
	 * Resets per-response detection state and takes the taint sources from the XSS rule for the
	 * current request URI. TaintSource.DEFAULT_SOURCES is used when no rule is returned.
	 * headerSent and csrfInjector keep their values.
	 */
	final void init() {
		htmlLexer = null;
		identifierBuffer = null;
		httpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
		isHtmlLexingEnabled = true;
		final HttpXssRuleWrapper xssRule = xssBackend.getXssRuleForUriOrDefault(httpRequestURI);
		taintSources = xssRule == null? TaintSource.DEFAULT_SOURCES: xssRule.getTaintSources();
		isHtmlContentIdentified = false;
		syntaxMutation = null;
	}

	/**
	 * Marks detection as decided so that isLexerEnabled short-circuits to false, and drops the
	 * lexer and the buffer. Only init turns checking back on.
	 */
	final void disableVerification() {
		isHtmlLexingEnabled = false;
		isHtmlContentIdentified = true;
		htmlLexer = null;
		identifierBuffer = null;
		log.log(LogLevel.DEBUG, LOG_CATEGORY, "Disabled the HTML verifier");
	}

	/**
	 * Only the first byte array passed in is inspected, and it is read from index 0 regardless of
	 * the offset used for lexing.
	 */
	private void disableVerificationIfCompressed(final byte[] buf) {
		if (!this.headerSent) {
			this.headerSent = true;
			if (StreamUtils.isGZIPCompressed(buf)) {
				log.log(LogLevel.DEBUG, LogCategory.HTTP, "Disabled the HTML verifier. GZIP output was found.");
				this.disableVerification();
			}
		}
	}
	
	/**
	 * Skips HTML detection by creating the lexer at once. It does nothing if detection already
	 * reached a verdict, and if output is already being buffered, detection simply carries on.
	 */
	private final void forceEnableVerification() {
		if (!this.isHtmlLexingEnabled || this.isHtmlContentIdentified) {
			// Don't allow the HTML verifier to be re-enabled
			log.log(LogLevel.DEBUG, LogCategory.XSS, "Verification has been disabled but there was an attempt to re-enable it which was denied");
			return;
		}
		
		if (this.identifierBuffer != null) {
			return; // re-enabled while trying to identify HTML content
		}
		this.isHtmlContentIdentified = true;
		this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(this.log, 
				this.csrfInjector, this.httpRequestURI, 
				this.taintSources, this.xssBackend, this.stringDataWrapperFactory);
		this.identifierBuffer = null;
	}

	/**
	 * True while detection is still pending or a lexer exists; false after a not-HTML verdict or a
	 * call to disableVerification.
	 */
	private boolean isVerificationEnabled() {
		if (!this.isHtmlLexingEnabled) {
			return false;
		}
		if (this.htmlLexer != null) {
			return true;
		}
		if (!this.isHtmlContentIdentified) {
			return true;
		}
		return false;
	}

	// Buffers leading output until it can be decided whether the response is HTML.
	private synchronized boolean isLexerEnabled(final String buf, final int off, final int len) {
		if (this.isHtmlContentIdentified) {
			return this.htmlLexer != null;
		}
		
		final int id_start;
		final int id_end;
		final String id_data;
		int idbuflen = 0;
		
		// First chunk: it is scanned in place. A chunk holding only whitespace returns false and
		// is neither buffered nor lexed.
		if (this.identifierBuffer == null) {
			id_end = off + len;
			id_data = buf;
			id_start = this.skipWhitespace(buf, off, id_end);
			if (id_start == id_end) {
				return false; // not enough data to handle right now
			}
		} else {
			idbuflen = this.identifierBuffer.length();
			int _len = len;
			// Appends only enough to reach the cap: with 1000 characters buffered and a
			// 50-character chunk, just 24 are added. Detection then runs over the whole buffer.
			if (idbuflen + len > MAX_IDENTIFIER_BUFFER_SIZE) {
				_len = MAX_IDENTIFIER_BUFFER_SIZE - idbuflen;
			}
			this.identifierBuffer.append(buf, off, off + _len);
			
			id_data = this.identifierBuffer.toString();
			id_start = 0;
			id_end = id_data.length();
		}
		
		// isHtmlContent sets isHtmlContentIdentified both on an HTML match and on a not-HTML
		// verdict, so the flag is checked again below and the return value chooses between the
		// two.
		final boolean isHtmlContent = this.isHtmlContent(id_data, id_start, id_end);
		
		if (this.isHtmlContentIdentified) {
			if (isHtmlContent) {
				this.htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(this.log, 
					this.csrfInjector, this.httpRequestURI, 
					this.taintSources, this.xssBackend, this.stringDataWrapperFactory);
				
				// already identified. Now process cached data up until this point
				if (this.identifierBuffer == null) {
					return true;
				}
					
				// Only text buffered before this call is lexed here. The current chunk is lexed by
				// the caller once true is returned, so output reaches the lexer in order.
				final String chunk = this.identifierBuffer.substring(0, idbuflen);
				this.verifyString(chunk, 0, chunk.length());
				this.identifierBuffer = null;
				return true;
			} else {
				// not html, then don't process this...
				this.disableVerification();
				return false;
			}
		}
		
		// Still undecided: a first chunk is kept only if it is shorter than the cap, and a later
		// call that leaves the buffer full gives up on detection.
		if (this.identifierBuffer == null) {		
			if (len >= MAX_IDENTIFIER_BUFFER_SIZE) {
				// chunk too large to buffer for identification. disable lexing
				this.disableVerification();
				return false;
			}
			
			this.identifierBuffer = new StringBuilder(MAX_IDENTIFIER_BUFFER_SIZE);
			identifierBuffer.append(buf, off, off + len);
		} else {
			if (this.identifierBuffer.length() >= MAX_IDENTIFIER_BUFFER_SIZE) {
				// this buffer is already too big. disable lexing
				this.disableVerification();
			}
		}
		
		return false;
	}

	/**
	 * Looks past whitespace and any complete comments for <html or <!DOCTYPE html, ignoring case.
	 * Example: " <!-- x --> <!DOCTYPE html>" returns true, and "<!DOCTYPE svg" disables
	 * verification. "<!DOC" matches neither identifier and is shorter than nine characters, so it
	 * returns false and waits for more data.
	 */
	private boolean isHtmlContent(final String data, int pos, int max) {
		pos = this.skipWhitespace(data, pos, max);
		if (pos == max) {
			return false; // not enough data, yet.
		}
				
		if (data.charAt(pos) != '<') {
			// nail down that this is not HTML
			this.disableVerification();
			return false;
		}
		
		while (data.regionMatches(true, pos, "<!--", 0, HtmlCommentLexer.START_OF_COMMENT_LENGTH)) {
			final int comment_end = data.indexOf("-->", pos + HtmlCommentLexer.START_OF_COMMENT_LENGTH);
			if (comment_end < 0) {
				// need more data
				return false;
			}
			pos = this.skipWhitespace(data, comment_end + HtmlCommentLexer.END_OF_COMMENT_LENGTH, max);
			if (pos == max) {
				// need more data
				return false;
			}
		}
				
		if (data.regionMatches(true, pos, HTML_IDENTIFIER, 0, HTML_IDENTIFIER.length())) {
			this.isHtmlContentIdentified = true;
			return true;
		}

		if (data.regionMatches(true, pos, DOCTYPE_IDENTIFIER, 0, DOCTYPE_IDENTIFIER.length())) {
			pos = skipWhitespace(data, pos + DOCTYPE_IDENTIFIER.length(), max);
			if (pos == max) {
				return false;
			}
			
			if (data.regionMatches(true, pos, DOCTYPE_HTML_IDENTIFIER, 0, DOCTYPE_HTML_IDENTIFIER.length())) {
				this.isHtmlContentIdentified = true;
				return true;
			}
			if (pos + DOCTYPE_HTML_IDENTIFIER.length() <= max) {
				// doctype but no html declaration. stop processing...
				this.disableVerification();	
			}
			// otherwise need more data
			return false;
		}

		// Some other tag: once at least as many characters as <!DOCTYPE are available, the text
		// can no longer turn into either identifier, so the response is treated as not HTML.
		if (pos + DOCTYPE_IDENTIFIER.length() <= max) {
			this.disableVerification();
		}
		// otherwise need more data
		return false;
	}

	/**
	 * Returns the index of the first non-whitespace character in [off, len), or len when there is
	 * none; len here is an end index, not a count.
	 */
	private int skipWhitespace(final String buf, final int off, final int len) {
		int j;
		for(j = off; j < len; j++) {
			char c = buf.charAt(j);
			if (!Character.isWhitespace(c)) {
				break;
			}
		}
		return j;
	}
	
	/**
	 * Each call handles one chunk of output. The lexer gets the chunk plus the taint data the
	 * tainting service holds for this String, and the XSS backend turns the lexing result into the
	 * Result returned to the caller.
	 */
	private Result verifyString(final String buf, final int off, final int len) {
		if (!this.isVerificationEnabled()) {
			return Result.PASS;
		}
		if (!this.isLexerEnabled(buf, off, len)) {
			return Result.PASS;
		}
		// With non-ASCII lexing disabled, the first chunk holding any non-ASCII character ends
		// checking for the rest of the response.
		if (this.disableNonASCIILexing &&
				!StringUtils.isAllASCII(buf)) {
			log.log(LogLevel.DEBUG, LOG_CATEGORY, new Throwable("Skipped lexing of non-ascii string"));
			log.log(LogLevel.DEBUG, LOG_CATEGORY, buf);
			this.disableVerification();
			return Result.PASS;
		}
		try {
			if (this.syntaxMutation == null) {
				final Result lexingResult = this.htmlLexer.lex(buf, off, len, 
					this.taintingService.getTaintData(buf));
				return this.xssBackend.verify(this.httpRequestURI, lexingResult, buf, off, len);
			}
			return this.syntaxMutation;
		} catch (final XssException e) {
			// remember the result and stop lexing further output
			this.syntaxMutation = e.getResult();
			this.disableVerification();
			return this.syntaxMutation;
		} catch (final Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			this.disableVerification();
			return Result.PASS;
		}
	}

	private Result verifyChars(final char[] buf, final int off, final int len) {
		// The String comes from the tainting service, the same service verifyString later asks for
		// taint data on that string.
		final String s = this.taintingService.toTaintedString(buf, off, len);
		return this.verifyString(s, 0, s.length());
	}

	private Result verifyBytes(final byte[] buf, final int off, final int len) {
		final Charset byteEncodingCharset = this.byteEncodingCharset;
		this.disableVerificationIfCompressed(buf);
		if (this.disableByteLexing) {
			return Result.PASS;
		}
		final String s = new String(buf, off, len, byteEncodingCharset);
		this.log.log(LogLevel.DEBUG, LogCategory.XSS, "Verifying byte[] (" + byteEncodingCharset + "): " + s);
		return this.verifyString(s, 0, s.length());
	}
	
	private Result verifySequence(final CharSequence buf, final int start, final int end) {
		// verifyString takes a count, so the end index is converted: start 2 and end 7 give length
		// 5. The whole sequence is copied to a String first.
		return this.verifyString(buf.toString(), start, end - start);
	}
	
	/**
	 * Each single character is checked as its own one-character chunk. Across these overloads,
	 * null input returns Result.PASS without touching detection state.
	 */
	Result verify(final char ch) {
		return this.verifyChars(new char[]{ch}, 0, 1);
	}
	Result verify(final char[] buf) {
		if (buf != null) {
			return this.verifyChars(buf, 0, buf.length);
		}
		return Result.PASS;
	}
	Result verify(final char[] buf, final int off, final int len) {
		if (buf != null) {
			return this.verifyChars(buf, off, len);
		}
		return Result.PASS;
	}
	Result verify(final String s) {
		if (s != null) {
			return this.verifyString(s, 0, s.length());
		}
		return Result.PASS;
	}
	Result verify(final String s, final int off, final int len) {
		if (s != null) {
			return this.verifyString(s, off, len);
		}
		return Result.PASS;
	}
	Result verify(final byte[] buf) {
		if (!this.disableByteLexing &&
				buf != null) {
			return this.verifyBytes(buf, 0, buf.length);
		}
		return Result.PASS;
	}
	Result verify(final byte[] buf, final int off, final int len) {
		if (!this.disableByteLexing &&
				buf != null) {
			return this.verifyBytes(buf, off, len);
		}
		return Result.PASS;
	}
	Result verify(final CharSequence cs) {
		if (cs != null) {
			return this.verifySequence(cs, 0, cs.length());
		}
		return Result.PASS;
	}
	Result verify(final CharSequence cs, final int start, final int end) {
		if (cs != null) {
			return this.verifySequence(cs, start, end);
		}
		return Result.PASS;
	}
	
	/**
	 * Reads the GET and POST CSRF tokens and the request URL stored in the current thread's
	 * servlet event state. The casts expect those entries to be Strings or null.
	 */
	private void setupCSRFInjector()
	{
		final ThreadEvent e = ServletServiceEvent.getCurrentEvent();
		final String getToken = 
			(String)ServletServiceEvent.getCurrentStateValue(e, CSRFHttpMethod.GET.tokenKey());
		final String postToken = 
			(String)ServletServiceEvent.getCurrentStateValue(e, CSRFHttpMethod.POST.tokenKey());			
		final String req = 
			(String)ServletServiceEvent.getCurrentStateValue(e, "X-Oceanic-Request-URL");
		this.csrfInjector = new CSRFInjector(this.csrfStpBackend, getToken, postToken, req);
	}
	
} // class
