package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;

/**
 * The DNS rules of one lookup target: their specification while rules are added, the handler compiled from it once
 * the storage is activated.
 */
final class ApipDnsRuleWrapper {
    ApipHandlerSpecification<ArmrDns> specification;
    ApipOperationHandler<String> dnsHandler;
}
