/*
 * Holds a program as an ordered list of top-level declarations. Cloning hands the whole project to
 * an IrCloner, and the factory keeps one shared instance that wraps declaration lists into
 * projects.
 */
package com.intellij.rml.dfa.ir

import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrTopLevelDecl

class IrProject(val declarations: List<IrTopLevelDecl>) {
    fun clone(cloner: IrCloner): IrProject = cloner.cloneProject(this)
}

class IrProjectFactory {
    fun getProject(declarations: List<IrTopLevelDecl>): IrProject = IrProject(declarations)

    companion object {
        private val instance = IrProjectFactory()

        fun getInstance(): IrProjectFactory = instance
    }
}
