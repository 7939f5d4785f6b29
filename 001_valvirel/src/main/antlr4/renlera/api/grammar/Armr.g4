/*
 * ARMR: the rule language of the agent's policy files.
 *
 *   app("name"):
 *     requires(version: ARMR/2.12)
 *     sql("rule name"):
 *       vendor(mysql)
 *       protect(message: "", severity: 7)
 *     endsql
 *     patch("rule name"):
 *       function("com/example/Foo.bar()V")
 *       entry()
 *       code(language: java):
 *         public void doFilter(JavaFrame frame) { }
 *       endcode
 *     endpatch
 *   endapp
 *
 * A rule ends with "end" followed by its own name. The text of a code block and of a rapid patch class is kept
 * exactly as written: after the colon of their declaration the lexer reads raw text up to endcode/endclass, which
 * therefore cannot stand as a whole word inside it.
 * Comments run from # to the end of the line.
 */
grammar Armr;

// the raw text of a code block or rapid patch class, made by the lexer's nextToken()
tokens { RAW_TEXT }

@lexer::members {
  private int parenDepth;
  private String rawEnd;
  private boolean rawNext;

  // after "code(...):" or "class(...):" the next token is the raw text up to the closing keyword
  private void colon() {
    if (rawEnd != null && parenDepth == 0) {
      rawNext = true;
    }
  }

  @Override
  public Token nextToken() {
    if (!rawNext) {
      return super.nextToken();
    }
    rawNext = false;
    final int start = _input.index();
    final int line = getLine();
    final int column = getCharPositionInLine();
    while (_input.LA(1) != IntStream.EOF && !atRawEnd()) {
      getInterpreter().consume(_input);
    }
    rawEnd = null;
    if (_input.index() == start) {
      return super.nextToken();
    }
    final Token raw = _factory.create(_tokenFactorySourcePair, ArmrParser.RAW_TEXT, null, DEFAULT_TOKEN_CHANNEL,
        start, _input.index() - 1, line, column);
    emit(raw);
    return raw;
  }

  private boolean atRawEnd() {
    if (Character.isJavaIdentifierPart(_input.LA(-1))) {
      return false;
    }
    for (int i = 0; i < rawEnd.length(); i++) {
      if (_input.LA(i + 1) != rawEnd.charAt(i)) {
        return false;
      }
    }
    return !Character.isJavaIdentifierPart(_input.LA(rawEnd.length() + 1));
  }
}

// a policy file: any number of apps (an empty file holds none)
apps
  : app* EOF
  ;

app
  : APP parameterListDeclaration ':' appDeclaration* ruleDeclaration* ENDAPP
  ;

appDeclaration
  : IDENTIFIER parameterListDeclaration
  ;

ruleDeclaration
  : startName=IDENTIFIER parameterListDeclaration ':'
    nestedRuleDeclaration*
    sourceCodeDeclaration?
    rapidPatchClassDeclaration*
    endName=IDENTIFIER {$endName.text.equals("end" + $startName.text)}? <fail={"expected end" + $startName.text}>
  ;

nestedRuleDeclaration
  : IDENTIFIER parameterListDeclaration
  ;

sourceCodeDeclaration
  : CODE parameterListDeclaration ':' sourceCode ENDCODE
  ;

sourceCode
  : RAW_TEXT?
  ;

rapidPatchClassDeclaration
  : CLASS parameterListDeclaration ':' rapidPatchClassBody ENDCLASS
  ;

rapidPatchClassBody
  : RAW_TEXT?
  ;

parameterListDeclaration
  : '(' parameterList? ')'
  ;

parameterList
  : parameter (',' parameter)*
  ;

parameter
  : dictionary
  | dictionaryNVP
  | list
  | value
  ;

dictionary
  : '{' dictionaryNVPList '}'
  ;

dictionaryNVPList
  : dictionaryNVP (',' dictionaryNVP)*
  ;

dictionaryNVP
  : nvpName ':' nvpValue
  ;

nvpName
  : IDENTIFIER
  ;

nvpValue
  : expression
  ;

list
  : '[' expressionList? ']'
  ;

expressionList
  : expression (',' expression)*
  ;

expression
  : dictionary
  | list
  | value
  ;

value
  : constant
  | FLOAT
  | INTEGER
  | QUOTED_STRING
  | BOOLEAN
  ;

// a bare word such as protect, successful-attempt, ARMR/2.12 or java.lang.String
constant
  : IDENTIFIER (('/' | '.') (IDENTIFIER | INTEGER | FLOAT))*
  ;

APP : 'app' ;
ENDAPP : 'endapp' ;
ENDCODE : 'endcode' ;
ENDCLASS : 'endclass' ;
// "code" and "class" open a raw block only when a parameter list follows; elsewhere they are names
CODE : 'code' {_input.LA(1) == '('}? { rawEnd = "endcode"; } ;
CLASS : 'class' {_input.LA(1) == '('}? { rawEnd = "endclass"; } ;
BOOLEAN : 'true' | 'false' ;

LPAREN : '(' { parenDepth++; } ;
RPAREN : ')' { parenDepth--; } ;
COLON : ':' { colon(); } ;
COMMA : ',' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
SLASH : '/' ;
DOT : '.' ;

FLOAT : '-'? DIGIT+ '.' DIGIT+ ;
INTEGER : '-'? DIGIT+ ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_-]* ;
QUOTED_STRING : '"' ( '\\' . | ~["\\\r\n] )* '"' ;

COMMENT : '#' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
