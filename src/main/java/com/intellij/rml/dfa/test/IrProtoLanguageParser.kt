/*
 * Hand-written recursive-descent parser that turns a small textual IR into an IrProject. One
 * lexer, nextToken, keeps a single lookahead token in curToken and tokenText and tracks offsets
 * for locations. Top-level parsing builds record, global variable and function declarations, and
 * one inner StatementParser per function body emits statements into an IrCfgBuilder and wires the
 * blocks for if, while, goto and return. Names of types, functions, signatures and calls are
 * recorded as they appear and checked only after the whole text is read, so those can refer
 * forward. The finished project is then cloned to fill in the declaring record of field loads and
 * stores written without one.
 */
package com.intellij.rml.dfa.test

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ir.DfaInvalidIrException
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.IrProjectFactory
import com.intellij.rml.dfa.ir.ast.IrBoolConstant
import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.ir.ast.IrCondition
import com.intellij.rml.dfa.ir.ast.IrConstant
import com.intellij.rml.dfa.ir.ast.IrConstantCondition
import com.intellij.rml.dfa.ir.ast.IrConstantExpr
import com.intellij.rml.dfa.ir.ast.IrEqualityKind
import com.intellij.rml.dfa.ir.ast.IrExpr
import com.intellij.rml.dfa.ir.ast.IrFieldDecl
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrGlobalVarDecl
import com.intellij.rml.dfa.ir.ast.IrInstanceofCondition
import com.intellij.rml.dfa.ir.ast.IrIntConstant
import com.intellij.rml.dfa.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.ir.ast.IrParameterDecl
import com.intellij.rml.dfa.ir.ast.IrPrimitiveType
import com.intellij.rml.dfa.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.ir.ast.IrRecordID
import com.intellij.rml.dfa.ir.ast.IrRecordType
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.ir.ast.IrStringConstant
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl
import com.intellij.rml.dfa.ir.ast.IrType
import com.intellij.rml.dfa.ir.ast.IrUnknownExpr
import com.intellij.rml.dfa.ir.ast.IrUnsupportedCondition
import com.intellij.rml.dfa.ir.ast.IrValueConstant
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrCfgBuilder

/**
 * filePath is used only to label IrLocations; fileText is the whole input, scanned once from
 * offset 0 and never reset.
 */
open class IrProtoLanguageParser(private val filePath: String, private val fileText: String) {

  /**
   * A call site kept for the checks at the end of parse; for a virtual call, function holds the
   * signature name and argumentsCnt includes the receiver.
   */
  private data class Call(val function: String, val argumentsCnt: Int, val isVirtual: Boolean, val location: IrLocation)

  protected enum class TokenType {
    Identifier, IntConstant, BoolConstant, StringConstant, Operator, EndOfFile
  }

  /**
   * Set by the first nextToken call in parse; reading it before that throws, because it is
   * lateinit.
   */
  protected lateinit var curToken: TokenType
  /**
   * For string tokens the surrounding quotes are already stripped; for operators it is always a
   * single character.
   */
  protected var tokenText = ""

  /**
   * Offsets into fileText: prevPosBeforeSpace is the end of the previously consumed token, prevPos
   * the start of the current one and pos the offset just past it; line is zero-based and
   * lineStartOffset is where the current line begins.
   */
  private var prevPosBeforeSpace = 0
  private var prevPos = 0
  private var pos = 0
  private var line = 0
  private var lineStartOffset = 0

  /**
   * Kept in source order; parseGlobalDecl reads global vars from here, so a function body only
   * sees globals declared above it.
   */
  private val topLevelDecls = mutableListOf<IrTopLevelDecl>()
  /**
   * Filled as soon as a record name is read; skipRecord checks it immediately, so supertypes and
   * record names used in statements must already be declared, while skipType defers its check.
   */
  protected val records = mutableMapOf<String, IrRecordID>()
  /**
   * Maps a field name or virtual signature to its declaring record; a later record reusing the
   * same name replaces the entry.
   */
  protected val members = mutableMapOf<String, IrRecordID>()
  /**
   * Filled only after a function body is parsed, which is fine because calls are checked at the
   * end, so recursive and forward calls resolve.
   */
  protected val functions = mutableMapOf<String, Int>()  // function -> arity
  protected val signatures = mutableMapOf<String, String>()  // signature -> function
  /**
   * Every non-unknown call site; arities and targets are checked after all declarations are known.
   */
  private val calls = mutableListOf<Call>()
  /**
   * Every record type written in a declaration, cast, is-check or map read, with its location, so
   * an unknown record is reported where it was used.
   */
  private val types = mutableListOf<Pair<IrRecordType, IrLocation>>()

