/*
 * Defines the declarations a program is built from: functions, records and global variables at top
 * level, with parameters and fields nested inside them. The top-level kinds extend
 * IrUserDataHolder, so analysis data can be attached to them and carried over by a cloner. They
 * also narrow clone's return type to IrTopLevelDecl, which keeps a cloned project's declaration
 * list top-level. Every clone call defers to the IrCloner method for its kind.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.cfg.IrCfg

interface IrDeclaration {
    fun clone(cloner: IrCloner): IrDeclaration
}

interface IrTopLevelDecl : IrDeclaration {
    /**
     * This covariant override lets cloneProject build a new list of top-level declarations without
     * casts.
     */
    override fun clone(cloner: IrCloner): IrTopLevelDecl
}

class IrFunctionDecl(
        val name: IrFunctionID,
        val parameters: List<IrParameterDecl>,
        val parametersMayBeAliased: List<Set<Int>>,
        val isPrivate: Boolean,
        val isStaticInitializerFunction: Boolean,
        val body: IrCfg,
        val location: IrLocation,
        val returnType: IrType?,
) : IrUserDataHolder(), IrTopLevelDecl {
    override fun clone(cloner: IrCloner) = cloner.cloneFunctionDecl(this)
}

/**
 * virtualMethods maps a virtual method name to the function implementing it; in the parser test
 * "get" maps to Node_get.
 */
class IrRecordDecl(
        val name: IrRecordID,
        val superRecords: List<IrRecordID>,
        val fields: List<IrFieldDecl>,
        val virtualMethods: Map<String, IrFunctionID>,
        val isMap: Boolean,
        val supportsMultipleInheritance: Boolean,
        val location: IrLocation,
) : IrUserDataHolder(), IrTopLevelDecl {
    override fun clone(cloner: IrCloner) = cloner.cloneRecordDecl(this)
}

class IrGlobalVarDecl(val name: IrVarID, val isPrivateOrConst: Boolean, val location: IrLocation, val type: IrType?) :
        IrUserDataHolder(), IrTopLevelDecl {
    override fun clone(cloner: IrCloner) = cloner.cloneGlobalVarDecl(this)
}

class IrParameterDecl(val name: IrVarID, val location: IrLocation, val type: IrType?) : IrDeclaration {
    override fun clone(cloner: IrCloner) = cloner.cloneParameterDecl(this)
}

class IrFieldDecl(val name: IrFieldID, val location: IrLocation, val type: IrType?) : IrDeclaration {
    override fun clone(cloner: IrCloner) = cloner.cloneFieldDecl(this)
}
