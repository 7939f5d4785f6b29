/*
 * Lists the security features a rule can belong to, each with a lowercase label for CEF-formatted
 * output. fromArmrRule picks the feature from the rule type. For HTTP, marshal, filesystem and
 * socket rules it also casts to the concrete rule class and reads its fields. Combinations with no
 * matching feature reach the self-test check at the end and then produce null, so callers must
 * allow a null result.
 */
package valvirel.core.armr;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;

import valvirel.core.logging.BuiltInSelfTest;

public enum ArmrSecurityFeature {
	ARMR_PATCH(ArmrRuleType.PATCH, "patch"),
	RAPID_PATCH(ArmrRuleType.RAPIDPATCH, "rapid patch"),
	DNS_LOOKUP(ArmrRuleType.DNS, "dns"),
	FILESYSTEM_READ(ArmrRuleType.FILESYSTEM, "filesystem read"),
	FILESYSTEM_WRITE(ArmrRuleType.FILESYSTEM, "filesystem write"),
	FILESYSTEM_PATH_TRAVERSAL(ArmrRuleType.FILESYSTEM, "filesystem path traversal"),
	HTTP_SESSION_FIXATION(ArmrRuleType.HTTP, "session fixation"),
	HTTP_CSRF_SAME_ORIGIN(ArmrRuleType.HTTP, "http csrf same origin"),
	HTTP_CSRF_STP(ArmrRuleType.HTTP, "http csrf stp"),
	HTTP_HEADER(ArmrRuleType.HTTP, "http set header"),
	HTTP_INPUT_VALIDATION(ArmrRuleType.HTTP, "http input validation"),
	HTTP_INJECTION_PROTECTION_HEADERS(ArmrRuleType.HTTP, "http injection protection headers"),
	HTTP_INJECTION_PROTECTION_COOKIES(ArmrRuleType.HTTP, "http injection protection cookies"),
	HTTP_REDIRECT(ArmrRuleType.HTTP, "http open redirect"),
	HTTP_XSS(ArmrRuleType.HTTP, "http html xss"),
	MARSHAL_JAVA_SYSTEM(ArmrRuleType.MARSHAL, "marshal java deserialization system hardening"),
	MARSHAL_JAVA_DOS(ArmrRuleType.MARSHAL, "marshal java deserialization deny of service protection"),
	MARSHAL_EXTERNAL_XML_ENTITY(ArmrRuleType.MARSHAL, "marshal external xml entity protection"),
	NATIVE_LIBRARY(ArmrRuleType.LIBRARY, "library"),
	PROCESS_EXEC(ArmrRuleType.PROCESS, "process"),
	SANITIZATION_DATAINPUT(ArmrRuleType.SANITIZATION, "sanitization datainput"),
	SOCKET_ACCEPT(ArmrRuleType.SOCKET, "socket accept"),
	SOCKET_BIND(ArmrRuleType.SOCKET, "socket bind"),
	SOCKET_CONNECT(ArmrRuleType.SOCKET, "socket connect"),
	SOCKET_SERVERBIND(ArmrRuleType.SOCKET, "socket serverbind"),
	SOCKET_TCPTOSSL(ArmrRuleType.SOCKET, "socket tcptossl"),
	SOCKET_TLSUPGRADE(ArmrRuleType.SOCKET, "socket tlsupgrade"),
	SQL_INJECTION(ArmrRuleType.SQL, "sql injection"),
	;

	/**
	 * The label returned by getCefSecurityFeatureLabel.
	 */
	private final String cefSecurityFeatureLabel;

	ArmrSecurityFeature(ArmrRuleType ruleType, String cefSecurityFeatureLabel) {
		this.cefSecurityFeatureLabel = cefSecurityFeatureLabel;
	}

