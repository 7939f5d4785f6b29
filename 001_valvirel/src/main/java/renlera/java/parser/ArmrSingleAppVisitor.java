/*
 * Walks the parse tree of one app and turns it into an ArmrApp. App-level parameters and app
 * declarations go to an app validator, which yields the app builder. Each rule declaration is then
 * flattened into a fresh symbol table that maps declaration names to parameter lists. That table
 * goes to a rule validator chosen by the app's required language version. Validated rules are
 * built with the app name, rules with a repeated name are rejected, and any rule failure is
 * rethrown as an app failure. Literal nodes become Armr primitives, and dictionaries become lists
 * of named values.
 */
package renlera.java.parser;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.grammar.ArmrBaseVisitor;
import renlera.api.grammar.ArmrParser;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.java.InvalidArmrAppException;
import renlera.java.builder.ArmrAppBuilder;
import renlera.java.builder.ArmrRuleBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static renlera.api.constants.ArmrGeneralConstants.SOURCE_CODE_KEY;
import static renlera.impl.factory.ArmrAppValidatorFactory.createAppValidator;
import static renlera.impl.factory.ArmrRuleValidatorFactory.createRuleValidator;
import static renlera.java.ArmrPrimitives.newArmrConstant;
import static renlera.java.ArmrPrimitives.newArmrFloat;
import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrList;
import static renlera.java.ArmrPrimitives.newArmrNamedValue;
import static renlera.java.ArmrPrimitives.newArmrString;

public class ArmrSingleAppVisitor extends ArmrBaseVisitor<ArmrApp> {

  /**
   * Shared between visitArmrRuleDeclaration, which rebuilds it, and createRuleValidator, which
   * reads it, so for each rule the visit must come before the validator is created.
   */
  private ArmrSymbolTable<String, ArmrList> symbolTable;

  @Override
  public ArmrApp visitApp(final ArmrParser.AppContext ctx){
    final ArmrAppBuilder armrAppBuilder = createArmrAppBuilder(ctx);
    final List<ArmrRule> rules = new ArrayList<>();

    for (final ArmrParser.RuleDeclarationContext ruleDeclarationContext : ctx.ruleDeclaration()) {
      visitArmrRuleDeclaration(ruleDeclarationContext);
      Validatable<? extends ArmrRuleBuilder, InvalidArmrRuleException> validatable =
          createRuleValidator(armrAppBuilder.getRequiredLanguageVersion(), symbolTable);
      // A null validator makes the loop skip the rule without error, so the rule never counts
      // toward the rules list.
      if(validatable == null) {
        continue;
      }
      try {
        ArmrRule rule = validatable.validate().createArmrRule(armrAppBuilder.getAppName());
        // The check is a linear scan over rules already built, using ArmrString equality on their
        // names.
        if(containsRuleWithSameName(rules, rule.getRuleName())) {
          throw new InvalidArmrRuleException("duplicate rule name within the same app. Offending rule name \"" +
              rule.getRuleName() + "\"");
        }
        rules.add(rule);
      } catch (InvalidArmrRuleException iare) {
        throw new InvalidArmrAppException(iare.getMessage(), iare);
      }
    }

    // This also fires when every rule was skipped for lack of a validator, not only when the app
    // declares none.
    if (rules.isEmpty()) {
      throw new InvalidArmrAppException("app \"" + armrAppBuilder.getAppName() +
          "\" does not contain any valid rules");
    }

    armrAppBuilder.addRules(rules.toArray(new ArmrRule[0]));
    return armrAppBuilder.createArmrObject();
  }

  private ArmrList visitArmrParameterListDeclaration(final ArmrParser.ParameterListDeclarationContext ctx) {
    return visitArmrParameterList(ctx.parameterList());
  }

  private ArmrList visitArmrParameterList(final ArmrParser.ParameterListContext ctx) {
    // A declaration with nothing inside the brackets has no parameterList node and yields the
    // shared empty list.
    if(ctx == null) {
      return ArmrList.EMPTY;
    }

    final List<ArmrObject> params = new ArrayList<>();
    for(final ArmrParser.ParameterContext parameterContext : ctx.parameter()) {
      params.add(visitArmrParameter(parameterContext));
    }
    return newArmrList(params.toArray(new ArmrObject[0]));
  }

