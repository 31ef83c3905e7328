/*
 * Wraps an Attribute in separate identifier types for variables, objects, records, fields and
 * functions, so a signature that asks for one kind rejects the others. Each identifier prints as
 * its attribute's text and holds user data, which a renaming cloner can copy to the new
 * identifier.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.attributes.Attribute

abstract class IrIdentifier(val attr: Attribute) : IrUserDataHolder() {
    abstract fun clone(cloner: IrCloner): IrIdentifier

    /**
     * Tests and the example compare names through this text, for example "new_a" after renaming.
     */
    override fun toString(): String = attr.toString()
}

class IrVarID(attr: Attribute) : IrIdentifier(attr) {
    override fun clone(cloner: IrCloner) = cloner.cloneVarID(this)
}

class IrObjectID(attr: Attribute) : IrIdentifier(attr) {
    override fun clone(cloner: IrCloner) = cloner.cloneObjectID(this)
}

class IrRecordID(attr: Attribute) : IrIdentifier(attr) {
    override fun clone(cloner: IrCloner) = cloner.cloneRecordID(this)
}

class IrFieldID(attr: Attribute) : IrIdentifier(attr) {
    override fun clone(cloner: IrCloner) = cloner.cloneFieldID(this)
}

class IrFunctionID(attr: Attribute) : IrIdentifier(attr) {
    override fun clone(cloner: IrCloner) = cloner.cloneFunctionID(this)
}
