/*
 * Defines the operands used by statements and conditions: a variable reference, a constant, or the
 * unknown expression. Constants form their own hierarchy with int, text-kept integer, string and
 * boolean kinds. As throughout the IR, clone dispatches to the matching IrCloner method.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation

interface IrExpr {
    fun clone(cloner: IrCloner): IrExpr
}

class IrVarRefExpr(val variable: IrVarID, val location: IrLocation) : IrExpr {
    override fun clone(cloner: IrCloner) = cloner.cloneVarRefExpr(this)
}

class IrConstantExpr(val const: IrConstant) : IrExpr {
    override fun clone(cloner: IrCloner) = cloner.cloneConstantExpr(this)
}

/**
 * IrUnknownExpr is one shared object, so every unknown operand is the same instance; its clone is
 * whatever cloneUnknownExpr returns.
 */
object IrUnknownExpr : IrExpr {
    override fun clone(cloner: IrCloner) = cloner.cloneUnknownExpr(this)
}

interface IrConstant {
    fun clone(cloner: IrCloner): IrConstant
}

class IrIntConstant(val value: Int) : IrConstant {
    override fun clone(cloner: IrCloner) = cloner.cloneIntConstant(this)
}

/**
 * An integer literal kept as its text, for example one that does not fit in an Int.
 */
class IrValueConstant(val value: String) : IrConstant {
    override fun clone(cloner: IrCloner) = cloner.cloneValueConstant(this)
}

/**
 * A string constant may also carry a declared type, or null.
 */
class IrStringConstant(val value: String, val type: IrType?) : IrConstant {
    override fun clone(cloner: IrCloner) = cloner.cloneStringConstant(this)
}

class IrBoolConstant(val value: Boolean) : IrConstant {
    override fun clone(cloner: IrCloner) = cloner.cloneBoolConstant(this)
}
