/*
 * Assembles an IrCfg step by step while a function body is translated. The add methods append
 * statements to lastAddedBlock. createBlock, addBlock and the two jump setters shape the control
 * flow, and the setters only record edges in a map keyed by source block. The order of calls
 * therefore decides which block each statement lands in. It also decides, through build, which
 * blocks become start and exit: the first block created, and whichever block is current at the
 * end. Blocks stay in creation order, and build keeps that order.
 */
package com.intellij.rml.dfa.ir.cfg

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrAssignmentOfConditionStmt
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrCastStmt
import com.intellij.rml.dfa.ir.ast.IrCondition
import com.intellij.rml.dfa.ir.ast.IrCopyStmt
import com.intellij.rml.dfa.ir.ast.IrExpr
import com.intellij.rml.dfa.ir.ast.IrFieldID
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.ir.ast.IrJoinStatement
import com.intellij.rml.dfa.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.ir.ast.IrLocalVarDeclarationStmt
import com.intellij.rml.dfa.ir.ast.IrMapGetStmt
import com.intellij.rml.dfa.ir.ast.IrMapSetStmt
import com.intellij.rml.dfa.ir.ast.IrNewArrayStmt
import com.intellij.rml.dfa.ir.ast.IrNewRecordInstanceStmt
import com.intellij.rml.dfa.ir.ast.IrRecordID
import com.intellij.rml.dfa.ir.ast.IrRequirementStmt
import com.intellij.rml.dfa.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrStaticCallStmt
import com.intellij.rml.dfa.ir.ast.IrStoreStmt
import com.intellij.rml.dfa.ir.ast.IrType
import com.intellij.rml.dfa.ir.ast.IrUncontrolledVarStmt
import com.intellij.rml.dfa.ir.ast.IrUnknownCallStmt
import com.intellij.rml.dfa.ir.ast.IrVarDereferenceStmt
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.ast.IrVarInvalidationStmt
import com.intellij.rml.dfa.ir.ast.IrVarRefExpr
import com.intellij.rml.dfa.ir.ast.IrVirtualCallStmt

/**
 * Builds a function's control-flow graph block by block. Statements go into the current block,
 * which starts as the start block; build() takes the current block as the exit.
 */
class IrCfgBuilder {
    /**
     * The list starts with one empty block, which build returns as the start block. Blocks are
     * only appended, so first() never changes.
     */
    private val blocks = mutableListOf(IrCFGBlock.create(emptyList()))
    /**
     * Holds at most one jump per source block; a block without an entry has no successor.
     */
    private val jumps = mutableMapOf<IrCFGBlock, IrJump>()

    /**
     * Only createBlock moves this, and addBlock reaches it through createBlock.
     */
    var lastAddedBlock: IrCFGBlock = blocks.first()
        private set

    /**
     * A new block with no edge into it; it becomes the current block.
     */
    fun createBlock(): IrCFGBlock = IrCFGBlock.create(emptyList()).also {
        blocks.add(it)
        // The new block becomes current only after it is listed, so the next add call fills it.
        lastAddedBlock = it
    }

    /**
     * A new block that the current block jumps to; it becomes the current block.
     */
    fun addBlock(): IrCFGBlock {
        // from must be captured before createBlock moves lastAddedBlock. Otherwise the jump would
        // go from the new block to itself.
        val from = lastAddedBlock
        return createBlock().also { setUnconditionalJump(from, it) }
    }

    // A block has at most one jump, so a later call for the same block replaces the earlier one.
    fun setUnconditionalJump(from: IrCFGBlock, to: IrCFGBlock) {
        jumps[from] = IrUnconditionalJump(to)
    }

    /**
     * The condition comes last here but first in IrConditionalJump. Like the unconditional setter,
     * this replaces any jump already recorded for from, including one that addBlock set.
     */
    fun setConditionalJump(from: IrCFGBlock, trueBranch: IrCFGBlock, falseBranch: IrCFGBlock, condition: IrCondition) {
        jumps[from] = IrConditionalJump(condition, trueBranch, falseBranch)
    }

    /**
     * The list and map are copied, but the blocks are not. A statement added after build still
     * lands in a block of the returned graph.
     */
    fun build(): IrCfg = IrCfg(blocks.toSet(), jumps.toMap(), blocks.first(), lastAddedBlock)

    private fun add(stmt: IrStatement) {
        // Statements keep the order of the calls. Nothing stops adding to a block that already has
        // a jump.
        lastAddedBlock.instructions.add(stmt)
    }

