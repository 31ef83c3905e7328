package com.intellij.rml.dfa.attributes

/**
 * A name as written in the IR; identifiers and the parser's maps are keyed by its text.
 */
class Attribute(private val text: String) {
    /**
     * There is no equals override, so two Attributes with the same text are different objects;
     * compare them through toString().
     */
    override fun toString(): String = text
}