  /**
   * Filled by the lexer with 1-based line numbers and the text after "//"; it is public so callers
   * can inspect comments after parsing.
   */
  val comments = mutableListOf<Pair<Int, String>>()  // line number, comment text

  /**
   * Reads the first token, then dispatches on each top-level keyword until end of file, then runs
   * the deferred name checks.
   */
  fun parse(): IrProject {
    nextToken()
    while (curToken != TokenType.EndOfFile) {
      when (expectIdentifier()) {
        "record" -> parseRecord()
        "private", "fun", "var", "static_initializer" -> parseGlobalDecl()
        else -> parseErrorExpected("top level declaration")
      }
    }

    for ((type, location) in types) {
      if (type.record.attr.toString() !in records) {
        parseError("Unknown record \"${type.record.attr}\"", location = location)
      }
    }
    // A signature can point to a function declared anywhere in the file, so this check waits until
    // every function is registered.
    for ((signature, function) in signatures) {
      if (function !in functions) {
        parseError("Unresolved function $function referenced by signature $signature")
      }
    }
    // Example: "x.foo(a)" is recorded with count 2, so the function bound to signature foo must
    // declare 2 parameters.
    for ((function, cnt, isVirtual, loc) in calls) {
      val realFun = if (isVirtual) {
        // parseError returns Nothing, so the !! below runs only when the signature is present.
        if (function !in signatures) parseError("Unresolved signature $function", loc)
        signatures[function]!!
      }
      else function
      if (realFun !in functions) parseError("Unresolved function $realFun", loc)
      if (cnt != functions[realFun]) {
        parseError("Function $realFun has ${functions[realFun]} arguments, but $cnt provided", loc)
      }
    }

    // Fields accessed without an explicit receiver record are resolved to the record declaring them
    return IrProjectFactory.getInstance().getProject(topLevelDecls).clone(object : IrCloner {
      // Only loads and stores whose receiverDeclaredRecord is null are rebuilt; the record comes
      // from members by field name, and a field never declared in any record throws
      // DfaInvalidIrException.
      override fun cloneStatement(stmt: IrStatement): IrStatement {
        return if (stmt is IrLoadStmt && stmt.receiverDeclaredRecord == null) {
          val record = members[stmt.field.toString()] ?: throw DfaInvalidIrException("Unresolved field ${stmt.field}", stmt.location)
          IrLoadStmt(stmt.result, stmt.receiver, record, stmt.field, stmt.location)
        }
        else if (stmt is IrStoreStmt && stmt.receiverDeclaredRecord == null) {
          val record = members[stmt.field.toString()] ?: throw DfaInvalidIrException("Unresolved field ${stmt.field}", stmt.location)
          IrStoreStmt(stmt.receiver, record, stmt.field, stmt.value, stmt.location)
        }
        else stmt
      }
    })
  }

  /**
   * Grammar: record [ (map) | (interface) ] Name [ : Super, ... ] { (virtual_fun sig = fn | var
   * name [: Type])* }.
   */
  private fun parseRecord() {
    skipIdentifier("record")
    var isMap = false
    var supportsMultipleInheritance = false
    if (curOperator("(")) {
      skipOperator("(")
      val id = skipIdentifier()
      skipOperator(")")
      when (id.toString()) {
        "map" -> isMap = true
        "interface" -> supportsMultipleInheritance = true
        else -> parseErrorExpected("map or interface")
      }
    }
    // The declaration's location points at the record name, after the optional modifier.
    val loc = curLocation()
    val name = IrRecordID(skipIdentifier())
    records[name.toString()] = name
    val superRecords = mutableListOf<IrRecordID>()
    // Supertypes go through skipRecord, which checks them immediately, so each one must be
    // declared earlier in the file.
    if (expectOperator() == ":") {
      nextToken()
      superRecords.add(skipRecord())
      while (expectOperator() == ",") {
        nextToken()
        superRecords.add(skipRecord())
      }
    }
    skipOperator("{")

    val fields = mutableListOf<IrFieldDecl>()
    val methods = mutableMapOf<String, IrFunctionID>()
    // The body is a run of identifier-led members; the first non-identifier token must be the
    // closing brace.
    while (curToken == TokenType.Identifier) {
      when (skipIdentifier().toString()) {
        "virtual_fun" -> {
          val signature = skipIdentifier().toString()
          skipOperator("=")
          val function = IrFunctionID(skipIdentifier())
          // A signature goes into three maps: this record's methods, the global signatures used to
          // resolve virtual calls, and members for field-style resolution.
          methods[signature] = function
          signatures[signature] = function.toString()
          members[signature] = name
        }
        "var" -> {
          val fieldLoc = curLocation()
          val identifier = skipIdentifier()
          val type = skipTypeInDecl()
          val field = IrFieldDecl(IrFieldID(identifier), fieldLoc, type)
          fields.add(field)
          members[field.name.toString()] = name
        }
        else -> parseErrorExpected("top level declaration")
      }
    }
    skipOperator("}")

    topLevelDecls.add(IrRecordDecl(name, superRecords, fields, methods, isMap, supportsMultipleInheritance, loc))
  }

