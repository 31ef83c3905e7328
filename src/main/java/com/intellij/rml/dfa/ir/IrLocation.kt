package com.intellij.rml.dfa.ir

/**
 * A span of an IR file: offsets are 0-based, line and column 1-based.
 */
class IrLocation(val filePath: String, val offset1: Int, val offset2: Int, val line: Int, val col: Int)

/**
 * The location is kept apart from the message, which RuntimeException receives unchanged.
 */
class DfaInvalidIrException(message: String, val location: IrLocation) : RuntimeException(message)