  private ArmrObject visitArmrParameter(final ArmrParser.ParameterContext ctx) {
    if(ctx == null) {
      return null;
    }

    // Alternatives are tried in a fixed order: dictionary, single named value, list, and finally a
    // plain value.
    if(ctx.dictionary() != null) {
      return visitArmrDictionary(ctx.dictionary());
    }

    if(ctx.dictionaryNVP() != null) {
      return visitArmrDictionaryNVP(ctx.dictionaryNVP());
    }

    if(ctx.list() != null) {
      return visitArmrList(ctx.list());
    }

    return visitArmrValue(ctx.value());
  }

  /**
   * Returns null when ctx is null or when no alternative matches, including boolean text equal to
   * neither ArmrBoolean constant.
   */
  private ArmrObject visitArmrValue(final ArmrParser.ValueContext ctx) {
    if(ctx != null) {

      // constants
      if(ctx.constant() != null) {
        return newArmrConstant(ctx.constant().getText());
      }

      // numbers
      if(ctx.FLOAT() != null) {
        // Parsing uses the raw token text, so an integer literal outside int range, such as
        // 3000000000, throws NumberFormatException from Integer.parseInt.
        return newArmrFloat(Float.parseFloat(ctx.FLOAT().toString()));
      }

      if(ctx.INTEGER() != null) {
        return newArmrInteger(Integer.parseInt(ctx.INTEGER().toString()));
      }

      if(ctx.QUOTED_STRING() != null) {
        // Example: the token "a\"b\\c" loses its outer quotes to give a\"b\\c, then \" becomes "
        // and \\ becomes \, giving a"b\c.
        String quotedString = ctx.QUOTED_STRING().toString();
        // remove first and last quote characters and unescape the remainder
        return newArmrString(
            quotedString.
                substring(1, quotedString.length() - 1).
                replace("\\\"", "\"").
                replace("\\\\", "\\")
        );
      }

      if(ctx.BOOLEAN() != null) {
        // Matching is by exact text against the constants' toString values.
        if(ArmrBoolean.TRUE.toString().equals(ctx.BOOLEAN().toString())) {
          return ArmrBoolean.TRUE;
        } else if(ArmrBoolean.FALSE.toString().equals(ctx.BOOLEAN().toString())) {
          return ArmrBoolean.FALSE;
        }
      }
    }
    return null;
  }

  private Map<String, ArmrList> visitArmrAppDeclaration(final List<ArmrParser.AppDeclarationContext> contexts) {
    // Returns an immutable empty map when there are no declarations, otherwise a fresh HashMap.
    if(contexts.isEmpty()) {
      return Collections.emptyMap();
    }

    final HashMap<String, ArmrList> appDeclarations = new HashMap<>();
    for(final ArmrParser.AppDeclarationContext ctx : contexts) {
      // Keys are declaration identifiers, so a repeated identifier keeps only its last parameter
      // list.
      appDeclarations.put(ctx.IDENTIFIER().getText(),
          visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
    }
    return appDeclarations;
  }

  private void visitArmrRuleDeclaration(final ArmrParser.RuleDeclarationContext ctx) {
    // reset the symbol table for each rule
    symbolTable = new ArmrSymbolTable<>();
    // The rule's start name is the first key stored; getArmrRuleName later takes whichever key the
    // table iterates first.
    symbolTable.put(ctx.startName.getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));

    for(ArmrParser.NestedRuleDeclarationContext nestedRuleDeclarationContext : ctx.nestedRuleDeclaration()) {
      visitArmrNestedRuleDeclaration(nestedRuleDeclarationContext);
    }

    if(ctx.sourceCodeDeclaration() != null) {
      visitArmrSourceCodeDeclaration(ctx.sourceCodeDeclaration());
    }

    if(ctx.rapidPatchClassDeclaration() != null) {
      visitRapidClassPatchDeclarations(ctx.rapidPatchClassDeclaration());
    }
  }