	/**
	 * Rule types with a single feature map directly. The others break out of the switch when no
	 * sub-case matches, for example a CSRF rule whose algorithm is neither known key.
	 */
	public static ArmrSecurityFeature fromArmrRule(ArmrRule armrRule) {
		switch (armrRule.getRuleType()) {
			case PATCH:
				return ARMR_PATCH;

			case RAPIDPATCH:
				return RAPID_PATCH;

			case HTTP:
				// The cast relies on HTTP-typed rules being ArmrHttp instances; a mismatch throws
				// ClassCastException.
				ArmrHttp httpRule = (ArmrHttp) armrRule;
				switch (httpRule.getSecurityFeature()) {
					case INPUT_VALIDATION:
						return HTTP_INPUT_VALIDATION;

					case XSS:
						return HTTP_XSS;

					case CSRF:
						// The algorithm is compared with equals against the two known keys; any
						// other algorithm breaks out.
						ArmrConstant csrfAlgotrithm = httpRule.getCsrfConfiguration().getAlgorithm();
						if (csrfAlgotrithm.equals(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY)) {
							return HTTP_CSRF_STP;
						} else if (csrfAlgotrithm.equals(ArmrHttpConstants.SAME_ORIGIN_KEY)) {
							return HTTP_CSRF_SAME_ORIGIN;
						}
						break;

					case SET_HEADERS:
						return HTTP_HEADER;

					case SESSION_FIXATION:
						return HTTP_SESSION_FIXATION;

					case RESPONSE_HEADER_INJECTION:
						ArmrHttpInjectionType injectionType = httpRule.getInjectionType();
						if (ArmrHttpInjectionType.HEADERS == injectionType) {
							return HTTP_INJECTION_PROTECTION_HEADERS;

						} else if (ArmrHttpInjectionType.COOKIES == injectionType) {
							return HTTP_INJECTION_PROTECTION_COOKIES;
						}
						break;

					case OPEN_REDIRECT:
						return HTTP_REDIRECT;

					default:
						break;
				}
				break;

			case MARSHAL:
				ArmrMarshal marshalRule = (ArmrMarshal) armrRule;
				// Order matters here. A marshal rule flagged for both denial of service and remote
				// code execution reports MARSHAL_JAVA_DOS, and the XML entity config is consulted
				// only when neither flag is TRUE.
				if (marshalRule.onDenialOfService() == TRUE) {
					return MARSHAL_JAVA_DOS;

				} else if (marshalRule.onRemoteCodeExecution() == TRUE) {
					return MARSHAL_JAVA_SYSTEM;

				} else if (marshalRule.getExternalXmlEntityConfig() != null) {
					return MARSHAL_EXTERNAL_XML_ENTITY;
				}
				break;

			case FILESYSTEM:
				ArmrFileSystem fileSystemRule = (ArmrFileSystem) armrRule;
				// Path traversal, absolute or relative, outranks the operation, so a READ rule
				// with traversal enabled maps to FILESYSTEM_PATH_TRAVERSAL.
				if (fileSystemRule.onPathTraversalAbsolute() == TRUE || fileSystemRule.onPathTraversalRelative() == TRUE) {
					return FILESYSTEM_PATH_TRAVERSAL;

				} else if (fileSystemRule.getOperation() == ArmrFileSystemOperation.READ) {
					return FILESYSTEM_READ;

				} else if (fileSystemRule.getOperation() == ArmrFileSystemOperation.WRITE) {
					return FILESYSTEM_WRITE;
				}
				break;

			case SANITIZATION:
				return SANITIZATION_DATAINPUT;

			case SQL:
				return SQL_INJECTION;

			case DNS:
				return DNS_LOOKUP;

			case LIBRARY:
				return NATIVE_LIBRARY;

			case PROCESS:
				return PROCESS_EXEC;

			case SOCKET:
				ArmrSocket socketRule = (ArmrSocket)armrRule;
				ArmrSocketOperation operation = socketRule.getSocketOperation();
				// The socket operation name selects the accept, bind or connect branch; any other
				// name breaks out.
				if (ArmrSocketConstants.ACCEPT_KEY.equals(operation.getOperationName())) {
					// A plain accept action is SOCKET_ACCEPT. An action with an attribute maps
					// only when it targets the connection with SECURE or UPGRADE_TLS; otherwise it
					// falls through to the final check.
					if (!(socketRule.getAction() instanceof ArmrActionWithAttribute)) { // action without attribute
						return SOCKET_ACCEPT;

					} else {
						ArmrActionWithAttribute action = (ArmrActionWithAttribute)socketRule.getAction();
						if (ArmrActionTarget.CONNECTION.equals(action.getTarget())) {
							ArmrActionAttribute actionValue = action.getAttribute();
							if (ArmrActionAttribute.SECURE.equals(actionValue)) {
								return SOCKET_TCPTOSSL;
							} else if (ArmrActionAttribute.UPGRADE_TLS.equals(actionValue)) {
								return SOCKET_TLSUPGRADE;
							}
						}
					}
				} else if (ArmrSocketConstants.BIND_KEY.equals(operation.getOperationName())) {
					// The client socket is checked first, so an operation flagged for both client
					// and server reports SOCKET_BIND.
					if (operation.onClientSocket() == TRUE) {
						return SOCKET_BIND;

					} else if (operation.onServerSocket() == TRUE) {
						return SOCKET_SERVERBIND;
					}
				} else if (ArmrSocketConstants.CONNECT_KEY.equals(operation.getOperationName())) {
					return SOCKET_CONNECT;
				}
				break;
		}

		// Reached by every unmatched combination, including rule types absent from the switch; if
		// this check returns, the result is null.
		BuiltInSelfTest.ARMR.failIfEnabled("rule with unknown security feature");
		return null;
	}

	public String getCefSecurityFeatureLabel() {
		return cefSecurityFeatureLabel;
	}
}
