/*
 * Tests IrCloner on a small parsed project with one global and one function that contains an if.
 * The first test renames every variable. It checks that the rename reaches declarations,
 * parameters, assignments and conditions, that user data on the function carries over, and that
 * the cloned graph uses only new blocks whose edges stay inside it. The second test overrides the
 * filter hooks to drop statements or whole declarations. It also expects an empty graph to come
 * back as the same instance.
 */
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ir.cfg.IrCFGBlock
import com.intellij.rml.dfa.ir.cfg.IrCfg
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump
import com.intellij.rml.dfa.test.IrProtoLanguageParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IrClonerTest {
    /**
     * The source gives two assignments, b from a and g inside the if, plus one conditional jump
     * that compares a with b.
     */
    private val project = IrProtoLanguageParser("test.ir", """
        var g: primitive
        fun f(a: primitive) {
          var b = a
          if (a == b) {
            g = 1
          }
        }
    """.trimIndent()).parse()

    /**
     * single() fails if the parse yields anything other than exactly one function.
     */
    private val function = project.declarations.filterIsInstance<IrFunctionDecl>().single()

    @Test
    fun `clones a project with renamed variables onto new blocks`() {
        // JUnit creates a new test instance for each test by default, so this data does not reach
        // the other test.
        function.putUserData("analysis", 42)
        val clone = project.clone(object : IrCloner {
            // The renamer copies each variable's user data. The function's own data must arrive
            // through the default cloner, as the next assertion expects.
            override fun cloneVarID(varID: IrVarID) = IrVarID(Attribute("new_$varID")).also { varID.copyUserDataTo(it) }
        })

        val cloned = clone.declarations.filterIsInstance<IrFunctionDecl>().single()
        assertEquals(42, cloned.getUserData("analysis"))
        // The global is expected at index 0, so cloning must keep declaration order.
        assertEquals("new_g", (clone.declarations[0] as IrGlobalVarDecl).name.toString())
        assertEquals(listOf("new_a"), cloned.parameters.map { it.name.toString() })
        val assignments = cloned.body.blocks.flatMap { it.instructions }.filterIsInstance<IrAssignmentStmt>()
        // This order assumes the cloned blocks keep the original order, with b in the start block
        // and g in the if's true branch.
        assertEquals(listOf("new_b", "new_g"), assignments.map { it.result.toString() })
        assertEquals("new_a", (assignments[0].value as IrVarRefExpr).variable.toString())
        val condition = cloned.body.jumps.values.filterIsInstance<IrConditionalJump>().single().condition as IrComparisonCondition
        assertEquals(listOf("new_a", "new_b"), listOf(condition.left, condition.right).map { (it as IrVarRefExpr).variable.toString() })

        val body = cloned.body
        assertEquals(function.body.blocks.size, body.blocks.size)
        // IrCFGBlock does not override equals, so "in" tests identity: no cloned block may be an
        // original instance.
        assertTrue(body.blocks.none { it in function.body.blocks })
        assertTrue(body.startBlock in body.blocks && body.exitBlock in body.blocks)
        // Every edge must start and end at a cloned block, so no jump leads back into the original
        // graph.
        assertTrue(body.jumps.keys.all { it in body.blocks })
        assertTrue(body.jumps.values.all { jump ->
            when (jump) {
                is IrConditionalJump -> jump.trueBranch in body.blocks && jump.falseBranch in body.blocks
                is IrUnconditionalJump -> jump.nextBlock in body.blocks
            }
        })
    }

    @Test
    fun `filters drop statements and declarations and an empty cfg is returned as is`() {
        val noAssignments = project.clone(object : IrCloner {
            override fun filterStatement(stmt: IrStatement) = stmt !is IrAssignmentStmt
        }).declarations.filterIsInstance<IrFunctionDecl>().single().body
        // Dropping statements removes only instructions; every block and every jump survives.
        assertEquals(function.body.blocks.size, noAssignments.blocks.size)
        assertTrue(noAssignments.blocks.flatMap { it.instructions }.none { it is IrAssignmentStmt })
        assertEquals(function.body.jumps.size, noAssignments.jumps.size)

        val functionsOnly = project.clone(object : IrCloner {
            // Only f passes the filter, so the global is dropped.
            override fun filterTopLevelDecl(decl: IrTopLevelDecl) = decl is IrFunctionDecl
        })
        assertEquals(listOf("f"), functionsOnly.declarations.map { (it as IrFunctionDecl).name.toString() })

        val block = IrCFGBlock.create(emptyList())
        // The block set is empty even though start and exit are given.
        val empty = IrCfg(emptySet(), emptyMap(), block, block)
        // An IrCloner with no overrides must return an empty graph as the very same object.
        assertSame(empty, object : IrCloner {}.cloneCfg(empty))
    }
}