    fun addLocalVarDeclarationStmt(name: IrVarID, isTempVar: Boolean, location: IrLocation) =
            add(IrLocalVarDeclarationStmt(name, isTempVar, location))

    /**
     * For example, "var b = a" becomes an assignment to b whose value is an IrVarRefExpr to a.
     */
    fun addAssignmentStmt(result: IrVarID, value: IrExpr, location: IrLocation) = add(IrAssignmentStmt(result, value, location))

    fun addReturnStmt(value: IrExpr, location: IrLocation) = add(IrReturnStmt(value, location))

    fun addLoadStmt(result: IrVarID, receiver: IrVarID, receiverDeclaredRecord: IrRecordID?, field: IrFieldID, location: IrLocation) =
            add(IrLoadStmt(result, receiver, receiverDeclaredRecord, field, location))

    fun addStoreStmt(receiver: IrVarID, receiverDeclaredRecord: IrRecordID?, field: IrFieldID, value: IrExpr, location: IrLocation) =
            add(IrStoreStmt(receiver, receiverDeclaredRecord, field, value, location))

    /**
     * result may be null; the statement is added anyway.
     */
    fun addMapGetStmt(result: IrVarID?, map: IrVarID, key: IrExpr, valueDeclaredType: IrType?, location: IrLocation) =
            add(IrMapGetStmt(result, map, key, valueDeclaredType, location))

    fun addMapSetStmt(map: IrVarID, key: IrExpr, value: IrVarID, location: IrLocation) = add(IrMapSetStmt(map, key, value, location))

    fun addAssignmentOfConditionStmt(result: IrVarID, condition: IrCondition, location: IrLocation) =
            add(IrAssignmentOfConditionStmt(result, condition, location))

    fun addRequirementStmt(condition: IrCondition, location: IrLocation) = add(IrRequirementStmt(condition, location))

    fun addNewRecordInstanceStmt(result: IrVarID?, record: IrRecordID, location: IrLocation) =
            add(IrNewRecordInstanceStmt(result, record, location))

    fun addNewArrayStmt(result: IrVarID?, length: IrExpr, location: IrLocation) = add(IrNewArrayStmt(result, length, location))

    /**
     * The method name says record copy, but the statement built is an IrCopyStmt.
     */
    fun addRecordCopyStmt(source: IrVarID, dest: IrVarID, record: IrRecordID, location: IrLocation) =
            add(IrCopyStmt(source, dest, record, location))

    fun addStaticCallStmt(result: IrVarID?, callee: IrFunctionID, arguments: List<IrExpr>, returnType: IrType?, location: IrLocation) =
            add(IrStaticCallStmt(result, callee, arguments, returnType, location))

    /**
     * The receiver is passed as an expression with its own location, not as a bare IrVarID.
     */
    fun addVirtualCallStmt(
            result: IrVarID?,
            receiver: IrVarRefExpr,
            receiverDeclaredRecord: IrRecordID?,
            signature: String,
            arguments: List<IrExpr>,
            returnType: IrType?,
            location: IrLocation,
    ) = add(IrVirtualCallStmt(result, receiver, receiverDeclaredRecord, signature, arguments, returnType, location))

    /**
     * Every unknown call built here has isLibraryCall set to false.
     */
    fun addUnknownCallStmt(result: IrVarID?, arguments: List<IrExpr>, location: IrLocation) =
            add(IrUnknownCallStmt(result, arguments, location, isLibraryCall = false))

    fun addCastStmt(variable: IrVarID, type: IrType, location: IrLocation) = add(IrCastStmt(variable, type, location))

    /**
     * This builds an IrJoinStatement whose result takes one of the listed expressions' values.
     */
    fun addJoinStmt(result: IrVarID, exprs: List<IrExpr>, location: IrLocation) = add(IrJoinStatement(result, exprs, location))

    fun addUncontrolledVarStmt(variable: IrVarID, location: IrLocation) = add(IrUncontrolledVarStmt(variable, location))

    fun addVarInvalidationStmt(variable: IrVarID, location: IrLocation) = add(IrVarInvalidationStmt(variable, location))

    /**
     * The flag is passed through unchanged to the statement.
     */
    fun addVarDereferenceStmt(variable: IrVarID, requireNotNullAfterDereference: Boolean, location: IrLocation) =
            add(IrVarDereferenceStmt(variable, requireNotNullAfterDereference, location))
}