  /**
   * Grammar: [private] var name [: Type] or [private] [static_initializer] fun name(p [: Type],
   * ...) [: Type] { body }.
   */
  private fun parseGlobalDecl() {
    val isPrivate = if (curIdentifier("private")) {
      skipIdentifier()
      true
    }
    else false

    // A global variable ends here with no initializer; "static_initializer" is only accepted
    // before "fun".
    if (curIdentifier("var")) {
      skipIdentifier("var")
      val loc = curLocation()
      val name = skipIdentifier()
      val type = skipTypeInDecl()
      topLevelDecls.add(IrGlobalVarDecl(IrVarID(name), isPrivate, loc, type))
      return
    }

    val isStaticInitializer = if (curIdentifier("static_initializer")) {
      skipIdentifier()
      true
    }
    else false

    skipIdentifier("fun")
    val loc = curLocation()
    val name = IrFunctionID(skipIdentifier())

    val params = mutableListOf<IrParameterDecl>()
    skipOperator("(")
    // An empty list is "()"; otherwise each parameter is a name plus an optional type, separated
    // by commas.
    if (!curOperator(")")) {
      var paramLoc = curLocation()
      params.add(IrParameterDecl(IrVarID(skipIdentifier()), paramLoc, skipTypeInDecl()))
      while (expectOperator() == ",") {
        nextToken()
        paramLoc = curLocation()
        params.add(IrParameterDecl(IrVarID(skipIdentifier()), paramLoc, skipTypeInDecl()))
      }
    }
    skipOperator(")")

    // The return type is optional; without a leading ':' it stays null.
    val returnType = skipTypeInDecl()

    val statementParser = createStatementParser()
    // Parameters and globals declared above this function become known variables; a global
    // declared later in the file fails skipVar with "Unknown variable".
    statementParser.addLocalVars(params.map { it.name.toString() }.toSet())
    statementParser.addLocalVars(topLevelDecls.filterIsInstance<IrGlobalVarDecl>().map { it.name.toString() }.toSet())
    statementParser.parseBlock()
    // Each parameter index maps to its own singleton set, e.g. three parameters give [{0}, {1},
    // {2}].
    val parameterIndices = params.indices.map { setOf(it) }
    val cfg = statementParser.buildCfg()

    val functionDecl = IrFunctionDecl(name, params, parameterIndices, isPrivate, isStaticInitializer, cfg, loc, returnType)
    topLevelDecls.add(functionDecl)
    functions[name.toString()] = params.size
  }

  /**
   * Hook letting subclasses plug in a StatementParser that overrides statement, assignment,
   * condition or expression parsing.
   */
  protected open fun createStatementParser() = StatementParser()

