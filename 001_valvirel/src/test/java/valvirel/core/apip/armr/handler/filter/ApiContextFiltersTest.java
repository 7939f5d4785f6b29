package valvirel.core.apip.armr.handler.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;

/**
 * api(...) declarations read from ARMR text, as the api protect handlers filter by them.
 */
class ApiContextFiltersTest {

	@TempDir
	Path dir;

	@Test
	void apiFilterMatchesTheRoutesItNamesAndNoOthers() throws IOException {
		List<ApiContextFilter> filters = read(
				"api(\"/admin/*\", \"/api/*/orders\", \"/api/users\")", "api(any)", "");

		ApiContextFilter named = filters.get(0);
		for (String uri : List.of("/admin/users", "/admin/users/5", "/api/7/orders", "/api/7/orders/1", "/api/users", "/api/users/5"))
			assertTrue(named.accepts(uri), uri);
		for (String uri : List.of("/admin", "/administrator", "/api/7/items", "/api/7/ordersx", "/api/usersx", "/public", "/"))
			assertFalse(named.accepts(uri), uri);
		assertFalse(named.accepts(null), "outside of an http request");

		ApiContextFilter any = filters.get(1);
		assertTrue(any.accepts("/public"));
		assertFalse(any.accepts(null), "api(any) needs an http request");

		assertTrue(filters.get(2).accepts(null), "a rule without api(...) applies everywhere");
	}

	private List<ApiContextFilter> read(String... apiDeclarations) throws IOException {
		StringBuilder text = new StringBuilder("app(\"apip\"):\n requires(version: ARMR/2.12)\n");
		for (int i = 0; i < apiDeclarations.length; i++)
			text.append("dns(\"r").append(i).append("\"):\n lookup(\"evil.example\")\n ")
					.append(apiDeclarations[i]).append("\n protect()\nenddns\n");
		File file = Files.writeString(dir.resolve("apip.armr"), text.append("endapp\n")).toFile();

		List<ArmrApp> apps = new ArrayList<>(new ArmrSourceArmrAppReader(Collections.singletonList(new FileArmrSource(file))).readApps());
		assertEquals(1, apps.size());
		List<ApiContextFilter> filters = new ArrayList<>();
		for (ArmrRuleIterator rules = apps.get(0).getRuleIterator(); rules.hasNext() == ArmrBoolean.TRUE; )
			filters.add(ApiContextFilters.forFilter(((ArmrApiFilterRule) rules.next()).getApiFilter()));
		return filters;
	}
}
