/*
 * Deep-copies an analysis IR, from a whole project down through declarations, control-flow graphs,
 * statements, conditions, expressions, constants, identifiers and types. Every member has a
 * default body, so an implementation overrides only the hooks it needs, such as renaming
 * identifiers, rewriting types or dropping nodes through the two filter methods. The generic entry
 * points (cloneStatement, cloneExpr, cloneCondition, cloneType and similar) hand the node this
 * cloner through its own clone method, and the per-kind methods rebuild each node by calling back
 * into the cloner for every child. Locations, unknown expressions and primitive types are returned
 * as the same instances rather than copied. Identifiers and several declarations also carry their
 * user data over to the new object.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.IrProject
import com.intellij.rml.dfa.ir.IrProjectFactory
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump

@Suppress("MemberVisibilityCanBePrivate")
interface IrCloner {

    /**
     * Only cloneProject consults this hook; returning false removes the declaration from the
     * cloned project entirely.
     */
    fun filterTopLevelDecl(decl: IrTopLevelDecl): Boolean = true

    /**
     * The declaration receives this cloner, so an override of a kind-specific method such as
     * cloneFunctionDecl also applies when whole projects are cloned.
     */
    fun cloneTopLevelDecl(decl: IrTopLevelDecl): IrTopLevelDecl = decl.clone(this)

    /**
     * Flags are copied unchanged, while the body goes through cloneCfg and can therefore lose
     * statements that filterStatement rejects.
     */
    fun cloneFunctionDecl(function: IrFunctionDecl): IrFunctionDecl {
        return IrFunctionDecl(
                name = cloneFunctionID(function.name),
                parameters = function.parameters.map { cloneParameterDecl(it) },
                parametersMayBeAliased = function.parametersMayBeAliased,
                isPrivate = function.isPrivate,
                isStaticInitializerFunction = function.isStaticInitializerFunction,
                body = cloneCfg(function.body),
                location = cloneLocation(function.location),
                returnType = cloneTypeNullable(function.returnType),
        ).also {
            // User data is attached after the new declaration is built, so data stored on the
            // source function stays reachable from the copy.
            function.copyUserDataTo(it)
        }
    }

    fun cloneParameterDecl(parameter: IrParameterDecl): IrParameterDecl = IrParameterDecl(
            cloneVarID(parameter.name),
            cloneLocation(parameter.location),
            cloneTypeNullable(parameter.type),
    )

    /**
     * Virtual method signatures are kept as they are; only the function IDs they map to pass
     * through cloneFunctionID, so renaming functions keeps the dispatch table pointing at the
     * renamed targets.
     */
    fun cloneRecordDecl(record: IrRecordDecl): IrRecordDecl {
        return IrRecordDecl(
                name = cloneRecordID(record.name),
                superRecords = record.superRecords.map { cloneRecordID(it) },
                fields = record.fields.map { cloneFieldDecl(it) },
                virtualMethods = record.virtualMethods.entries.associate { (signature, function) -> signature to cloneFunctionID(function) },
                isMap = record.isMap,
                supportsMultipleInheritance = record.supportsMultipleInheritance,
                location = cloneLocation(record.location),
        ).also {
            record.copyUserDataTo(it)
        }
    }

    /**
     * Unlike record, function and global variable declarations, field and parameter declarations
     * are rebuilt without copying user data from the source.
     */
    fun cloneFieldDecl(field: IrFieldDecl): IrFieldDecl = IrFieldDecl(
            cloneFieldID(field.name),
            cloneLocation(field.location),
            cloneTypeNullable(field.type),
    )

    /**
     * The isPrivateOrConst flag is passed through untouched; the name, location and optional type
     * go through their hooks, and the user data is copied last.
     */
    fun cloneGlobalVarDecl(globalVar: IrGlobalVarDecl): IrGlobalVarDecl = IrGlobalVarDecl(
            cloneVarID(globalVar.name),
            globalVar.isPrivateOrConst,
            cloneLocation(globalVar.location),
            cloneTypeNullable(globalVar.type),
    ).also { globalVar.copyUserDataTo(it) }

    /**
     * Consulted only by cloneCfg, before a statement is cloned; returning false drops it from its
     * block, and a block that loses every statement stays in the graph as an empty block.
     */
    fun filterStatement(stmt: IrStatement): Boolean = true

    fun cloneStatement(stmt: IrStatement): IrStatement = stmt.clone(this)

    fun cloneLocalVarDeclarationStmt(stmt: IrLocalVarDeclarationStmt): IrLocalVarDeclarationStmt = IrLocalVarDeclarationStmt(
            cloneVarID(stmt.name),
            stmt.isTempVar,
            cloneLocation(stmt.location),
    )

    /**
     * The assigned variable goes through cloneResultVarID instead of cloneVarID, so an
     * implementation can treat definitions differently from uses.
     */
    fun cloneAssignmentStmt(stmt: IrAssignmentStmt): IrAssignmentStmt = IrAssignmentStmt(
            cloneResultVarID(stmt.result),
            cloneExpr(stmt.value),
            cloneLocation(stmt.location),
    )

    fun cloneReturnStmt(stmt: IrReturnStmt): IrReturnStmt = IrReturnStmt(
            cloneExpr(stmt.value),
            cloneLocation(stmt.location),
    )

    fun cloneLoadStmt(stmt: IrLoadStmt): IrLoadStmt = IrLoadStmt(
            cloneResultVarID(stmt.result),
            cloneVarID(stmt.receiver),
            cloneRecordIDNullable(stmt.receiverDeclaredRecord),
            cloneFieldID(stmt.field),
            cloneLocation(stmt.location),
    )

    fun cloneStoreStmt(stmt: IrStoreStmt): IrStoreStmt = IrStoreStmt(
            cloneVarID(stmt.receiver),
            cloneRecordIDNullable(stmt.receiverDeclaredRecord),
            cloneFieldID(stmt.field),
            cloneExpr(stmt.value),
            cloneLocation(stmt.location),
    )

    /**
     * The result is optional here, so cloneResultVarIDNullable skips it when absent and the clone
     * keeps a null result.
     */
    fun cloneMapGetStmt(stmt: IrMapGetStmt): IrMapGetStmt = IrMapGetStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneVarID(stmt.map),
            cloneExpr(stmt.key),
            cloneTypeNullable(stmt.valueDeclaredType),
            cloneLocation(stmt.location),
    )

    fun cloneMapSetStmt(stmt: IrMapSetStmt): IrMapSetStmt = IrMapSetStmt(
            cloneVarID(stmt.map),
            cloneExpr(stmt.key),
            cloneVarID(stmt.value),
            cloneLocation(stmt.location),
    )

    /**
     * The condition goes through cloneCondition, so a condition stored in a statement is cloned
     * the same way as one guarding a conditional jump.
     */
    fun cloneAssignmentOfConditionStmt(stmt: IrAssignmentOfConditionStmt): IrAssignmentOfConditionStmt = IrAssignmentOfConditionStmt(
            cloneResultVarID(stmt.result),
            cloneCondition(stmt.condition),
            cloneLocation(stmt.location),
    )

    fun cloneRequirementStmt(stmt: IrRequirementStmt): IrRequirementStmt = IrRequirementStmt(
            cloneCondition(stmt.condition),
            cloneLocation(stmt.location),
    )

    fun cloneNewRecordInstanceStmt(stmt: IrNewRecordInstanceStmt): IrNewRecordInstanceStmt = IrNewRecordInstanceStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneRecordID(stmt.record),
            cloneLocation(stmt.location),
    )

    fun cloneNewArrayStmt(stmt: IrNewArrayStmt): IrNewArrayStmt = IrNewArrayStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneExpr(stmt.length),
            cloneLocation(stmt.location),
    )

    fun cloneCopyStmt(stmt: IrCopyStmt): IrCopyStmt = IrCopyStmt(
            cloneVarID(stmt.source),
            cloneVarID(stmt.dest),
            cloneRecordID(stmt.record),
            cloneLocation(stmt.location),
    )

    fun cloneLoadRefStmt(stmt: IrLoadRefStmt): IrLoadRefStmt = IrLoadRefStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneVarID(stmt.reference),
            cloneLocation(stmt.location),
    )

    fun cloneStoreRefStmt(stmt: IrStoreRefStmt): IrStoreRefStmt = IrStoreRefStmt(
            cloneVarID(stmt.reference),
            cloneExpr(stmt.value),
            cloneLocation(stmt.location),
    )

    fun cloneGetReferenceStmt(stmt: IrGetReferenceStmt): IrGetReferenceStmt = IrGetReferenceStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneVarID(stmt.variable),
            stmt.referenceKind,
            cloneLocation(stmt.location),
    )

    /**
     * Each argument is cloned through cloneExpr, and the callee through cloneFunctionID, which
     * lets a renaming cloner redirect calls.
     */
    fun cloneStaticCallStmt(stmt: IrStaticCallStmt): IrStaticCallStmt = IrStaticCallStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneFunctionID(stmt.callee),
            stmt.arguments.map { cloneExpr(it) },
            cloneTypeNullable(stmt.returnType),
            cloneLocation(stmt.location),
    )

    /**
     * The receiver goes through cloneVarRefExpr rather than cloneExpr so the rebuilt statement
     * still receives an IrVarRefExpr; the signature is shared with the source statement.
     */
    fun cloneVirtualCallStmt(stmt: IrVirtualCallStmt): IrVirtualCallStmt = IrVirtualCallStmt(
            cloneResultVarIDNullable(stmt.result),
            cloneVarRefExpr(stmt.receiver),
            cloneRecordIDNullable(stmt.receiverDeclaredRecord),
            stmt.signature,
            stmt.arguments.map { cloneExpr(it) },
            cloneTypeNullable(stmt.returnType),
            cloneLocation(stmt.location),
    )

    /**
     * The isLibraryCall flag is copied as-is and is passed after the location, matching this
     * constructor's parameter order.
     */
    fun cloneUnknownCallStmt(stmt: IrUnknownCallStmt): IrUnknownCallStmt = IrUnknownCallStmt(
            cloneResultVarIDNullable(stmt.result),
            stmt.arguments.map { cloneExpr(it) },
            cloneLocation(stmt.location),
            stmt.isLibraryCall,
    )

    fun cloneCastStmt(stmt: IrCastStmt): IrCastStmt = IrCastStmt(
            cloneVarID(stmt.variable),
            cloneType(stmt.type),
            cloneLocation(stmt.location),
    )

    /**
     * Every joined expression is cloned in order, so the clone has exactly as many operands as the
     * source.
     */
    fun cloneJoinStmt(stmt: IrJoinStatement): IrJoinStatement = IrJoinStatement(
            cloneResultVarID(stmt.result),
            stmt.exprs.map { cloneExpr(it) },
            cloneLocation(stmt.location),
    )

    fun cloneUncontrolledVarStmt(stmt: IrUncontrolledVarStmt): IrUncontrolledVarStmt = IrUncontrolledVarStmt(
            cloneVarID(stmt.variable),
            cloneLocation(stmt.location),
    )

    fun cloneVarInvalidationStmt(stmt: IrVarInvalidationStmt): IrVarInvalidationStmt = IrVarInvalidationStmt(
            cloneVarID(stmt.variable),
            cloneLocation(stmt.location),
    )

    fun cloneVarDereferenceStmt(stmt: IrVarDereferenceStmt): IrVarDereferenceStmt = IrVarDereferenceStmt(
            cloneVarID(stmt.variable),
            stmt.requireNotNullAfterDereference,
            cloneLocation(stmt.location),
    )

    /**
     * The custom function object is shared, not cloned; only the operand variables and the result
     * go through the identifier hooks.
     */
    fun cloneCustomEvaluationStmt(stmt: IrCustomEvaluationStmt): IrCustomEvaluationStmt = IrCustomEvaluationStmt(
            cloneResultVarID(stmt.result),
            stmt.operands.map { cloneVarID(it) },
            stmt.function,
            cloneLocation(stmt.location),
    )

    fun cloneVarMayBeNilAssumptionInstruction(stmt: IrVarMayBeNilAssumptionStmt): IrVarMayBeNilAssumptionStmt = IrVarMayBeNilAssumptionStmt(
            cloneVarID(stmt.variable),
            cloneLocation(stmt.location),
    )

    /**
     * Entry point for every condition kind; the per-kind methods below rebuild the operands
     * through cloneExpr, cloneVarID or cloneType.
     */
    fun cloneCondition(condition: IrCondition): IrCondition = condition.clone(this)

    fun cloneComparisonCondition(condition: IrComparisonCondition): IrComparisonCondition = IrComparisonCondition(
            cloneExpr(condition.left),
            cloneExpr(condition.right),
            condition.kind,
            cloneLocation(condition.location),
    )

    fun cloneConstantCondition(condition: IrConstantCondition): IrConstantCondition = IrConstantCondition(
            condition.branch,
            cloneLocation(condition.location),
    )

    fun cloneInstanceofCondition(condition: IrInstanceofCondition): IrInstanceofCondition = IrInstanceofCondition(
            cloneVarID(condition.variable),
            cloneType(condition.type),
            cloneLocation(condition.location),
    )

    fun cloneCustomEvaluationCondition(condition: IrCustomEvaluationCondition): IrCustomEvaluationCondition = IrCustomEvaluationCondition(
            condition.operands.map { cloneVarID(it) },
            condition.function,
            cloneLocation(condition.location),
    )

    fun cloneUnsupportedCondition(condition: IrUnsupportedCondition): IrUnsupportedCondition = IrUnsupportedCondition(
            cloneLocation(condition.location),
    )

    /**
     * Entry point for every expression kind; the call reaches one of cloneVarRefExpr,
     * cloneConstantExpr or cloneUnknownExpr through the expression's own clone.
     */
    fun cloneExpr(expr: IrExpr): IrExpr = expr.clone(this)

    fun cloneVarRefExpr(varRef: IrVarRefExpr): IrVarRefExpr = IrVarRefExpr(
            cloneVarID(varRef.variable),
            cloneLocation(varRef.location),
    )

    fun cloneConstantExpr(constExpr: IrConstantExpr): IrConstantExpr = IrConstantExpr(cloneConstant(constExpr.const))

    /**
     * The same instance is returned, so the source tree and the clone share this expression
     * object.
     */
    fun cloneUnknownExpr(unknownExpr: IrUnknownExpr): IrUnknownExpr = unknownExpr

    fun cloneConstant(const: IrConstant): IrConstant = const.clone(this)

    fun cloneIntConstant(const: IrIntConstant): IrIntConstant = IrIntConstant(const.value)

    fun cloneValueConstant(const: IrValueConstant): IrValueConstant = IrValueConstant(const.value)

    /**
     * The string value is kept, and its optional type goes through cloneTypeNullable, so type
     * rewrites also reach string constants.
     */
    fun cloneStringConstant(const: IrStringConstant): IrStringConstant = IrStringConstant(const.value, cloneTypeNullable(const.type))

    fun cloneBoolConstant(const: IrBoolConstant): IrBoolConstant = IrBoolConstant(const.value)

    fun cloneIdentifier(identifier: IrIdentifier): IrIdentifier = identifier.clone(this)

    /**
     * Each call builds a new object from the attribute, so two references to one variable produce
     * two distinct IrVarID objects in the clone, each carrying a copy of the user data.
     */
    fun cloneVarID(varID: IrVarID): IrVarID = IrVarID(varID.attr).also { varID.copyUserDataTo(it) }

    fun cloneVarIDNullable(varID: IrVarID?): IrVarID? = varID?.let { cloneVarID(it) }

    /**
     * Defaults to cloneVarID; it exists as a separate hook for the variables a statement defines.
     */
    fun cloneResultVarID(varID: IrVarID): IrVarID = cloneVarID(varID)

    fun cloneResultVarIDNullable(varID: IrVarID?): IrVarID? = varID?.let { cloneResultVarID(it) }

    fun cloneObjectID(objectID: IrObjectID): IrObjectID = IrObjectID(objectID.attr).also { objectID.copyUserDataTo(it) }

    fun cloneRecordID(recordID: IrRecordID): IrRecordID = IrRecordID(recordID.attr).also { recordID.copyUserDataTo(it) }

    fun cloneRecordIDNullable(recordID: IrRecordID?): IrRecordID? = recordID?.let { cloneRecordID(it) }

    fun cloneFieldID(fieldID: IrFieldID): IrFieldID = IrFieldID(fieldID.attr).also { fieldID.copyUserDataTo(it) }

    fun cloneFunctionID(functionID: IrFunctionID): IrFunctionID = IrFunctionID(functionID.attr).also { functionID.copyUserDataTo(it) }

    /**
     * Locations are immutable from this cloner's point of view and are shared between source and
     * clone.
     */
    fun cloneLocation(location: IrLocation): IrLocation = location

    /**
     * Blocks are cloned first to build an old-to-new mapping, and then every jump is rebuilt
     * against that mapping. For example, blocks A and B with a jump A to B give the mapping {A to
     * A', B to B'} and the new jump A' to B'. Start and exit blocks are remapped in the same way.
     */
    fun cloneCfg(cfg: IrCfg): IrCfg {
        val blockMapping = mutableMapOf<IrCFGBlock, IrCFGBlock>()
        // Filtering happens before cloning, so a rejected statement never reaches cloneStatement;
        // the block list becomes a set.
        val newBlocks = cfg.blocks.map { block ->
            IrCFGBlock.create(block.instructions.filter(::filterStatement).map { cloneStatement(it) }).also { blockMapping[block] = it }
        }.toSet()
        // With no blocks there is nothing to remap, so the original graph instance itself is
        // returned, not a copy.
        if (blockMapping.isEmpty()) return cfg
        // Each jump is keyed by its source block, so both the key and the jump's targets must be
        // remapped to point into the new graph.
        val newJumps = cfg.jumps.map { (key, jump) ->
            cloneCfgMapBlock(blockMapping, key) to cloneCfgMapTargets(jump, blockMapping)
        }.toMap()
        // A start or exit block that is missing from the mapping stays the original block, as in
        // cloneCfgMapBlock.
        return IrCfg(newBlocks, newJumps, cloneCfgMapBlock(blockMapping, cfg.startBlock), cloneCfgMapBlock(blockMapping, cfg.exitBlock))
    }

    /**
     * Filtering runs first and the survivors are cloned in their original order; the resulting
     * list is turned into a project by the factory's shared instance.
     */
    fun cloneProject(project: IrProject): IrProject {
        return IrProjectFactory.getInstance().getProject(
                project.declarations.filter(::filterTopLevelDecl).map(::cloneTopLevelDecl)
        )
    }

    fun cloneDeclaration(declaration: IrDeclaration): IrDeclaration = declaration.clone(this)

    fun cloneType(type: IrType): IrType = type.clone(this)

    fun cloneTypeNullable(type: IrType?): IrType? = type?.let { cloneType(it) }

    /**
     * The nullability flag is copied, and only the referenced record ID goes through
     * cloneRecordID.
     */
    fun cloneRecordType(type: IrRecordType): IrRecordType = IrRecordType(cloneRecordID(type.record), type.isNullable)

    /**
     * Primitive types are shared rather than copied, just like locations.
     */
    fun clonePrimitiveType(type: IrPrimitiveType): IrPrimitiveType = type

    /**
     * The base record and each substitution record are cloned in order, so a record renaming
     * applies to every record the type refers to.
     */
    fun cloneTypeWithSubstitutions(type: IrTypeWithSubstitutions): IrTypeWithSubstitutions = IrTypeWithSubstitutions(
            cloneRecordID(type.record),
            type.substitutions.map { cloneRecordID(it) },
            type.isNullable,
    )

    // Blocks without a cloned counterpart are kept as they are.
    private fun cloneCfgMapBlock(blockMapping: Map<IrCFGBlock, IrCFGBlock>, block: IrCFGBlock): IrCFGBlock = blockMapping[block] ?: block

    /**
     * The conditional jump's condition is cloned through cloneCondition, but it is never checked
     * against filterStatement, so jumps always survive. Both branch targets are remapped
     * separately, so a jump whose two branches name the same block keeps them the same.
     */
    private fun cloneCfgMapTargets(jump: IrJump, blockMapping: Map<IrCFGBlock, IrCFGBlock>): IrJump = when (jump) {
        is IrConditionalJump -> IrConditionalJump(
                cloneCondition(jump.condition),
                cloneCfgMapBlock(blockMapping, jump.trueBranch),
                cloneCfgMapBlock(blockMapping, jump.falseBranch),
        )
        is IrUnconditionalJump -> IrUnconditionalJump(cloneCfgMapBlock(blockMapping, jump.nextBlock))
    }
}
