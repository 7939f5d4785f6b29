/*
 * Collects a rule name, metadata and any number of rapid patch classes through chained calls, then
 * passes them with an app name supplied at build time to RapidPatchImpl.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.impl.rapidpatch.RapidPatchImpl;

import java.util.ArrayList;

public class RapidPatchBuilder implements ArmrRuleBuilder<RapidPatch> {

  private ArmrString ruleName;
  /**
   * Starts as whatever the metadata builder produces with no input, so a rule built without
   * addMetadata still gets a metadata object.
   */
  private ArmrMetadata metadata = new ArmrMetadataBuilder().createArmrObject();
  /**
   * Classes keep the order in which addRapidPatchClass was called, and duplicates are kept.
   */
  private final ArrayList<RapidPatchClass> rapidPatchClasses = new ArrayList<>(4);

  @Override
  public RapidPatch createArmrRule(ArmrString appName) {
    return new RapidPatchImpl(appName, ruleName, metadata, rapidPatchClasses);
  }

  @Override
  public RapidPatchBuilder addRuleName(ArmrString ruleName) {
    this.ruleName = ruleName;
    return this;
  }

  @Deprecated
  @Override
  public ArmrRuleBuilder<RapidPatch> addCode(ArmrCode code) {
    return this;
  }

  @Deprecated
  @Override
  public ArmrRuleBuilder<RapidPatch> addTargetOSList(ArmrList targetOSList) {
    return this;
  }

  @Override
  public RapidPatchBuilder addMetadata(ArmrMetadata metadata) {
    this.metadata = metadata;
    return this;
  }

  public RapidPatchBuilder addRapidPatchClass(RapidPatchClass rapidPatchClass) {
    rapidPatchClasses.add(rapidPatchClass);
    return this;
  }

}
