package valvirel.core.agent;

import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.patch.cg.RapidPatchApplicator;

/**
 * The backends that hold the rules of each ARMR rule type, made once at start-up and shared by the trampolines
 * and the rule loader.
 */
final class RuleBackends {
    final DeserialBackend deserialBackend;
    final DNSLookupBackend dnsBackend;
    final FileProtectionBackend fileProtectionBackend;
    final HttpRuleBackend httpRuleBackend;
    final ProcessRuleBackend processRuleBackend;
    final SanitizationBackend sanitizationBackend;
    final SocketRuleBackend socketBackend;
    final SqlBackend sqlBackend;
    final RapidPatchApplicator rapidPatchBackend;

    RuleBackends(DeserialBackend deserialBackend, DNSLookupBackend dnsBackend,
            FileProtectionBackend fileProtectionBackend, HttpRuleBackend httpRuleBackend,
            ProcessRuleBackend processRuleBackend, SanitizationBackend sanitizationBackend,
            SocketRuleBackend socketBackend, SqlBackend sqlBackend, RapidPatchApplicator rapidPatchBackend) {
        this.deserialBackend = deserialBackend;
        this.dnsBackend = dnsBackend;
        this.fileProtectionBackend = fileProtectionBackend;
        this.httpRuleBackend = httpRuleBackend;
        this.processRuleBackend = processRuleBackend;
        this.sanitizationBackend = sanitizationBackend;
        this.socketBackend = socketBackend;
        this.sqlBackend = sqlBackend;
        this.rapidPatchBackend = rapidPatchBackend;
    }
}
