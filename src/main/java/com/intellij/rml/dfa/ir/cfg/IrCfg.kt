package com.intellij.rml.dfa.ir.cfg

import com.intellij.rml.dfa.ir.ast.IrCondition
import com.intellij.rml.dfa.ir.ast.IrStatement

/**
 * A basic block; blocks are compared by identity, so they can key the jump map.
 */
class IrCFGBlock private constructor(val instructions: MutableList<IrStatement>) {
    companion object {
        /**
         * The list is copied, so later changes to the caller's list never reach the block, while
         * instructions still accepts additions.
         */
        fun create(instructions: List<IrStatement>): IrCFGBlock = IrCFGBlock(instructions.toMutableList())
    }
}

/**
 * The class is sealed, so a `when` over a jump needs only these two cases and no else.
 */
sealed class IrJump

/**
 * trueBranch is taken when the condition holds; both targets should be in the same IrCfg's blocks.
 */
class IrConditionalJump(val condition: IrCondition, val trueBranch: IrCFGBlock, val falseBranch: IrCFGBlock) : IrJump()

class IrUnconditionalJump(val nextBlock: IrCFGBlock) : IrJump()

/**
 * A function body: each block has at most one jump out of it.
 */
class IrCfg(val blocks: Set<IrCFGBlock>, val jumps: Map<IrCFGBlock, IrJump>, val startBlock: IrCFGBlock, val exitBlock: IrCFGBlock)
