/*
 * Carries a member's name, profile id, details, root and group id arrays, credential hash and
 * salt, password flags and assembled rights. Every field is mutable and defaulted, so an instance
 * can be built empty and filled in field by field.
 */
package com.pelriza.searchlight.model.user

class MemberView(
    var name: String? = null,

    var profileId: Long? = -1,

    var detailsView: UserDetailsView? = null,

    var systemRoots: Array<Long> = arrayOf(),

    var logicalRoots: Array<Long> = arrayOf(),

    var personalRoot: Long = -1,

    var termsAccepted: Boolean = false,

    var type: TypeEnum = TypeEnum.LOCAL_USER,

    var lastLoginTime: String? = null,

    var groups: Array<Long>? = arrayOf(),

    var hash: String? = null,

    var salt: String? = null,

    var assembledRights: Array<AssembledRightsEnum>? = arrayOf(),

    var assembledAppRights: Array<String>? = arrayOf(),

    var assembledAppData: Array<AppProfileData>? = arrayOf(),

    var assembledSystemRoots: Array<Long> = arrayOf(),

    var assembledLogicalRoots: Array<Long> = arrayOf(),

    var changePasswordNextLogin: Boolean = false,

    var passwordTimeCreated: Long? = -1,

    var allAssignedRoots: Array<Long>? = arrayOf(),

    var topLevelUserWithUserManagement: Boolean = false
) {
    /**
     * Prints only the name, or "null" when it is unset, so hash, salt and rights stay out of the
     * printed form.
     */
    override fun toString() = name.toString();
}
