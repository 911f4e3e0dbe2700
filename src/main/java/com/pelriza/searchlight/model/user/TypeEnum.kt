/*
 * Declares member types; LOCAL_USER is the only value and MemberView's default.
 */
package com.pelriza.searchlight.model.user

enum class TypeEnum {
    LOCAL_USER
}
