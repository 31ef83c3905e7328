package com.intellij.rml.dfa.ir.ast

/**
 * Analysis data attached to a node by key; IrCloner carries it over to the node's clone.
 */
abstract class IrUserDataHolder {
    private val userData = mutableMapOf<String, Any?>()

    /**
     * A stored null cannot be told apart from a missing key by getUserData.
     */
    fun putUserData(key: String, value: Any?) {
        userData[key] = value
    }

    fun getUserData(key: String): Any? = userData[key]

    fun copyUserDataTo(other: IrUserDataHolder) {
        // Keys already on the target are overwritten. Values are not copied, so both holders refer
        // to the same objects.
        other.userData.putAll(userData)
    }
}
