/*
 * Parses the IR file named by the first argument, prints each top-level declaration by kind and
 * then the comments the parser collected. It then clones the whole project with an IrCloner that
 * prefixes every variable name with "v_" and prints the clone's last function. printFunction
 * numbers blocks by their position in one fixed listing of the block set, so each jump target
 * prints as a number. describe summarizes a statement by cloning it with a cloner that records
 * each variable it visits. Last, it builds and encodes a small object schema and prints two icons.
 */
import ai.grazie.utils.json.schema.JSONSchemaType
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.ir.DfaInvalidIrException
import com.intellij.rml.dfa.ir.ast.IrCloner
import com.intellij.rml.dfa.ir.ast.IrFunctionDecl
import com.intellij.rml.dfa.ir.ast.IrGlobalVarDecl
import com.intellij.rml.dfa.ir.ast.IrRecordDecl
import com.intellij.rml.dfa.ir.ast.IrStatement
import com.intellij.rml.dfa.ir.ast.IrVarID
import com.intellij.rml.dfa.ir.cfg.IrConditionalJump
import com.intellij.rml.dfa.ir.cfg.IrUnconditionalJump
import com.intellij.rml.dfa.test.IrProtoLanguageParser
import icons.JavaUltimateIcons
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Uses each part once: parses the IR file named by the first argument, clones it with renamed
 * variables, encodes a JSON schema and loads two of the plug-in's icons.
 */
fun main(args: Array<String>) {
    // The path is used twice: as the parser's first argument and, through File, as the source
    // text. With no argument, args[0] throws ArrayIndexOutOfBoundsException.
    val parser = IrProtoLanguageParser(args[0], File(args[0]).readText())
    val project = try {
        parser.parse()
    }
    catch (e: DfaInvalidIrException) {
        // Only invalid IR is caught here. Its message carries the position, for example "Unknown
        // variable "x" at 3:1" in the parser test, while other failures such as an unreadable file
        // propagate.
        println(e.message)
        return
    }
    // The when has no else branch, so a top-level declaration of any other kind prints nothing.
    for (decl in project.declarations) {
        when (decl) {
            is IrRecordDecl -> println("record ${decl.name}: fields ${decl.fields.map { it.name }}, virtual ${decl.virtualMethods.keys}")
            is IrGlobalVarDecl -> println("global ${decl.name}")
            is IrFunctionDecl -> printFunction(decl)
        }
    }
    // Each entry pairs a 1-based line with the comment text. The parser test shows that the text
    // keeps the space after the comment marker, which is why the format puts no space after the
    // colon.
    parser.comments.forEach { (line, text) -> println("comment at line $line:$text") }

    // Only cloneVarID is overridden, so every other node is copied by IrCloner's defaults. Each
    // new identifier receives the old one's user data, and "a" comes out as "v_a".
    val renamed = project.clone(object : IrCloner {
        override fun cloneVarID(varID: IrVarID) = IrVarID(Attribute("v_$varID")).also { varID.copyUserDataTo(it) }
    })
    println("clone:")
    // last() throws NoSuchElementException when the file declares no function.
    printFunction(renamed.declarations.filterIsInstance<IrFunctionDecl>().last())

    // properties starts as an empty mutable map, which string and integer fill in call order, as
    // the test's encoded output shows.
    val schema = JSONSchemaType.JSONObjectType(properties = mutableMapOf())
    schema.string("name", "The node's name")
    // Being optional, "length" stays in properties but is left out of required.
    schema.integer("length", optional = true)
    // Encoding through the base serializer adds a "type" discriminator to each node, for example
    // {"type":"object",...}.
    println(Json.encodeToString(JSONSchemaType.serializer(), schema))

    println("icons: ${JavaUltimateIcons.Cdi.Gutter.Bean}, ${JavaUltimateIcons.Publisher}")
}

fun printFunction(function: IrFunctionDecl) {
    // The list fixes one iteration order of the block set. A block's index here is both its
    // printed number and the number printed for every jump into it.
    val blocks = function.body.blocks.toList()
    println("function ${function.name}(${function.parameters.joinToString { it.name.toString() }}): ${blocks.size} blocks")
    for ((index, block) in blocks.withIndex()) {
        // The jump map is keyed by block identity. The sealed IrJump plus the null case make the
        // when exhaustive without an else.
        val jump = when (val jump = function.body.jumps[block]) {
            is IrUnconditionalJump -> " -> ${blocks.indexOf(jump.nextBlock)}"
            is IrConditionalJump -> " -> ${blocks.indexOf(jump.trueBranch)} or ${blocks.indexOf(jump.falseBranch)}"
            // A block with no entry in the map has no successor, as the exit block usually does.
            null -> ""
        }
        // A block holding one return of p that jumps to block 5 would print as "  2:
        // IrReturnStmt(p) -> 5".
        println("  $index: ${block.instructions.joinToString { describe(it) }}$jump")
    }
}

/**
 * A statement's kind and the variables it names, collected by cloning it.
 */
fun describe(stmt: IrStatement): String {
    // This list is filled only as a side effect of the clone below.
    val variables = mutableListOf<String>()
    // The cloned statement is discarded; the call serves only to visit the statement's variables.
    stmt.clone(object : IrCloner {
        // The default clone is kept and its name is recorded. A variable visited twice, such as
        // one used on both sides of a comparison, is listed twice.
        override fun cloneVarID(varID: IrVarID) = super.cloneVarID(varID).also { variables += it.toString() }
    })
    // simpleName gives the statement's class name, for example "IrAssignmentStmt", followed by the
    // collected names.
    return "${stmt::class.simpleName}(${variables.joinToString()})"
}