  /**
   * Parses one function body into a CFG; the labels, gotos and returns sets drive how blocks are
   * linked.
   */
  protected open inner class StatementParser {

    protected val builder = IrCfgBuilder()
    protected val localVars = mutableSetOf<String>()
    // Label text maps to the builder's lastAddedBlock at the point the label appears, so goto can
    // only reach a label already parsed above it.
    private val labels = mutableMapOf<String, IrCFGBlock>()
    // Blocks ending in goto or return already have their jump set; parseIf and parseWhile skip
    // adding fall-through edges from them.
    private val gotos = mutableSetOf<IrCFGBlock>()
    private val returns = mutableSetOf<IrCFGBlock>()

    fun addLocalVars(vars: Set<String>) {
      localVars.addAll(vars)
    }

    // Must run after parseBlock: every block ending in return gets a jump to lastAddedBlock, the
    // final block of the body.
    fun buildCfg(): IrCfg {
      for (stmt in returns) {
        builder.setUnconditionalJump(stmt, builder.lastAddedBlock)
      }
      return builder.build()
    }

    fun parseBlock() {
      skipOperator("{")
      while (!curOperator("}")) {
        // parseStatement returns false only for return and goto, whose blocks already jump; then
        // createBlock is used instead of addBlock.
        if (parseStatement()) builder.addBlock() else builder.createBlock()
      }
      skipOperator("}")
    }

    // Any number of integer labels like "1:" may precede a statement; a label just before the
    // closing brace adds a block and ends the statement.
    protected open fun parseStatement(): Boolean { // returns if jump can be set
      val location = curLocation()

      while (curToken == TokenType.IntConstant) {
        labels[skipConstant()] = builder.lastAddedBlock
        skipOperator(":")
        if (curOperator("}")) {
          builder.addBlock()
          return true
        }
      }

      // "*x" adds a dereference of a local variable.
      if (curOperator("*")) {
        skipOperator()
        builder.addVarDereferenceStmt(skipVar(), true, extend(location))
        return true
      }

      when (expectIdentifier()) {

        "return" -> {
          nextToken()
          builder.addReturnStmt(parseExpression(), extend(location))
          // The return block is linked to the function's last block later in buildCfg, once that
          // block exists.
          returns.add(builder.lastAddedBlock)
          return false
        }

        "goto" -> {
          nextToken()
          // The label must already be in labels, so a forward goto fails with "label expected".
          val target = labels[skipConstant()] ?: parseErrorExpected("label")
          builder.setUnconditionalJump(builder.lastAddedBlock, target)
          gotos.add(builder.lastAddedBlock)
          return false
        }

        "if" -> {
          parseIf()
          return true
        }

        "while" -> {
          parseWhile()
          return true
        }

        "var" -> {
          parseVarDecl(location, false)
          return true
        }

        "temp" -> {
          parseVarDecl(location, true)
          return true
        }

        "assert" -> {
          skipIdentifier()
          skipOperator("(")
          val condition = parseCondition()
          skipOperator(")")
          builder.addRequirementStmt(condition, extend(location))
          return true
        }

        "uncontrolled_var" -> {
          skipIdentifier()
          skipOperator("(")
          val variable = skipVar()
          skipOperator(")")
          builder.addUncontrolledVarStmt(variable, extend(location))
          return true
        }

        "var_invalidation" -> {
          skipIdentifier()
          skipOperator("(")
          val variable = skipVar()
          skipOperator(")")
          builder.addVarInvalidationStmt(variable, extend(location))
          return true
        }
      }

      // A statement that starts with a record name is either "R.copy(src, dst)" or "R(args)",
      // which is a static call to the function named R.
      if (records.containsKey(expectIdentifier())) {
        val record = skipRecord()
        if (curOperator(".")) {
          skipOperator(".")
          skipIdentifier("copy")
          skipOperator("(")
          val source = skipVar()
          skipOperator(",")
          val dest = skipVar()
          skipOperator(")")
          builder.addRecordCopyStmt(source, dest, record, extend(location))
        }
        else {
          parseStaticCall(null, IrFunctionID(record.attr), location)
        }
      }
      else if (localVars.contains(expectIdentifier())) {
        val lvar = skipVar()
        val exprLoc = extend(location)

        if (curIdentifier("as")) {
          skipIdentifier()
          builder.addCastStmt(lvar, skipType(), extend(location))
          return true
        }

        when (skipOperator()) {
          "." -> {
            val identifier = skipIdentifier()
            // An optional "<R>" names the declaring record explicitly; when it is null, the cloner
            // in parse fills it in from members.
            val receiverRecord = if (curOperator("<")) {
              skipOperator("<")
              skipRecord().also { skipOperator(">") }
            }
            else null
            if (isCall()) {
              val expr = IrVarRefExpr(lvar, exprLoc)
              parseVirtualCall(null, expr, receiverRecord, identifier.toString(), location)
              return true
            }

            val field = IrFieldID(identifier)
            skipOperator("=")
            builder.addStoreStmt(lvar, receiverRecord, field, parseExpression(), extend(location))
            return true
          }

          "=" -> {
            parseAssignment(lvar, location)
            return true
          }

          "[" -> {
            val key = parseExpression()
            skipOperator("]")
            skipOperator("=")
            // The stored map value must be a variable, while the key may be any expression.
            val value = skipVar()
            builder.addMapSetStmt(lvar, key, value, extend(location))
            return true
          }

          else -> parseErrorExpected("= or .")
        }
      }
      else {
        // Any other identifier is taken as a function name; whether it exists and its arity are
        // checked at the end of parse.
        parseStaticCall(null, skipFunction(), location)
      }

      return true
    }

    // Handles "var x [= rhs]" and "temp x [= rhs]"; x becomes a local before the right side is
    // parsed, so the right side may refer to x.
    private fun parseVarDecl(location: IrLocation, isTemp: Boolean) {
      nextToken()
      val assignmentLocation = curLocation()
      val id = skipIdentifier()
      val varID = IrVarID(id)
      builder.addLocalVarDeclarationStmt(varID, isTemp, extend(location))
      localVars.add(id.toString())

      if (curOperator("=")) {
        nextToken()
        parseAssignment(varID, assignmentLocation)
      }
    }

    // Checks run in order: "new", "join", a non-local identifier other than unknown as a call,
    // expression forms, "( condition )", then a plain expression. Example: "y = x.m(a)" becomes a
    // virtual call, "y = x.f" a load, "y = m[k]<T>" a map get.
    protected open fun parseAssignment(result: IrVarID, location: IrLocation) {
      if (curToken == TokenType.Identifier) {
        if (tokenText == "new") {
          nextToken()
          val callLocation = curLocation()
          if (curOperator("[")) {
            skipOperator()
            val length = parseExpression()
            skipOperator("]")
            builder.addNewArrayStmt(result, length, extend(location))
          }
          else {
            // The name is saved before skipRecord consumes it; "x = new R(a)" then calls function
            // R with arguments [x, a], so R must take 2 parameters.
            val recordName = tokenText
            builder.addNewRecordInstanceStmt(result, skipRecord(), extend(location))
            if (isCall()) {
              val constructor = IrFunctionID(Attribute(recordName))
              parseStaticCall(null, constructor, callLocation, IrVarRefExpr(result, extend(location)))
            }
          }
        }
        else if (tokenText == "join") {
          nextToken()
          builder.addJoinStmt(result, parseArguments(), extend(location))
        }
        else if (curToken == TokenType.Identifier && !localVars.contains(tokenText) && tokenText != "unknown") {
          parseStaticCall(result, skipFunction(), location)
        }
        else {
          val expr = parseExpression()
          // Only a variable reference can be followed by a field access, a method call or a map
          // index.
          if (expr is IrVarRefExpr && curOperator(".")) {
            nextToken()
            val identifier = skipIdentifier()
            val receiverRecord = if (curOperator("<")) {
              skipOperator("<")
              skipRecord().also { skipOperator(">") }
            }
            else null
            if (isCall()) parseVirtualCall(result, expr, receiverRecord, identifier.toString(), location)
            else builder.addLoadStmt(result, expr.variable, receiverRecord, IrFieldID(identifier), extend(location))
          }
          else if (expr is IrVarRefExpr && curOperator("[")) {
            nextToken()
            val key = parseExpression()
            skipOperator("]")
            // The optional "<T>" after the key gives the expected value type; without it the
            // builder gets null.
            val valueType = if (curOperator("<")) {
              skipOperator("<")
              skipType().also { skipOperator(">") }
            }
            else null
            builder.addMapGetStmt(result, expr.variable, key, valueType, extend(location))
          }
          else if (expr is IrUnknownExpr && isCall()) {
            parseStaticCall(result, IrFunctionID(Attribute("unknown")), location)
          }
          else {
            builder.addAssignmentStmt(result, expr, extend(location))
          }
        }
      }
      else if (curOperator("(")) {
        nextToken()
        val cond = parseCondition()
        skipOperator(")")
        builder.addAssignmentOfConditionStmt(result, cond, extend(location))
      }
      else {
        builder.addAssignmentStmt(result, parseExpression(), extend(location))
      }
    }

    // A call is recognized only by "(" right after the name.
    private fun isCall() = curOperator("(")

    // extraArg, when given, is prepended to the arguments; constructor calls use it to pass the
    // new instance.
    private fun parseStaticCall(result: IrVarID?, function: IrFunctionID, location: IrLocation, extraArg: IrExpr? = null) {
      val arguments = listOfNotNull(extraArg) + parseArguments()
      if (function.toString() == "unknown") {
        builder.addUnknownCallStmt(result, arguments, extend(location))
      }
      else {
        // The recorded location is that of the token after the closing parenthesis, so resolution
        // errors point just past the call.
        calls.add(Call(function.toString(), arguments.size, isVirtual = false, curLocation()))
        builder.addStaticCallStmt(result, function, arguments, null, extend(location))
      }
    }

    private fun parseVirtualCall(result: IrVarID?, receiver: IrVarRefExpr, receiverDeclaredRecord: IrRecordID?, signature: String, location: IrLocation) {
      val arguments = parseArguments()
      // The receiver counts as one argument, so "x.m()" is recorded with count 1.
      calls.add(Call(signature, arguments.size + 1, isVirtual = true, curLocation()))
      builder.addVirtualCallStmt(result, receiver, receiverDeclaredRecord, signature, arguments, null, extend(location))
    }

    // "()" gives an empty list; a trailing comma fails, because parseExpression then sees ")".
    private fun parseArguments(): MutableList<IrExpr> {
      val arguments = mutableListOf<IrExpr>()
      skipOperator("(")
      if (!curOperator(")")) {
        arguments.add(parseExpression())
        while (expectOperator() == ",") {
          nextToken()
          arguments.add(parseExpression())
        }
      }
      skipOperator(")")
      return arguments
    }

    // addBlock before the condition gives it its own block, whose exit gets the conditional jump
    // to the two branch starts.
    private fun parseIf() {
      skipIdentifier("if")
      skipOperator("(")
      builder.addBlock()
      val condition = parseCondition()
      skipOperator(")")
      val conditionExit = builder.lastAddedBlock

      val thenBlock = parseBranch()
      // Without else, one empty block is both the start and end of the false branch, so the false
      // edge leads straight on to the exit.
      val elseBlock = when {
        curIdentifier("else") -> {
          nextToken()
          parseBranch()
        }
        else -> builder.createBlock().let { it to it }
      }
      val exitBlock = builder.createBlock()
      builder.setConditionalJump(conditionExit, thenBlock.first, elseBlock.first, condition)
      // A branch ending in goto or return keeps its existing jump instead of also flowing to the
      // exit.
      if (thenBlock.second !in gotos + returns) {
        builder.setUnconditionalJump(thenBlock.second, exitBlock)
      }
      if (elseBlock.second !in gotos + returns) {
        builder.setUnconditionalJump(elseBlock.second, exitBlock)
      }
    }

    // The false edge of the condition goes to a fresh exit block, which later statements continue
    // from.
    private fun parseWhile() {
      skipIdentifier("while")
      skipOperator("(")
      // The condition block is kept as the back-edge target, so the loop jumps back to it after
      // each pass through the body that does not end in goto or return.
      val conditionStart = builder.addBlock()
      val condition = parseCondition()
      skipOperator(")")
      val conditionExit = builder.lastAddedBlock

      val body = parseBranch()
      val exitBlock = builder.createBlock()
      builder.setConditionalJump(conditionExit, body.first, exitBlock, condition)
      if (body.second !in gotos + returns) {
        builder.setUnconditionalJump(body.second, conditionStart)
      }
    }

    // Returns the branch's first and last blocks; the start block is created before parsing, so an
    // empty body still has a block for edges to target.
    fun parseBranch(): Pair<IrCFGBlock, IrCFGBlock> {
      val start = builder.createBlock()
      if (curOperator("{")) {
        parseBlock()
      }
      else {
        parseStatement()
      }
      return start to builder.lastAddedBlock
    }

    // Forms: "unknown" alone, "true" or "false" alone, "x is T", or "a OP b". OP is made of
    // consecutive operator tokens joined together, so "!" then "=" gives "!=", and "= =" also
    // gives "==".
    protected open fun parseCondition(): IrCondition {
      val location = curLocation()
      val left = parseExpression()

      if (curOperator(")")) {
        if (left == IrUnknownExpr) {
          return IrUnsupportedCondition(extend(location))
        }
        else if (left is IrConstantExpr && left.const is IrBoolConstant) {
          return IrConstantCondition(left.const.value, extend(location))
        }
        else parseErrorExpected("operator")
      }

      if (left is IrVarRefExpr && curIdentifier("is")) {
        skipIdentifier()
        val type = skipType()
        return IrInstanceofCondition(left.variable, type, extend(location))
      }

      var operator = ""
      while (curToken == TokenType.Operator) {
        operator += skipOperator()
      }

      val kind = try {
        IrEqualityKind.parse(operator)
      }
      catch (e: NoSuchElementException) {
        parseErrorExpected("comparison operator")
      }

      val right = parseExpression()
      return IrComparisonCondition(left, right, kind, extend(location))
    }

    // Only single tokens are expressions: unknown, a known variable, or an int, bool or string
    // constant.
    protected open fun parseExpression(): IrExpr {
      val location = curLocation()
      return when (curToken) {
        TokenType.Identifier -> {
          if (tokenText == "unknown") {
            nextToken()
            IrUnknownExpr
          }
          else IrVarRefExpr(skipVar(), extend(location))
        }
        TokenType.IntConstant -> {
          // Text that toInt rejects, such as a lone "-" or 3000000000 (beyond Int range), is kept
          // as an IrValueConstant with its raw text.
          val constant: IrConstant = try {
            IrIntConstant(tokenText.toInt())
          }
          catch (e: NumberFormatException) {
            IrValueConstant(tokenText)
          }
          nextToken()
          IrConstantExpr(constant)
        }
        TokenType.BoolConstant -> {
          val constant = IrBoolConstant(tokenText == "true")
          nextToken()
          IrConstantExpr(constant)
        }
        TokenType.StringConstant -> {
          // The string's type is the first record, in declaration order, whose name contains
          // "String", as a non-nullable type; with no such record it is null.
          val constant = IrStringConstant(tokenText, records.values.firstOrNull { it.attr.toString().contains("String") }?.let { IrRecordType(it, false) })
          nextToken()
          IrConstantExpr(constant)
        }
        else -> parseErrorExpected("var or integer")
      }
    }

    // Fails at once with "Unknown variable" unless the name is a parameter, an earlier global or a
    // local declared above.
    protected fun skipVar(): IrVarID {
      return skipIdentifier().let { id ->
        if (!localVars.contains(id.toString())) parseError("Unknown variable \"$id\"")
        IrVarID(id)
      }
    }
  }

