package renlera;

import org.junit.jupiter.api.Test;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;
import renlera.api.sql.ArmrSql;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.parser.FileArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renlera.java.ArmrPrimitives.newArmrConstant;
import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;

/**
 * The sample policy, one app with a rule of each type, read as the policy loader reads it.
 */
class ArmrPolicyReadTest {

	@Test
	void readsEveryRuleTypeWithItsValues() throws Exception {
		final File policy = new File(getClass().getResource("/renlera/all-rules.armr").toURI());
		final Collection<ArmrApp> apps = new ArmrSourceArmrAppReader(List.of(new FileArmrSource(policy))).readApps();

		assertEquals(1, apps.size());
		final ArmrApp app = apps.iterator().next();
		assertEquals("All rules", app.getAppName().toString());
		assertEquals("2.12", app.getRequiredVersion().toString());
		assertEquals("3", app.getAppVersion().toString());
		final Map<ArmrRuleType, ArmrRule> rules = new EnumMap<>(ArmrRuleType.class);
		for (ArmrRuleIterator it = app.getRuleIterator(); toJavaBoolean(it.hasNext()); ) {
			final ArmrRule rule = it.next();
			assertSame(app, rule.getApp());
			assertNotNull(rule.getMetadata(), rule.getRuleName().toString()); // the rule events read every rule's
			rules.put(rule.getRuleType(), rule);
		}
		assertEquals(ArmrRuleType.values().length, rules.size());

		final ArmrDns dns = (ArmrDns) rules.get(ArmrRuleType.DNS);
		assertEquals("Block lookups of evil.example", dns.getRuleName().toString());
		assertEquals("evil.example", dns.getLookupTarget().toString());
		assertSame(ArmrInput.HTTP, dns.getDataInputs().get(0));
		assertEquals(ArmrActionType.PROTECT, dns.getAction().getActionType());
		assertEquals("dns lookup blocked", dns.getAction().getLogMessage().toString());
		assertEquals(7, toJavaInt(dns.getAction().getSeverity()));
		assertEquals("[any]", dns.getTargetOSList().toString());

		final ArmrFileSystem fs = (ArmrFileSystem) rules.get(ArmrRuleType.FILESYSTEM);
		assertEquals(ArmrFileSystemOperation.READ, fs.getOperation());
		assertEquals("[\"/etc/*\", \"/root/*\"]", fs.getPaths().toString());
		assertEquals("[linux, aix]", fs.getTargetOSList().toString());
		assertEquals("[\"/admin/*\"]", fs.getApiFilter().getUrlPatterns().toString());
		assertTrue(!toJavaBoolean(fs.getAction().shouldLog()) && !toJavaBoolean(fs.onPathTraversalAbsolute()));

		final ArmrHttp http = (ArmrHttp) rules.get(ArmrRuleType.HTTP);
		assertEquals(ArmrHttpFeaturePattern.XSS, http.getSecurityFeature());
		assertEquals("[\"*\"]", http.getUriValues().toString());
		assertEquals("[policy: strict, exclude: [\"/app/static/*\"]]", http.getXssConfiguration().getConfigMap().toString());
		assertEquals("full", http.getAction().getStacktrace().toString());

		assertEquals("[\"libevil.so\", \"evil.dll\"]", ((ArmrLibrary) rules.get(ArmrRuleType.LIBRARY)).getLibraryList().toString());

		final ArmrMarshal marshal = (ArmrMarshal) rules.get(ArmrRuleType.MARSHAL);
		assertEquals(10, toJavaInt(marshal.getExternalXmlEntityConfig().getReferenceLimit()));
		assertEquals(1000, toJavaInt(marshal.getExternalXmlEntityConfig().getReferenceExpansionLimit()));
		assertTrue(!toJavaBoolean(marshal.onRemoteCodeExecution()) && !toJavaBoolean(marshal.onDenialOfService()));

		final ArmrPatch patch = (ArmrPatch) rules.get(ArmrRuleType.PATCH);
		assertEquals("com/example/Foo.bar(I)V", patch.getFunction().getFunctionName().toString());
		assertEquals("[\"ab12\"]", patch.getFunction().getChecksums().toString());
		assertEquals(ArmrPatchType.CALLSITE, patch.getLocation().getType());
		assertEquals("com/example/Baz.qux(Ljava/lang/String;)V", ArmrInterpreterUtils.findFirstArmrString(patch.getLocation().getTarget()).toString());
		assertEquals("[1, 3]", patch.getLocation().getOccurrences().toString());
		assertEquals("java", patch.getCode().getLanguage().toString());
		assertEquals("[\"java.util.List\"]", patch.getCode().getImports().toString());
		assertTrue(patch.getCode().getSourceCode().toString().contains(
				"if (frame != null) { System.out.println(\"end: code(x): endcod\"); }\n      }"));
		assertTrue(toJavaBoolean(patch.getMetadata().isLoggable(newArmrConstant("owner"))));

		final ArmrProcess process = (ArmrProcess) rules.get(ArmrRuleType.PROCESS);
		assertEquals("[\"/bin/sh\", \"*cmd.exe\"]", process.getProcessList().toString());
		assertEquals(List.of(ArmrInput.HTTP, ArmrInput.DATABASE), elements(process.getDataInputs()));
		assertEquals(ArmrActionType.ALLOW, process.getAction().getActionType());

		final RapidPatch rapidPatch = (RapidPatch) rules.get(ArmrRuleType.RAPIDPATCH);
		final RapidPatchClass patchedClass = (RapidPatchClass) rapidPatch.getClasses().get(0);
		assertEquals("com/example/Foo", patchedClass.getName().toString());
		assertEquals("yv66vgAAADQAAQAB", patchedClass.getBodyBase64().toString());

		final ArmrSanitization sanitization = (ArmrSanitization) rules.get(ArmrRuleType.SANITIZATION);
		assertEquals("[\"/forum/*\"]", sanitization.getUriPaths().toString());
		assertTrue(toJavaBoolean(sanitization.areUndeterminedValuesSafe()) && toJavaBoolean(sanitization.isUndeterminedValuesLoggingOn()));
		assertEquals("[\"id\"]", sanitization.getIgnore().getAttribute().toString());
		assertEquals("[\"<b>\"]", sanitization.getIgnore().getPayload().toString());

		final ArmrSocket socket = (ArmrSocket) rules.get(ArmrRuleType.SOCKET);
		assertEquals("accept", socket.getSocketOperation().getOperationName().toString());
		assertTrue(toJavaBoolean(socket.getSocketOperation().onServerSocket()));
		assertEquals(8, toJavaInt(socket.getSocketOperation().getTargetAddress(ArmrSocketType.SERVER).getCidr().getMaskLength()));
		assertEquals(10 << 24, toJavaInt(socket.getSocketOperation().getTargetAddress(ArmrSocketType.SERVER).getCidr().getIpAddress().getIp()));
		assertEquals(8080, toJavaInt(socket.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER)));
		assertEquals(8090, toJavaInt(socket.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER)));
		assertNull(socket.getSocketOperation().getTargetAddress(ArmrSocketType.CLIENT));
		assertEquals(ArmrActionAttribute.UPGRADE_TLS, ((ArmrActionWithAttribute) socket.getAction()).getAttribute());

		final ArmrSql sql = (ArmrSql) rules.get(ArmrRuleType.SQL);
		assertEquals("mysql", sql.getVendor().getName().toString());
		assertEquals("[\"ansiquotes\"]", sql.getVendor().getOptions().toString());
		assertTrue(toJavaBoolean(sql.getSqlInjectionType().onSuccessfulAttempt()) && toJavaBoolean(sql.getSqlInjectionType().shouldPermitQueryProvided()));
		assertEquals(List.of(ArmrInput.HTTP, ArmrInput.DESERIALIZATION), elements(sql.getDataInputs()));
		assertEquals(10, toJavaInt(sql.getAction().getSeverity()));
	}

	private static List<Object> elements(ArmrList list) {
		final List<Object> elements = new ArrayList<>();
		for (int i = 0; i < toJavaInt(list.size()); i++) elements.add(list.get(i));
		return elements;
	}
}
