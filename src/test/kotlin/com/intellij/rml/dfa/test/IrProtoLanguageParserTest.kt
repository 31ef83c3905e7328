/*
 * Exercises the IR text parser on one full program and on small broken snippets. The program
 * declares a record with a field and a virtual method, a global, a getter, and a main with if/else
 * and a while loop. One parse therefore covers declarations, field record resolution, comment
 * capture and both kinds of jump. The error test checks exact messages, each ending in
 * line:column, for unknown names, argument-count mismatches and a goto without a label.
 */
package com.intellij.rml.dfa.test

import com.intellij.rml.dfa.ir.DfaInvalidIrException
import com.intellij.rml.dfa.ir.ast.IrAssignmentStmt
import com.intellij.rml.dfa.ir.ast.IrComparisonCondition
import com.intellij.rml.dfa.ir.ast.IrConstantCondition
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrGlobalVarDecl
import com.intellij.rml.dfa.ir.ast.IrLoadStmt
import com.intellij.rml.dfa.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.ir.ast.IrReturnStmt
import com.intellij.rml.dfa.ir.ast.IrVirtualCallStmt
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IrProtoLanguageParserTest {
    private val program = """
        record Node {
          var next: Node?
          virtual_fun get = Node_get
        }
        var count: primitive
        // reads the next node
        fun Node_get(this: Node): Node? {
          var n = this.next
          return n
        }
        fun main(p: Node) {
          if (p == 0) {
            count = 1
          }
          else {
            return p
          }
          while (true) {
            var m = p.get()
          }
        }
    """.trimIndent()

    @Test
    fun `parses declarations, resolves field records and builds the control flow`() {
        val parser = IrProtoLanguageParser("test.ir", program)
        // parser.comments is only read after parse has run.
        val declarations = parser.parse().declarations

        val record = declarations[0] as IrRecordDecl
        assertEquals("Node", record.name.toString())
        assertEquals(listOf("next"), record.fields.map { it.name.toString() })
        assertEquals("Node_get", record.virtualMethods["get"].toString())
        assertEquals("count", (declarations[1] as IrGlobalVarDecl).name.toString())
        // Destructuring needs at least two functions after the record and the global are dropped.
        val (getter, main) = declarations.drop(2).map { it as IrFunctionDecl }
        assertEquals(listOf("this"), getter.parameters.map { it.name.toString() })

        val load = getter.body.blocks.flatMap { it.instructions }.filterIsInstance<IrLoadStmt>().single()
        // The receiver this is declared as Node, so the load of next records Node.
        assertEquals("Node", load.receiverDeclaredRecord.toString())

        val cfg = main.body
        val blocks = cfg.blocks.toList()
        val conditional = cfg.jumps.values.filterIsInstance<IrConditionalJump>()
        // The if is the only jump that tests a comparison, since while (true) tests a constant.
        val ifJump = conditional.single { it.condition is IrComparisonCondition }
        assertTrue(ifJump.trueBranch.instructions.single() is IrAssignmentStmt)
        val returnBlock = ifJump.falseBranch
        assertTrue(returnBlock.instructions.single() is IrReturnStmt)
        // The return block jumps straight to the exit rather than to the code after the if.
        assertSame(cfg.exitBlock, (cfg.jumps[returnBlock] as IrUnconditionalJump).nextBlock)

        // The loop header is the only block whose jump tests a constant condition.
        val loopBlock = cfg.jumps.entries.single { it.value.let { jump -> jump is IrConditionalJump && jump.condition is IrConstantCondition } }.key
        val loop = cfg.jumps[loopBlock] as IrConditionalJump
        assertTrue(loop.trueBranch.instructions.any { it is IrVirtualCallStmt })
        // A back edge is an unconditional jump into the header from a block created later; exactly
        // one is expected.
        val backEdges = cfg.jumps.filter { (from, jump) ->
            jump is IrUnconditionalJump && jump.nextBlock === loopBlock && blocks.indexOf(from) > blocks.indexOf(loopBlock)
        }
        assertEquals(1, backEdges.size)
        // The loop's false branch must be the block created just before the exit. If the exit were
        // at index 7, it would be the block at index 6.
        assertSame(loop.falseBranch, blocks[blocks.indexOf(cfg.exitBlock) - 1])

        // The line is 1-based, and the text keeps the space that followed the comment marker.
        assertEquals(listOf(6 to " reads the next node"), parser.comments)

        // A loop body that is a lone goto keeps the goto's edge rather than the back-edge.
        val gotoLoop = (IrProtoLanguageParser("test.ir", "fun f() {\n  1: while (true) goto 1\n}").parse().declarations.single() as IrFunctionDecl).body
        val gotoBody = gotoLoop.jumps.values.filterIsInstance<IrConditionalJump>().single().trueBranch
        // The goto's target is the start block, where the labelled while begins.
        assertSame(gotoLoop.startBlock, (gotoLoop.jumps[gotoBody] as IrUnconditionalJump).nextBlock)
    }

    /**
     * Returns the message of the expected DfaInvalidIrException. assertThrows fails the test if
     * parse succeeds or throws another type.
     */
    private fun errorOf(text: String): String? =
            assertThrows<DfaInvalidIrException> { IrProtoLanguageParser("test.ir", text).parse() }.message

    @Test
    fun `reports unknown names, arity mismatches and labels with their position`() {
        // Positions are line:column, both 1-based as IrLocation documents.
        assertEquals("Unknown variable \"x\" at 3:1", errorOf("fun f() {\n  return x\n}"))
        // A type may name a record declared later in the file; one that is never declared fails.
        IrProtoLanguageParser("test.ir", "fun f(a: Later) {\n}\nrecord Later {\n}").parse()
        // Column 10 is where "Missing" starts in "fun f(a: Missing)", counting f of fun as 1.
        assertEquals("Unknown record \"Missing\" at 1:10", errorOf("fun f(a: Missing) {\n}"))
        // g is called but never declared in the file.
        assertEquals("Unresolved function g at 3:1", errorOf("fun f() {\n  g()\n}"))
        // A virtual call counts its receiver as the first argument.
        assertEquals(
                "Function R_get has 1 arguments, but 2 provided at 8:1",
                errorOf("record R {\n  virtual_fun get = R_get\n}\nfun R_get(this: R) {\n}\nfun f(r: R) {\n  r.get(r)\n}"),
        )
        // The goto names label 1, but no statement in the function carries that label.
        assertEquals("label expected at 3:1", errorOf("fun f() {\n  goto 1\n}"))
    }
}
