package valvirel.core.apip.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;

/**
 * API discovery of a running Spring Boot application, joined as the agent joins it (RaspInitialization).
 */
class ApiDiscoveryTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({ ItemController.class, PingController.class })
	static class App {
	}

	@RestController
	@RequestMapping("/api")
	static class ItemController {
		@GetMapping(path = "/items/{id}", produces = "application/json", params = "view!=raw")
		public String item(@PathVariable("id") long id, @RequestParam(name = "q", required = false) String q,
				@RequestHeader("X-Token") String token) {
			return "{}";
		}

		@PostMapping(path = { "/items", "/items/bulk" }, consumes = "application/json", produces = "!text/plain",
				params = { "!draft", "mode=full" }, headers = { "X-Mode=bulk", "X-Trace" })
		public String create(@RequestBody List<String> items, @CookieValue("sid") String sid) {
			return "ok";
		}
	}

	@RestController
	static class PingController {
		@RequestMapping("/ping")
		public String ping() {
			return "pong";
		}
	}

	@Test
	void discoversTheRoutesOnceRequestedAndWritesThemToTheCallback() throws Exception {
		Request request = new Request();
		Callback callback = new Callback();
		AgentDiscoveryRequestAdapter requestAdapter = new AgentDiscoveryRequestAdapter(request);
		DiscoveryController.install(requestAdapter, new AgentDiscoveryStatusCallbackAdapter(callback, requestAdapter),
				SpringBootApplicationContextAccess.PROVIDER);

		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
				.properties("server.port=0", "server.address=127.0.0.1", "spring.main.banner-mode=off", "logging.level.root=warn").run()) {
			SpringBootApplicationContextAccess.setApplicationContext(context);
			assertNull(callback.endpoints, "no discovery before it is requested");

			request.nodeId = "node-1";
			request.change(true);
		} finally {
			SpringBootApplicationContextAccess.setApplicationContext(null);
		}

		Map<String, Map<String, Object>> endpoints = new TreeMap<>();
		for (String json : callback.endpoints) {
			@SuppressWarnings("unchecked")
			Map<String, Object> endpoint = (Map<String, Object>) new ObjectMapper().readValue(json, Map.class);
			assertEquals("node-1", endpoint.get("nodeId"));
			assertEquals(callback.started, endpoint.get("discoveryTimestamp"));
			if (!"/error".equals(endpoint.get("path"))) endpoints.put(endpoint.get("method") + " " + endpoint.get("path"), endpoint);
		}
		assertEquals(Set.of("GET /api/items/{id}", "POST /api/items", "POST /api/items/bulk", "* /ping"), endpoints.keySet());

		Map<String, Object> item = endpoints.get("GET /api/items/{id}");
		assertEquals("ItemController", get(item, "controllerMethod", "controller"));
		assertEquals("valvirel/core/apip/integration/ApiDiscoveryTest$ItemController.item(JLjava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
				get(item, "controllerMethod", "methodDescriptor"));
		assertEquals("[long requestPath id, requestParameter q, header X-Token]", parameters(item));
		assertEquals("[application/json]", get(item, "routing", "produces").toString());
		assertEquals("[view!=raw]", get(item, "routing", "params").toString());
		assertNull(get(item, "routing", "consumes"));

		Map<String, Object> create = endpoints.get("POST /api/items");
		assertEquals("[java.util.List<java.lang.String> requestBody null, cookie sid]", parameters(create));
		assertEquals("[application/json]", get(create, "routing", "consumes").toString());
		assertEquals("[!text/plain]", get(create, "routing", "produces").toString());
		assertEquals("[!(draft,draft.x,draft.y), X-Mode=bulk, X-Trace, mode=full]", sorted(create, "params", "headers"));
		assertEquals(false, get(create, "routing", "additionalRouting"));
		assertEquals(null, get(endpoints.get("* /ping"), "routing", "params"));
	}

	@Test
	void anApplicationWithoutWebMvcFailsTheDiscovery() {
		Request request = new Request();
		Callback callback = new Callback();
		AgentDiscoveryRequestAdapter requestAdapter = new AgentDiscoveryRequestAdapter(request);
		request.nodeId = "node-1";

		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
				.web(WebApplicationType.NONE).properties("spring.main.banner-mode=off", "logging.level.root=warn").run()) {
			DiscoveryController.install(requestAdapter, new AgentDiscoveryStatusCallbackAdapter(callback, requestAdapter),
					new ApplicationContextProviderOf(context));
			request.change(true);
		}

		assertNull(callback.endpoints);
		assertTrue(callback.failure.getClass().getName().endsWith("NoSuchBeanDefinitionException"), callback.failure.toString());
	}

	private static Object get(Map<String, Object> endpoint, String object, String key) {
		@SuppressWarnings("unchecked")
		Map<String, Object> inner = (Map<String, Object>) endpoint.get(object);
		return inner.get(key);
	}

	private static String parameters(Map<String, Object> endpoint) {
		List<String> result = new ArrayList<>();
		for (Object o : (List<?>) endpoint.get("parameters")) {
			Map<?, ?> p = (Map<?, ?>) o;
			String type = String.valueOf(p.get("type"));
			result.add((type.startsWith("class ") ? "" : type + " ") + p.get("location") + " " + p.get("name"));
		}
		return result.toString();
	}

	private static String sorted(Map<String, Object> endpoint, String... keys) {
		Set<String> result = new TreeSet<>();
		for (String key : keys) {
			for (Object predicate : (List<?>) get(endpoint, "routing", key)) {
				String text = predicate.toString();
				if (text.startsWith("!(")) text = "!(" + String.join(",", new TreeSet<>(List.of(text.substring(2, text.length() - 1).split(",")))) + ")";
				result.add(text);
			}
		}
		return result.toString();
	}

	private static final class Request implements ApiDiscoveryRequestStatus {
		private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
		private volatile boolean shouldDiscover;
		volatile String nodeId;

		void change(boolean shouldDiscover) {
			this.shouldDiscover = shouldDiscover;
			for (Runnable listener : listeners) listener.run();
		}

		@Override
		public boolean shouldDiscover() {
			return shouldDiscover;
		}

		@Override
		public String getNodeId() {
			return nodeId;
		}

		@Override
		public void addChangeListener(Runnable callback) {
			listeners.add(callback);
		}
	}

	private static final class Callback implements ApiDiscoveryCallback {
		Long started;
		Collection<String> endpoints;
		Throwable failure;

		@Override
		public void discoveryStarted(long discoveryTimestamp) {
			started = discoveryTimestamp;
		}

		@Override
		public void discoveryCompleted(Collection<String> discoveredEndpoints) {
			endpoints = discoveredEndpoints;
		}

		@Override
		public void discoveryFailed(Throwable t) {
			failure = t;
		}
	}

	private static final class ApplicationContextProviderOf implements valvirel.core.apip.spring.boot.discovery.ApplicationContextProvider {
		private final Object context;

		ApplicationContextProviderOf(Object context) {
			this.context = context;
		}

		@Override
		public Object getApplicationContext() {
			return context;
		}

		@Override
		public void addListener(Runnable runnable) {
		}
	}
}