  /**
   * Unlike skipType, this checks the name against records right away.
   */
  protected fun skipRecord(): IrRecordID {
    return skipIdentifier().let { id ->
      if (id.toString() !in records) parseError("Unknown record \"$id\"")
      IrRecordID(id)
    }
  }

  /**
   * The type after ':' is optional; without ':' it is null and no token is consumed.
   */
  private fun skipTypeInDecl(): IrType? {
    if (curOperator(":")) {
      skipOperator()
      return skipType()
    }
    return null
  }

  /**
   * "primitive" is a keyword for the primitive type; any other name is a record type, nullable
   * when followed by '?'.
   */
  private fun skipType(): IrType {
    val location = curLocation()
    val id = skipIdentifier()
    if (id.toString() == "primitive") {
      return IrPrimitiveType
    }

    val record = IrRecordID(id)
    val isNullable = if (curOperator("?")) {
      skipOperator()
      true
    }
    else false

    val type = IrRecordType(record, isNullable)
    // The record name is checked only at the end of parse, so types may name records declared
    // further down.
    types.add(type to location)
    return type
  }

  protected fun skipFunction(): IrFunctionID {
    return skipIdentifier().let { IrFunctionID(it) }
  }

  /***************** Lexis analysis *****************/

  protected fun skipIdentifier(name: String) {
    // The token is consumed before comparing, so the error location points at the token after the
    // mismatch.
    if (skipIdentifier().toString() != name) {
      parseErrorExpected("\"$name\"")
    }
  }

