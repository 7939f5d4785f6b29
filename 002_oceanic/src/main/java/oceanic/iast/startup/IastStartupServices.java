package oceanic.iast.startup;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import oceanic.configuration.SimpleAgentIdentity;
import oceanic.iast.events.EventUploader;
import oceanic.iast.events.IastEvents;
import oceanic.iast.events.IastFileEventLogger;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.startup.StartupServices;

public final class IastStartupServices extends StartupServices {

	private final IastEvents events;
	private final IastFileEventLogger fileEventLogger;
	private final EventUploader eventUploader;

	IastStartupServices(
			final Logger logger,
			final Instrumentation instrumentation,
			final AgentProperties agentProperties,
			final SimpleAgentIdentity agentIdentity,
			final SimplePrivilegedContext privilegedContext,
			final Map<String, String> manifest,
			final String agentJarFilename,
			final IastEvents events,
			final IastFileEventLogger fileEventLogger,
			final EventUploader eventUploader) {

		super(logger, instrumentation, agentProperties, agentIdentity,
		      privilegedContext, manifest, agentJarFilename);

		this.events = events;
		this.fileEventLogger = fileEventLogger;
		this.eventUploader = eventUploader;
	}

	public IastEvents getEvents() { return this.events; }

	public IastFileEventLogger getFileEventLogger() { return this.fileEventLogger; }

	public EventUploader getEventUploader() { return this.eventUploader; }
}