  private void visitArmrNestedRuleDeclaration(final ArmrParser.NestedRuleDeclarationContext ctx) {
    // Stores the empty list directly when the nested declaration has no parameters.
    if(ctx.parameterListDeclaration().parameterList() == null) {
      symbolTable.put(ctx.IDENTIFIER().getText(), ArmrList.EMPTY);
    } else {
      symbolTable.put(ctx.IDENTIFIER().getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
    }
  }

  /**
   * Same dispatch as visitArmrParameter except that a bare named value is not an option here.
   */
  private ArmrObject visitArmrExpression(final ArmrParser.ExpressionContext ctx) {
    if(ctx == null) {
      return null;
    }

    if(ctx.dictionary() != null) {
      return visitArmrDictionary(ctx.dictionary());
    }

    if(ctx.list() != null) {
      return visitArmrList(ctx.list());
    }

    return visitArmrValue(ctx.value());
  }

  private ArmrList visitArmrList(final ArmrParser.ListContext ctx) {
    return visitArmrExpressionList(ctx.expressionList());
  }

  private ArmrList visitArmrExpressionList(final ArmrParser.ExpressionListContext ctx) {
    if(ctx == null) {
      return ArmrList.EMPTY;
    }

    final List<ArmrObject> expressions = new ArrayList<>();
    for(final ArmrParser.ExpressionContext expressionContext : ctx.expression()) {
      expressions.add(visitArmrExpression(expressionContext));
    }
    return newArmrList(expressions.toArray(new ArmrObject[0]));
  }

  private ArmrNamedValue visitArmrDictionaryNVP(final ArmrParser.DictionaryNVPContext ctx) {
    return newArmrNamedValue(visitArmrNvpName(ctx.nvpName()), visitArmrNvpValue(ctx.nvpValue()));
  }

  private ArmrConstant visitArmrNvpName(final ArmrParser.NvpNameContext ctx) {
    return newArmrConstant(ctx.IDENTIFIER().getText());
  }

  private ArmrObject visitArmrNvpValue(final ArmrParser.NvpValueContext ctx) {
    return visitArmrExpression(ctx.expression());
  }

  private ArmrList visitArmrDictionary(final ArmrParser.DictionaryContext ctx) {
    return visitArmrDictionaryNVPList(ctx.dictionaryNVPList());
  }

  /**
   * Each pair's value may itself be a list or dictionary, so dictionaries nest through
   * visitArmrExpression.
   */
  private ArmrList visitArmrDictionaryNVPList(final ArmrParser.DictionaryNVPListContext ctx) {
    final List<ArmrNamedValue> nvps = new ArrayList<>();
    for(final ArmrParser.DictionaryNVPContext dictionaryNVPContext : ctx.dictionaryNVP()) {
      nvps.add(visitArmrDictionaryNVP(dictionaryNVPContext));
    }

    return newArmrList(nvps.toArray(new ArmrNamedValue[0]));
  }

  private void visitArmrSourceCodeDeclaration(final ArmrParser.SourceCodeDeclarationContext ctx) {
    // Two entries: the CODE token text maps to its parameters, and SOURCE_CODE_KEY maps to a
    // one-element list holding the source text as one string.
    symbolTable.put(ctx.CODE().getText(), visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
    symbolTable.put(SOURCE_CODE_KEY.toString(),
        newArmrList(newArmrString(ctx.sourceCode().getText())));
  }

  private void visitRapidClassPatchDeclarations(final List<ArmrParser.RapidPatchClassDeclarationContext> ctxs) {
    // With no class declarations, no "classes" key is added, so a validator sees the key only when
    // at least one class exists.
    if(ctxs.isEmpty()) {
      return;
    }

    final List<ArmrList> rapidPatchClasses = new ArrayList<>();
    for(ArmrParser.RapidPatchClassDeclarationContext ctx : ctxs) {
      // Each class becomes a two-element list: its parameter list first, then its body text as one
      // string.
      final ArmrList rapidPatchClass = tuple(visitArmrParameterListDeclaration(ctx.parameterListDeclaration()),
          newArmrString(ctx.rapidPatchClassBody().getText()));
      rapidPatchClasses.add(rapidPatchClass);
    }

    symbolTable.put("classes", newArmrList(rapidPatchClasses.toArray(new ArmrList[0])));
  }

  private static ArmrList tuple(final ArmrObject first, final ArmrObject last) {
    return newArmrList(first, last);
  }

  public static ArmrConstant getArmrRuleName(final Map<String, ArmrList> symbolTable) {
    // The key is lowercased, and an empty map makes next() throw NoSuchElementException.
    return newArmrConstant(symbolTable.keySet().iterator().next().toLowerCase());
  }

  private static boolean containsRuleWithSameName(final List<ArmrRule> rulesList, final ArmrString ruleName) {
    for(ArmrRule rule : rulesList) {
      if(rule.getRuleName().equals(ruleName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The app's own parameters and its named declarations are both parsed before validation.
   */
  private ArmrAppBuilder createArmrAppBuilder(final ArmrParser.AppContext ctx) throws InvalidArmrAppException {
    final ArmrList appValueList = visitArmrParameterListDeclaration(ctx.parameterListDeclaration());
    final Map<String, ArmrList> appDeclarations = visitArmrAppDeclaration(ctx.appDeclaration());

    // The cast relies on the app validator returning an ArmrAppBuilder; any other type fails here
    // with ClassCastException.
    return (ArmrAppBuilder) createAppValidator(appValueList, appDeclarations).validate();
  }

}
