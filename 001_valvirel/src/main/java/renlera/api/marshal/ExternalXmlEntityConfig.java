package renlera.api.marshal;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * {@code xxe(uri: ["http://example.com/a.dtd"], reference: {limit: 10, expansion-limit: 1000})}
 */
public interface ExternalXmlEntityConfig extends ArmrObject {

	ArmrList getUris();

	ArmrInteger getReferenceLimit();

	ArmrInteger getReferenceExpansionLimit();
}