  /**
   * The skip helpers check and consume a token, while the expect helpers only check and leave it
   * as lookahead.
   */
  protected fun skipIdentifier(): Attribute {
    val text = expectIdentifier()
    nextToken()
    return Attribute(text)
  }

  protected fun expectIdentifier(): String {
    if (curToken != TokenType.Identifier) parseErrorExpected("identifier")
    return tokenText
  }

  protected fun skipOperator(name: String) {
    if (skipOperator() != name) {
      parseErrorExpected("\"$name\"")
    }
  }

  protected fun skipOperator(): String {
    val text = expectOperator()
    nextToken()
    return text
  }

  protected fun expectOperator(): String {
    if (curToken != TokenType.Operator) parseErrorExpected("operator")
    return tokenText
  }

  /**
   * Lookahead tests that never throw and never consume a token.
   */
  protected fun curIdentifier(name: String) = curToken == TokenType.Identifier && tokenText == name

  protected fun curOperator(name: String) = curToken == TokenType.Operator && tokenText == name

  /**
   * Returns raw text; labels and goto targets are read through this as integer constants.
   */
  protected fun skipConstant(): String {
    if (curToken != TokenType.IntConstant && curToken != TokenType.BoolConstant && curToken != TokenType.StringConstant) {
      parseErrorExpected("constant")
    }
    val text = tokenText
    nextToken()
    return text
  }

