/*
 * Classifies attribution into four kinds, with only DIRECT and INDIRECT counting as attributed.
 */
package engagement

enum class AttributionType {
    DIRECT,
    INDIRECT,
    UNATTRIBUTED,
    DISABLED;

    val isAttributed: Boolean
        get() = isDirect || isIndirect
    val isDirect: Boolean
        get() = this == DIRECT
    val isIndirect: Boolean
        get() = this == INDIRECT
}
