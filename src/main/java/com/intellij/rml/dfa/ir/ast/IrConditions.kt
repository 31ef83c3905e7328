/*
 * Defines the conditions that guard conditional jumps, requirements and condition assignments.
 * Each kind stores its source location in the base class and clones itself by calling the IrCloner
 * method for that kind, so a single cloner decides how every condition is copied. IrEqualityKind
 * maps the two comparison operators to values.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation

/**
 * text is the operator as written in the IR; only parse reads it.
 */
enum class IrEqualityKind(private val text: String) {
    EQUAL("=="),
    NOT_EQUAL("!=");

    companion object {
        /**
         * Throws NoSuchElementException for any text but "==" and "!=".
         */
        fun parse(text: String): IrEqualityKind = entries.first { it.text == text }
    }
}

abstract class IrCondition(val location: IrLocation) {
    abstract fun clone(cloner: IrCloner): IrCondition
}

class IrComparisonCondition(val left: IrExpr, val right: IrExpr, val kind: IrEqualityKind, location: IrLocation) : IrCondition(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneComparisonCondition(this)
}

class IrConstantCondition(val branch: Boolean, location: IrLocation) : IrCondition(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneConstantCondition(this)
}

class IrInstanceofCondition(val variable: IrVarID, val type: IrType, location: IrLocation) : IrCondition(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneInstanceofCondition(this)
}

/**
 * function is typed Any, and its operands are plain variable identifiers rather than expressions.
 */
class IrCustomEvaluationCondition(val operands: List<IrVarID>, val function: Any, location: IrLocation) : IrCondition(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneCustomEvaluationCondition(this)
}

/**
 * This condition carries nothing but its location.
 */
class IrUnsupportedCondition(location: IrLocation) : IrCondition(location) {
    override fun clone(cloner: IrCloner) = cloner.cloneUnsupportedCondition(this)
}
