/*
 * Defines declared types: a record type that may be nullable, one shared primitive type, and a
 * record type with record arguments substituted. Each of them clones through IrCloner.
 */
package com.intellij.rml.dfa.ir.ast

interface IrType {
    fun clone(cloner: IrCloner): IrType
}

class IrRecordType(val record: IrRecordID, val isNullable: Boolean) : IrType {
    override fun clone(cloner: IrCloner) = cloner.cloneRecordType(this)
}

object IrPrimitiveType : IrType {
    override fun clone(cloner: IrCloner) = cloner.clonePrimitiveType(this)
}

class IrTypeWithSubstitutions(val record: IrRecordID, val substitutions: List<IrRecordID>, val isNullable: Boolean) : IrType {
    override fun clone(cloner: IrCloner) = cloner.cloneTypeWithSubstitutions(this)
}