  /**
   * Appends "at line:col" to the message; returning Nothing lets callers use it after ?: and
   * inside expressions.
   */
  protected fun parseError(message: String, location: IrLocation = curLocation()): Nothing {
    throw DfaInvalidIrException(message + " at ${location.line}:${location.col}", location)
  }

  protected fun parseErrorExpected(expected: String): Nothing {
    parseError("$expected expected")
  }

  /**
   * Spans the current token with a 1-based line and column, e.g. a token at offset 10 on the third
   * line, which starts at offset 7, gives 3:4.
   */
  protected fun curLocation(): IrLocation {
    return IrLocation(filePath, prevPos, pos, line + 1, prevPos - lineStartOffset + 1)
  }

  /**
   * Runs from the start of startLoc to the end of the last consumed token, so trailing whitespace
   * and comments are left out.
   */
  protected fun extend(startLoc: IrLocation): IrLocation {
    return IrLocation(startLoc.filePath, startLoc.offset1, prevPosBeforeSpace, startLoc.line, startLoc.col)
  }

  protected fun nextToken() {
    // Saves the end of the token just consumed before skipping whitespace, for use by extend.
    prevPosBeforeSpace = pos
    while (pos < fileText.length && fileText[pos].isWhitespace()) {
      if (fileText[pos] == '\n') {
        ++line
        lineStartOffset = pos + 1
      }
      ++pos
    }
    prevPos = pos
    if (pos >= fileText.length) {
      curToken = TokenType.EndOfFile
    }
    else if (Character.isJavaIdentifierStart(fileText[pos])) {
      while (pos < fileText.length && Character.isJavaIdentifierPart(fileText[pos])) {
        ++pos
      }
      tokenText = fileText.substring(prevPos, pos)
      curToken = when (tokenText) {
        "true" -> TokenType.BoolConstant
        "false" -> TokenType.BoolConstant
        else -> TokenType.Identifier
      }
    }
    else if (fileText[pos].isDigit() || fileText[pos] == '-') {
      // A '-' always starts a number, even without digits after it, so "-" alone becomes an
      // IntConstant "-".
      if (fileText[pos] == '-') ++pos
      while (pos < fileText.length && fileText[pos].isDigit()) {
        ++pos
      }
      tokenText = fileText.substring(prevPos, pos)
      curToken = TokenType.IntConstant
    }
    else if (fileText[pos] == '"') {
      // There is no escape handling; an unterminated string runs to the end of the file, and trim
      // also strips any extra quotes at either end.
      ++pos
      while (pos < fileText.length && fileText[pos] != '"') ++pos
      if (pos < fileText.length) {
        ++pos
      }
      tokenText = fileText.substring(prevPos, pos).trim('"')
      curToken = TokenType.StringConstant
    }
    else if (pos < fileText.length - 1 && fileText[pos] == '/' && fileText[pos + 1] == '/') {
      pos += 2
      val commentStartPos = prevPosBeforeSpace
      prevPos = pos
      while (pos < fileText.length && fileText[pos] != '\n') {
        ++pos
      }
      tokenText = fileText.substring(prevPos, pos)
      comments.add(line + 1 to tokenText)
      if (pos < fileText.length) {
        ++pos
        ++line
        lineStartOffset = pos
      }
      // The recursive call fetches the next real token, so several comment lines in a row recurse
      // once per line.
      nextToken()
      // Restored so extend ends at the token before the comment, not at the comment's end.
      prevPosBeforeSpace = commentStartPos
    }
    else {
      // Every other character is its own one-character operator, so "==" arrives as two "="
      // tokens.
      ++pos
      tokenText = fileText.substring(prevPos, pos)
      curToken = TokenType.Operator
    }
  }
}
