/*
 * Defines the statements that fill a basic block: declarations and assignments, field loads and
 * stores, map reads and writes, allocations, reference reads and writes, static, virtual and
 * unknown calls, casts, joins and per-variable markers. Every statement keeps its location in the
 * base class, and clone dispatches to the IrCloner method for that kind, so one cloner can rewrite
 * or drop any statement. Result fields typed IrVarID? may be null. Value fields typed IrExpr
 * accept a variable reference, a constant or the unknown expression, whereas fields typed IrVarID
 * must name a variable.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation

abstract class IrStatement(val location: IrLocation) {
    abstract fun clone(cloner: IrCloner): IrStatement
}

/**
 * IrCfgBuilder.addLocalVarDeclarationStmt takes the same three arguments in the same order.
 */
class IrLocalVarDeclarationStmt(val name: IrVarID, val isTempVar: Boolean, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneLocalVarDeclarationStmt(this)
}

/**
 * In the cloner test, "var b = a" yields one of these, with an IrVarRefExpr to a as its value, and
 * renaming changes both sides.
 */
class IrAssignmentStmt(val result: IrVarID, val value: IrExpr, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneAssignmentStmt(this)
}

/**
 * The returned value is an expression, so a constant can be returned directly.
 */
class IrReturnStmt(val value: IrExpr, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneReturnStmt(this)
}

/**
 * receiverDeclaredRecord may be null. In the parser test, loading this.next with this declared as
 * Node records Node.
 */
class IrLoadStmt(
        val result: IrVarID,
        val receiver: IrVarID,
        val receiverDeclaredRecord: IrRecordID?,
        val field: IrFieldID,
        location: IrLocation,
) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneLoadStmt(this)
}

/**
 * A store mirrors a load, except that the stored value is an expression rather than a variable.
 */
class IrStoreStmt(
        val receiver: IrVarID,
        val receiverDeclaredRecord: IrRecordID?,
        val field: IrFieldID,
        val value: IrExpr,
        location: IrLocation,
) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneStoreStmt(this)
}

/**
 * The key is an expression, while the map itself must be a variable.
 */
class IrMapGetStmt(
        val result: IrVarID?,
        val map: IrVarID,
        val key: IrExpr,
        val valueDeclaredType: IrType?,
        location: IrLocation,
) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneMapGetStmt(this)
}

/**
 * Unlike the key, the stored value must be a variable here, not an expression.
 */
class IrMapSetStmt(val map: IrVarID, val key: IrExpr, val value: IrVarID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneMapSetStmt(this)
}

/**
 * result receives the outcome of condition.
 */
class IrAssignmentOfConditionStmt(val result: IrVarID, val condition: IrCondition, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneAssignmentOfConditionStmt(this)
}

/**
 * A requirement holds a condition without branching on it.
 */
class IrRequirementStmt(val condition: IrCondition, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneRequirementStmt(this)
}

class IrNewRecordInstanceStmt(val result: IrVarID?, val record: IrRecordID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneNewRecordInstanceStmt(this)
}

/**
 * length is an expression, so a constant or a variable can size the array.
 */
class IrNewArrayStmt(val result: IrVarID?, val length: IrExpr, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneNewArrayStmt(this)
}

/**
 * Note the order, source before dest. IrCfgBuilder.addRecordCopyStmt passes them in that same
 * order.
 */
class IrCopyStmt(val source: IrVarID, val dest: IrVarID, val record: IrRecordID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneCopyStmt(this)
}

class IrLoadRefStmt(val result: IrVarID?, val reference: IrVarID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneLoadRefStmt(this)
}

class IrStoreRefStmt(val reference: IrVarID, val value: IrExpr, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneStoreRefStmt(this)
}

/**
 * referenceKind is free text and is kept as given.
 */
class IrGetReferenceStmt(val result: IrVarID?, val variable: IrVarID, val referenceKind: String, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneGetReferenceStmt(this)
}

/**
 * In the parser test, a call to an undeclared callee fails with "Unresolved function g".
 */
class IrStaticCallStmt(
        val result: IrVarID?,
        val callee: IrFunctionID,
        val arguments: List<IrExpr>,
        val returnType: IrType?,
        location: IrLocation,
) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneStaticCallStmt(this)
}

/**
 * The receiver is an IrVarRefExpr, so it keeps its own location. signature names the method looked
 * up, as in p.get() in the parser test, where the receiver counts as the first argument in the
 * arity check.
 */
class IrVirtualCallStmt(
        val result: IrVarID?,
        val receiver: IrVarRefExpr,
        val receiverDeclaredRecord: IrRecordID?,
        val signature: String,
        val arguments: List<IrExpr>,
        val returnType: IrType?,
        location: IrLocation,
) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneVirtualCallStmt(this)
}

/**
 * isLibraryCall follows location in the parameter list. IrCfgBuilder always passes false.
 */
class IrUnknownCallStmt(val result: IrVarID?, val arguments: List<IrExpr>, location: IrLocation, val isLibraryCall: Boolean) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneUnknownCallStmt(this)
}

/**
 * There is no result variable: the cast applies to variable itself.
 */
class IrCastStmt(val variable: IrVarID, val type: IrType, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneCastStmt(this)
}

/**
 * The class is named IrJoinStatement, but its cloner method is cloneJoinStmt; result combines the
 * listed expressions.
 */
class IrJoinStatement(val result: IrVarID, val exprs: List<IrExpr>, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneJoinStmt(this)
}

class IrUncontrolledVarStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneUncontrolledVarStmt(this)
}

class IrVarInvalidationStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneVarInvalidationStmt(this)
}

/**
 * The flag travels with the dereference so that each clone carries it too.
 */
class IrVarDereferenceStmt(val variable: IrVarID, val requireNotNullAfterDereference: Boolean, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneVarDereferenceStmt(this)
}

/**
 * function is opaque, as it is in IrCustomEvaluationCondition, and operands are variables only.
 */
class IrCustomEvaluationStmt(val result: IrVarID, val operands: List<IrVarID>, val function: Any, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneCustomEvaluationStmt(this)
}

/**
 * The cloner method ends in Instruction, not Stmt, so an override must use that name to take
 * effect.
 */
class IrVarMayBeNilAssumptionStmt(val variable: IrVarID, location: IrLocation) : IrStatement(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneVarMayBeNilAssumptionInstruction(this)
}
